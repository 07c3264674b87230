/*
 * Shows one program's details in a bottom sheet and, when catch-up playback is available for it, a
 * play button. newInstance packs the channel (through Intent extras) and the program into the
 * fragment arguments, and onViewCreated unpacks them, dismissing the dialog if any piece is
 * missing, before filling the views. onAttach picks the play listener from the parent fragment, or
 * else from the host context. A global layout listener forces the sheet fully expanded with zero
 * peek height and installs a callback that dismisses when the sheet collapses, so dragging it down
 * closes it instead of parking it.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.squareup.picasso.Picasso;

import free.shams.tv.R;

import java.util.Date;
import java.util.List;

import epg.core.data.model.Program;
import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.catchup.CatchupInfo;
import ru.bellevio.android.iptv.common.catchup.CatchupResolver;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.ui.CategoryColors;
import ru.bellevio.android.iptv.common.ui.ChannelLogoLoader;
import ru.bellevio.android.iptv.common.util.TintUtils;

public class ProgramDetailsDialog extends BottomSheetDialogFragment {
    /**
     * Receives play requests; assigned in onAttach and cleared in onDetach, so it is only non-null
     * while attached.
     */
    OnProgramPlayListener listener;

    private TextView titleView;
    private TextView timeView;
    private ProgressBar progressBar;
    private ImageView iconView;
    private TextView subtitleView;
    private TextView descriptionView;
    private LinearLayoutCompat categoriesLayout;
    private Button playButton;
    private Picasso imageLoader;


    /**
     * With peek height 0 a collapsed sheet is no longer visible, so collapse is treated as
     * closing. dismissAllowingStateLoss avoids an exception if the state change arrives after the
     * fragment state was saved.
     */
    private final BottomSheetBehavior.BottomSheetCallback behaviorCallback =
            new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        dismissAllowingStateLoss();
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            };

    public interface OnProgramPlayListener {
        void onPlayRequested(StreamItem streamItem);
    }


    /**
     * The text is always set, so a reused view is cleared too. A null or empty string hides the
     * view with GONE so it takes no space; the category loop relies on this to hide spare chips by
     * passing null.
     */
    private static void setTextOrHide(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Not removed after its first call, so it reapplies the expanded state, zero peek height and
     * callback on every layout pass. The cast assumes the dialog is the BottomSheetDialog created
     * by BottomSheetDialogFragment, and design_bottom_sheet is the Material container holding the
     * content.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
                    FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    behavior.setPeekHeight(0);
                    behavior.setBottomSheetCallback(behaviorCallback);
                }
            };

    /**
     * ChannelInfo is written into an Intent, so the Intent's extras bundle carries it under
     * "channel_options"; onViewCreated rebuilds an Intent from that bundle and reads it back with
     * ChannelInfo.fromIntent. The keys here and there must match.
     */
    public static ProgramDetailsDialog newInstance(ChannelInfo channelInfo, ProgramDetails program) {
        ProgramDetailsDialog dialog = new ProgramDetailsDialog();

        Bundle args = new Bundle();
        Intent intent = new Intent();
        channelInfo.writeToIntent(intent);
        args.putBundle("channel_options", intent.getExtras());
        args.putParcelable("program", program);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        imageLoader = ChannelLogoLoader.getImageLoader(context);

        // Precondition: the parent fragment, or the host context when there is no parent, must
        // implement OnProgramPlayListener, or the cast throws ClassCastException on attach. The
        // parent is preferred so a fragment that shows this dialog from its child fragment manager
        // gets the play request.
        Fragment parent = getParentFragment();
        if (parent != null) {
            listener = (OnProgramPlayListener) parent;
        } else {
            listener = (OnProgramPlayListener) context;
        }
    }

    @androidx.annotation.Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        // The inflater is re-themed with the context's current theme before inflating the layout.
        return inflater
                .cloneInContext(new ContextThemeWrapper(context, context.getTheme()))
                .inflate(R.layout.fragment_program_details, container, false);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // For a retained instance, clearing the dismiss message stops the teardown of the
            // dialog's window from dismissing the retained fragment along with it.
            if (getRetainInstance()) {
                dialog.setDismissMessage(null);
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        listener = null;
        imageLoader = null;
        super.onDetach();
    }

    @Override
    public void onViewCreated(@NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.title);

        timeView = view.findViewById(R.id.time);

        progressBar = view.findViewById(R.id.progress);
        TintUtils.tintProgressBar(progressBar);
        // The progress bar works on a 0..1000 scale, and this maximum is the scale passed to
        // program.getProgress below.
        progressBar.setMax(1000);

        iconView = view.findViewById(R.id.icon);

        subtitleView = view.findViewById(R.id.subtitle);
        descriptionView = view.findViewById(R.id.description);
        categoriesLayout = view.findViewById(R.id.categories);
        playButton = view.findViewById(R.id.schedule_play);

        // Registered before the argument checks, so the sheet is expanded even on the paths that
        // dismiss early.
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        Bundle args = getArguments();
        // Each missing input (arguments, current playlist, program, channel options, or a channel
        // that cannot be rebuilt) dismisses the dialog and returns before any view is filled.
        if (args == null) {
            dismissAllowingStateLoss();
            return;
        }

        Playlist playlist = AppContainer.getInstance().getCurrentPlaylist();
        if (playlist == null) {
            dismissAllowingStateLoss();
            return;
        }

        ProgramDetails program = args.getParcelable("program");
        if (program == null) {
            dismissAllowingStateLoss();
            return;
        }

        Bundle channelOptions = args.getBundle("channel_options");
        if (channelOptions == null) {
            dismissAllowingStateLoss();
            return;
        }

        Intent intent = new Intent().putExtras(channelOptions);
        ChannelInfo channelInfo = ChannelInfo.fromIntent(intent, getContext());
        if (channelInfo == null) {
            dismissAllowingStateLoss();
            return;
        }

        setTextOrHide(titleView, program.getTitle());

        long startTime = program.getStartTime();
        // getTimeFormat follows the user's 12/24-hour setting, giving a range such as "20:00 -
        // 21:30".
        java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(getActivity());
        String time = format.format(new Date(startTime)) + " - " + format.format(new Date(program.getEndTime()));
        timeView.setText(time);

        long now = System.currentTimeMillis();

        // The bar appears only for a program running now: the start is inclusive and the end is
        // exclusive, so a program ending exactly at now shows no bar.
        if (startTime <= now && program.getEndTime() > now) {
            progressBar.setProgress(program.getProgress(now, progressBar.getMax()));
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        final String iconUrl = program.getIconUrl();
        // With no icon, any pending load into this view is cancelled so a late image cannot
        // appear, and the view is hidden. An empty URL is not null and still goes to the loader.
        if (iconUrl != null) {
            imageLoader.load(iconUrl).into(iconView, null);
            iconView.setVisibility(View.VISIBLE);
        } else {
            imageLoader.cancelRequest(iconView);
            iconView.setVisibility(View.GONE);
        }

        setTextOrHide(subtitleView, program.getSubtitle());

        setTextOrHide(descriptionView, program.getDescription());

        List<String> categories = program.getCategories();
        // Chip views are reused: children are inflated until there are as many as categories, each
        // one filled, and any extra children are hidden with null text. For example, 2 categories
        // and 4 existing children hide children 2 and 3. mutate() gives each chip its own
        // background, so setting one chip's color does not recolor the others. The background must
        // be a GradientDrawable.
        if (!categories.isEmpty()) {
            LayoutInflater inflater = getLayoutInflater();
            while (categoriesLayout.getChildCount() < categories.size()) {
                inflater.inflate(R.layout.item_schedule_category, categoriesLayout);
            }
            for (int i = 0; i < categories.size(); i++) {
                TextView category = (TextView) categoriesLayout.getChildAt(i);
                String categoryText = categories.get(i);
                setTextOrHide(category, categoryText);
                GradientDrawable drawable = (GradientDrawable) category.getBackground().mutate();
                drawable.setColor(CategoryColors.Companion.getColor(categoryText));
            }
            for (int i = categories.size(); i < categoriesLayout.getChildCount(); i++) {
                setTextOrHide((TextView) categoriesLayout.getChildAt(i), null);
            }
            categoriesLayout.setVisibility(View.VISIBLE);
        } else {
            categoriesLayout.setVisibility(View.GONE);
        }

        // Catch-up is resolved from the current playlist, the channel and the program's time span.
        CatchupInfo catchupInfo = CatchupResolver.resolve(playlist, channelInfo, program.getStartTime(), now,
                new Program(program.getStartTime(), program.getEndTime(), program.getTitle(), program.getId()));
        // Play is offered only when catch-up resolved, the program has started, and either the
        // archive depth is 0 or less (no limit) or the start lies within the archive window. With
        // 3 archive days and now at Friday 12:00, the window begins Tuesday 12:00, so a Tuesday
        // 11:00 program gets no button. requestFocus puts keyboard or remote focus on the button.
        if (catchupInfo != null
                && catchupInfo.getProgram().getStartTime() < now
                && (catchupInfo.getArchiveDays() <= 0
                || catchupInfo.getProgram().getStartTime() >= now - catchupInfo.getArchiveDays() * DateUtils.DAY_IN_MILLIS)) {
            playButton.setOnClickListener(new PlayCatchupClickListener(this, channelInfo, catchupInfo));
            playButton.setVisibility(View.VISIBLE);
            playButton.requestFocus();
        } else {
            playButton.setVisibility(View.GONE);
        }
    }
}
