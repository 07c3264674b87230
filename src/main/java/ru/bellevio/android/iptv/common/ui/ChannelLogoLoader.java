package ru.bellevio.android.iptv.common.ui;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import ru.bellevio.android.iptv.common.LoadState;

/**
 * Loads channel logos into image views through the shared image loader. A logo that failed is
 * not asked for again until the playlist loads again.
 */
public class ChannelLogoLoader {
    private static ChannelLogoLoader instance;

    private final Picasso picasso;

    private ChannelLogoLoader(Context context) {
        // The instance is static, so it keeps the application context.
        picasso = Picasso.with(context.getApplicationContext());
    }

    public static synchronized ChannelLogoLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelLogoLoader(context);
        }
        return instance;
    }

    public static Picasso getImageLoader(Context context) {
        return getInstance(context).picasso;
    }

    /**
     * Shows the logo of the channel named by key; a view whose channel has no logo is cleared.
     */
    public void load(String key, final String url, ImageView imageView) {
        imageView.setContentDescription(key);
        // Cancelling first keeps a pending request from later filling a reused view with another
        // channel's logo.
        if (url == null || url.isEmpty() || LoadState.isFailedLogo(url)) {
            picasso.cancelRequest(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        picasso.load(url).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                // Later loads of this address clear the view instead of asking again.
                LoadState.setFailedLogo(url);
            }
        });
    }
}
