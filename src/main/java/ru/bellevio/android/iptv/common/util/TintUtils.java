/*
 * Colors icons, menus and progress bars from the current theme's colorControlNormal and
 * colorControlActivated attributes. Theme colors are read through a shared one-slot attribute
 * array and a shared TypedValue, reused on every call instead of allocated. Drawables are wrapped
 * with DrawableCompat and mutated before tinting so the tint stays on that drawable and not on
 * others loaded from the same resource.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import free.shams.tv.R;

public class TintUtils {
    /**
     * getThemeColor writes the requested attribute into this array's only slot before each lookup.
     */
    private static final int[] attrBuffer = new int[1];
    private static final TypedValue typedValueBuffer = new TypedValue();

    private static int getControlNormalColor(Context context) {
        return getThemeColor(context, R.attr.colorControlNormal);
    }

    private static int getThemeColor(Context context, int attr) {
        attrBuffer[0] = attr;
        // Resolved against the context's theme with no AttributeSet; a missing attribute yields 0,
        // which is transparent black.
        TypedArray a = context.obtainStyledAttributes(null, attrBuffer);

        try {
            return a.getColor(0, 0);
        } finally {
            // Recycling in finally releases the TypedArray even when getColor throws.
            a.recycle();
        }
    }

    /**
     * Null drawables are skipped, which covers progress drawables that lack one of the three layer
     * ids used below.
     */
    private static void applyTint(Drawable drawable, int color) {
        if (drawable != null) {
            // SRC_IN keeps the drawable's alpha shape and replaces its color with the tint.
            drawable.setColorFilter(AppCompatDrawableManager.getPorterDuffColorFilter(
                    color, PorterDuff.Mode.SRC_IN));
        }
    }

    public static void setSelectableBackground(View view) {
        // Below Lollipop, or when the flat style is on, the view's background is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!AppPreferences.get(view.getContext()).isFlatStyle()) {
                view.setBackgroundResource(R.drawable.selectable_list_item_background);
            }
        }
    }

    public static Drawable tintDrawable(Drawable drawable, Context context) {
        int tint = getControlNormalColor(context);
        Drawable wrapped = DrawableCompat.wrap(drawable);
        // The original is mutated after wrapping so it gets its own state; otherwise the tint
        // could show on every drawable sharing that constant state.
        drawable.mutate();
        DrawableCompat.setTint(wrapped, tint);
        return wrapped;
    }

    public static void tintMenuIcons(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable d = item.getIcon();
            if (d != null) {
                Drawable wd = DrawableCompat.wrap(d);
                d.mutate();
                DrawableCompat.setTint(wd, color);
                item.setIcon(wd);
            }
        }
    }

    /**
     * An action bar on a narrow screen shows an item with an icon as the icon alone, so the icon
     * goes before the word in the title that the bar shows (the condensed one); menus keep the
     * item's title.
     */
    public static void setIconWithTitle(MenuItem item, Context context, int iconResId, int wordResId) {
        // Two leading spaces: the ImageSpan replaces only the first, and the second separates the
        // icon from the word, so "Search" becomes "  Search" with the icon at index 0.
        SpannableString title = new SpannableString("  " + context.getString(wordResId));
        title.setSpan(new ImageSpan(context, iconResId), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The item's own icon is removed, which leaves the image only inside the condensed title.
        item.setIcon(null).setTitleCondensed(title);
    }

    public static void tintMenu(Menu menu, Context context) {
        tintMenuIcons(menu, getControlNormalColor(context));
    }

    /**
     * The item's icon uses menuContext's control color, while submenu icons use drawableContext's,
     * so a submenu themed differently from the bar gets its own color.
     */
    public static void tintMenuItem(MenuItem menuItem, Context menuContext, Context drawableContext) {
        int tint = getControlNormalColor(menuContext);
        Drawable d = menuItem.getIcon();
        if (d != null) {
            Drawable wd = DrawableCompat.wrap(d);
            d.mutate();
            DrawableCompat.setTint(wd, tint);
            menuItem.setIcon(wd);
        }
        SubMenu subMenu = menuItem.getSubMenu();
        if (subMenu != null) {
            tintMenuIcons(subMenu, getControlNormalColor(drawableContext));
        }
    }

    public static void tintProgressBar(ProgressBar progressBar) {
        Drawable drawable = progressBar.getProgressDrawable();
        Context context = progressBar.getContext();
        // Progress drawables that are not LayerDrawables are left untinted.
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            int controlNormalColor = getThemeColor(context, R.attr.colorControlNormal);
            int controlActivatedColor = getThemeColor(context, R.attr.colorControlActivated);

            Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(android.R.attr.disabledAlpha, typedValueBuffer, true);
            float disabledAlpha = typedValueBuffer.getFloat();

            // Background and secondary progress get their color with the alpha scaled by
            // disabledAlpha: an opaque color (alpha 255) with disabledAlpha 0.5 gives
            // Math.round(127.5) = 128. The main progress layer keeps the full activated color.
            applyTint(layerDrawable.findDrawableByLayerId(android.R.id.background),
                    ColorUtils.setAlphaComponent(controlNormalColor,
                            Math.round(Color.alpha(controlNormalColor) * disabledAlpha)));
            applyTint(layerDrawable.findDrawableByLayerId(android.R.id.secondaryProgress),
                    ColorUtils.setAlphaComponent(controlActivatedColor,
                            Math.round(Color.alpha(controlActivatedColor) * disabledAlpha)));
            applyTint(layerDrawable.findDrawableByLayerId(android.R.id.progress), controlActivatedColor);
        }
    }
}
