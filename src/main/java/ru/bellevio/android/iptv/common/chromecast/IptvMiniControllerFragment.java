/*
 * Extends the Cast mini controller to show the channel logo and the current program's title for
 * the stream being cast. Two sources feed it: a CastListener, created in onResume and removed in
 * onPause, passes the current StreamItem to accept, and the app's current-program holder supplies
 * a TvgProgram that in turn sends Program updates to onChanged. Both paths store their value and
 * call updateViews, which redraws only when a stream item and a view exist. Observers attached in
 * onActivityCreated and to the TvgProgram are detached in onDestroy.
 */
package ru.bellevio.android.iptv.common.chromecast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.lifecycle.Observer;

import com.google.android.gms.cast.framework.media.widget.MiniControllerFragment;

import epg.core.data.model.Program;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.reporting.ErrorReporter;
import ru.bellevio.android.iptv.common.player.progress.CatchupProgressUpdater;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.player.tvg.TvgProgram;
import ru.bellevio.android.iptv.common.ui.ChannelLogoLoader;

public class IptvMiniControllerFragment extends MiniControllerFragment implements Observer,
        Consumer<StreamItem> {
    private static final String TAG = IptvMiniControllerFragment.class.getSimpleName();
    /**
     * Non-null only between onResume and onPause.
     */
    private CastListener castListener;
    private TextView subtitleView;
    private ImageView iconView;
    private ChannelLogoLoader imageLoader;
    private StreamItem currentPlayback;
    private Program currentSubtitle;

    @Override
    public void accept(@Nullable StreamItem item) {
        currentPlayback = item;
        updateViews();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imageLoader = ChannelLogoLoader.getInstance(requireContext());
        AppContainer.getInstance().getCurrentProgram().observe(tvgObserver);
    }

    @Override
    public void onChanged(@Nullable Object o) {
        // Updates arriving while the fragment is detached are dropped, not stored.
        Program info = (Program) o;
        if (getContext() != null) {
            currentSubtitle = info;
            updateViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any failure while building the view is reported and yields no view instead of
        // crashing the host activity.
        try {
            View result = super.onCreateView(inflater, container, savedInstanceState);

            subtitleView = result.findViewById(R.id.subtitle_view);
            iconView = result.findViewById(R.id.icon_view);

            return result;
        } catch (Exception e) {
            ErrorReporter.getInstance().report(TAG, e);
            return null;
        }
    }

    /**
     * Tracks which TvgProgram the fragment listens to: when the holder switches to another
     * TvgProgram, the fragment's registration moves from the old one to the new one. A null value
     * leaves it listening to none, and the same object again changes nothing.
     */
    private final Observer tvgObserver = new Observer() {
        @Override
        public void onChanged(Object o) {
            TvgProgram tvgProgram = (TvgProgram) o;
            if (tvgProgram != currentTvgProgram) {
                if (currentTvgProgram != null)
                    currentTvgProgram.removeObserver(IptvMiniControllerFragment.this);
                currentTvgProgram = tvgProgram;
                if (tvgProgram != null)
                    tvgProgram.addObserver(IptvMiniControllerFragment.this);
            }
        }
    };
    /**
     * Last TvgProgram handed to tvgObserver; onDestroy needs it to detach the fragment.
     */
    private TvgProgram currentTvgProgram;

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppContainer.getInstance().getCurrentProgram().removeObserver(tvgObserver);
        if (currentTvgProgram != null) currentTvgProgram.removeObserver(this);
    }

    @Override
    public void onPause() {
        // Removed before super.onPause and replaced by a new listener in onResume, so no listener
        // outlives a paused fragment.
        ChromecastService.getInstance(requireContext()).removeCastListener(castListener);
        castListener = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        castListener = new CastListener(requireContext(), this);
        ChromecastService.getInstance(requireContext()).addCastListener(castListener, true);
    }

    private void updateViews() {
        StreamItem item = currentPlayback;
        // Without a stream item nothing is drawn, not even the subtitle; a stored subtitle is
        // applied the next time an item arrives through accept.
        if (item == null) return;

        final View view = getView();
        if (view == null) return;

        // Posting runs the UI changes on the view's thread whatever thread the update came from;
        // currentSubtitle is read inside the runnable, so the latest value at run time wins.
        view.post(() -> {
            imageLoader.load(item.getChannel().getName(), item.getChannel().getLogo(), iconView);
            Program subtitle = currentSubtitle;
            // INVISIBLE keeps the subtitle's space in the layout, so the bar doesn't change size
            // when a program has no usable title.
            if (subtitle == null || CatchupProgressUpdater.isNoTitleProgram(view.getContext(), subtitle)) {
                subtitleView.setVisibility(View.INVISIBLE);
            } else {
                subtitleView.setText(subtitle.getTitle());
                subtitleView.setVisibility(View.VISIBLE);
            }
        });
    }
}
