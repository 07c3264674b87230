/*
 * Hosts a toolbar, tabs and a view pager for subclasses to fill, and switches between that
 * content, a progress indicator and an empty message. onCreateView inflates the layout, installs
 * the toolbar as the action bar with an up button and remembers the toolbar's scroll flags.
 * setProgressShown and setEmptyShown toggle their own panel and call updateContentVisibility,
 * which hides or shows the pager and tabs and lets the toolbar scroll only while content is
 * visible.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.util.AppPreferences;

public class TabbedListFragment extends Fragment {

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View progressContainer;
    private TextView emptyText;
    private View emptyTextContainer;

    /**
     * Scroll flags from the inflated layout, kept so they can be restored after being cleared to
     * 0.
     */
    private int scrollFlags;

    private boolean progressShown;
    private boolean emptyShown;

    protected final TabLayout getTabLayout() {
        return tabLayout;
    }

    protected final ViewPager getViewPager() {
        return viewPager;
    }

    protected final void setEmptyText(String text) {
        emptyText.setText(text);
    }

    protected void setEmptyShown(boolean empty) {
        // Acts only on a change, so repeated calls with the same value leave the views alone.
        if (emptyShown != empty) {
            emptyShown = empty;
            updateContentVisibility(!empty);
            emptyTextContainer.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_viewpager, container, false);
        // The cast requires the host to be an AppCompatActivity.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();

        toolbar = root.findViewById(R.id.toolbar);
        appCompatActivity.setSupportActionBar(toolbar);
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        scrollFlags = ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).getScrollFlags();

        tabLayout = root.findViewById(R.id.tabs);

        viewPager = root.findViewById(R.id.pager);

        progressContainer = root.findViewById(R.id.progress_container);

        emptyText = root.findViewById(R.id.empty_text);
        emptyTextContainer = root.findViewById(R.id.empty_text_container);

        return root;
    }

    protected final void setProgressShown(boolean progressShown) {
        if (this.progressShown != progressShown) {
            this.progressShown = progressShown;

            updateContentVisibility(!progressShown);
            progressContainer.setVisibility(progressShown ? View.VISIBLE : View.GONE);
        }
    }

    protected void updateContentVisibility(boolean visible) {
        Context context = getContext();
        // Returns early when detached, since reading preferences needs a context.
        if (context == null) return;

        viewPager.setVisibility(visible ? View.VISIBLE : View.GONE);
        tabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

        // The toolbar gets its saved flags back only when content is visible, the pager is in
        // touch mode and the toolbar is not pinned; otherwise flags 0 keep it fixed in place.
        AppPreferences prefs = AppPreferences.get(context);

        ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).setScrollFlags(
                visible && viewPager.isInTouchMode()
                        && !prefs.isToolbarPinned() ? scrollFlags : 0);
    }
}
