/*
 * Shows a channel's program guide next to the player, as a list of days and a list of that day's
 * programs. A new EpgViewModel selection reaches ScheduleObserver, which restarts loader 34 with a
 * ScheduleLoader. When loading finishes, DayAdapter builds one ProgramAdapter per day over a
 * single shared ProgramSchedule cursor and selects a day. Clicking a day puts its adapter on the
 * programs list and scrolls to the current program. Between onResume and onPause, a single-thread
 * scheduler refreshes the wall-clock and playback times every 10 seconds on the UI thread and
 * rebinds all days, so the progress bars advance.
 */
package ru.bellevio.android.iptv.common.player.tvg;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.epg.EpgSources;
import app.epg.ProgramSchedule;
import app.media.MediaParameters;

import free.shams.tv.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.analytics.Analytics;
import ru.bellevio.android.iptv.common.catchup.CatchupInfo;
import ru.bellevio.android.iptv.common.categories.ChannelGroup;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackServiceLocator;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.tvg.Channel;
import ru.bellevio.android.iptv.common.tvg.EpgViewModel;
import ru.bellevio.android.iptv.common.tvg.ProgramDetails;
import ru.bellevio.android.iptv.common.tvg.ProgramDetailsDialog;
import ru.bellevio.android.iptv.common.tvg.ProgramLoader;
import ru.bellevio.android.iptv.common.util.TintUtils;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelListAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.DividerItemDecoration;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedLinearLayoutManager;
import ru.bellevio.android.iptv.common.widget.recycler.RecyclerViewScroller;

public class PlayerScheduleFragment extends Fragment implements ProgramDetailsDialog.OnProgramPlayListener {

    /**
     * onAttach casts the parent fragment, or else the host context, to this interface.
     */
    public interface ScheduleCallback {

        void onPlayRequested(@Nullable StreamItem streamItem);
        void onDaysLeft();

    }

    /**
     * Feeds loader results into dayAdapter. Every outcome hides the progress view, and reset or
     * empty results also clear the days and stop the refresh timer.
     */
    private class ScheduleLoader extends ProgramLoader {

        ScheduleLoader(Fragment f, long sourceId, long channelId, ChannelListAdapter channelListAdapter,
                       int firstLoaderId, int nextLoaderId) {
            super(f, sourceId, channelId, channelListAdapter, firstLoaderId, nextLoaderId);
        }

        @Override
        protected void onReset() {
            dayAdapter.setData(PlayerScheduleFragment.this.getContext(), null);
            cancelRefresh(PlayerScheduleFragment.this);
            setProgressVisible(PlayerScheduleFragment.this, false);
        }

        @Override
        protected void onLoaded(Channel channel, Cursor c) {
            Context context = PlayerScheduleFragment.this.getContext();
            // Stored first because getPlaybackTime, isCurrentChannel and showDetails all read this
            // channel.
            PlayerScheduleFragment.this.channel = channel;

            ProgramSchedule lastProgramSchedule = new ProgramSchedule();
            lastProgramSchedule.swapCursor(c);
            lastProgramSchedule.setSource(
                    EpgSources.getInstance(context).get(PlayerScheduleFragment.this.channel.getSourceId()));

            // Both times are set before setData, because setData reads playbackTime to find the
            // day that is playing now.
            refreshTime = System.currentTimeMillis();
            playbackTime = getPlaybackTime();
            dayAdapter.setData(context, lastProgramSchedule);

            // Does nothing if a refresh task is already scheduled.
            startRefresh();
            setProgressVisible(PlayerScheduleFragment.this, false);
        }

        @Override
        protected void onEmpty() {
            dayAdapter.setData(PlayerScheduleFragment.this.getContext(), null);
            cancelRefresh(PlayerScheduleFragment.this);
            setProgressVisible(PlayerScheduleFragment.this, false);
        }
    }

    private class ScheduleObserver implements Observer<EpgViewModel.TvgSelection> {

        @Override
        public void onChanged(@Nullable EpgViewModel.TvgSelection t) {
            // A null selection destroys loader 34, which ends in onReset and clears the schedule.
            // Otherwise restartLoader replaces any previous load for the new channel, and ids 35
            // and 36 are passed on to ProgramLoader.
            if (t == null) {
                LoaderManager.getInstance(PlayerScheduleFragment.this).destroyLoader(34);
            } else {
                schedulePath = t.programId;
                // The screen is tracked only when the selection has a program id.
                if (schedulePath != null)
                    Analytics.getInstance().trackScreen("/Schedule/" + schedulePath);

                setProgressVisible(PlayerScheduleFragment.this, true);

                ScheduleLoader scheduleLoader = new ScheduleLoader(PlayerScheduleFragment.this, t.playlistId,
                        t.channelId, channelListAdapter, 35, 36);

                LoaderManager.getInstance(PlayerScheduleFragment.this).restartLoader(34, null,
                        scheduleLoader);
            }
        }

    }

    private static class ProgramViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ProgramAdapter programAdapter;

        private final TextView timeView;
        private final TextView titleView;
        private final ProgressBar progressBar;

        ProgramViewHolder(View itemView, ProgramAdapter programAdapter) {
            super(itemView);
            timeView = itemView.findViewById(R.id.time);
            titleView = itemView.findViewById(R.id.title);
            progressBar = itemView.findViewById(R.id.progress);
            TintUtils.tintProgressBar(progressBar);
            // The bar runs from 0 to 1000, and that max is passed to getProgress so the value fits
            // the same scale.
            progressBar.setMax(1000);
            this.programAdapter = programAdapter;

            itemView.setOnClickListener(this);
        }

        void bind(ProgramSchedule schedule, long current, DateFormat timeFormat) {
            long startTime = schedule.getStartTime();
            timeView.setText(timeFormat.format(new Date(startTime)));
            titleView.setText(schedule.getTitle());


            // The bar shows only for the program airing at current, meaning start <= current <
            // end. With 10:00 to 11:00, a current time of 10:30 shows it, and 11:00 hides it.
            if (startTime <= current && schedule.getEndTime() > current) {
                progressBar.setProgress(schedule.getProgress(current, progressBar.getMax()));
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            int adapterPosition = getAdapterPosition();
            // getAdapterPosition is negative while the holder is being removed or its data
            // changes, so such clicks are ignored.
            if (adapterPosition >= 0)
                programAdapter.showDetails(adapterPosition);
        }

    }

    private static class DayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title;
        public ProgramAdapter programAdapter;
        /**
         * Set anew on each bind, so a recycled row always clicks through to its current day.
         */
        View.OnClickListener clickListener;

        DayViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onClick(v);
        }
    }

    /**
     * Views one day's slice, [firstIndex, endIndex), of a cursor shared by all days. Every access
     * first moves that cursor, so no method may rely on where an earlier call left it.
     */
    class ProgramAdapter extends RecyclerView.Adapter {

        /**
         * Start of this day; it identifies the day when matched against viewModel.selectedDayTime.
         */
        final long startTime;

        private final ProgramSchedule schedule;
        private final int firstIndex;
        private final int endIndex;
        private final String label;
        private final DateFormat timeFormat;
        private final LayoutInflater inflater;

        ProgramAdapter(Context context, int day, ProgramSchedule schedule,
                       Formatter formatter, DateFormat timeFormat) {

            this.schedule = schedule;
            startTime = schedule.getDayTime(day);
            // The formatter is shared across days; DayAdapter clears its builder after each
            // adapter so labels don't pile up.
            label = DateUtils.formatDateRange(context, formatter, startTime, startTime,
                    DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_SHOW_WEEKDAY |
                            DateUtils.FORMAT_ABBREV_WEEKDAY |
                            DateUtils.FORMAT_ABBREV_MONTH
            ).toString();
            this.timeFormat = timeFormat;
            this.firstIndex = schedule.getDayStartPosition(day);
            this.endIndex = schedule.getDayStartPosition(day + 1);
            this.inflater = LayoutInflater.from(context);
            // Stable ids come from each program's id, read in getItemId.
            super.setHasStableIds(true);
        }

        int getCurrentPosition() {
            // Uses the stream's playback time when this channel is the one playing, and wall-clock
            // time otherwise.
            long time = isCurrentChannel(PlayerScheduleFragment.this) ? playbackTime : refreshTime;
            schedule.moveToPosition(firstIndex);
            // Returns 0 when time falls before the first program's start or after the last
            // program's end. Inside that span, a row found at 43 with firstIndex 40 gives 3; a
            // negative find result falls back to firstIndex, which gives 0.
            if (time >= schedule.getStartTime()) {
                schedule.moveToPosition(endIndex - 1);
                if (time <= schedule.getEndTime()) {
                    int currentIndex = schedule.findPosition(time, firstIndex, endIndex);
                    if (currentIndex < 0)
                        currentIndex = firstIndex;
                    int position = currentIndex - firstIndex;
                    return position < 0 ? 0 : position;
                } else
                    return 0;
            } else
                return 0;
        }

        String getLabel() {
            return label;
        }

        void showDetails(int position) {
            // Builds the details from the cursor row and shows the dialog as a child fragment.
            // This fragment implements the dialog's play listener and passes play requests on to
            // listener.
            if (schedule.moveToPosition(firstIndex + position)) {
                ProgramDetails details = new ProgramDetails(schedule.getTitle(),
                        schedule.getSubtitle(), schedule.getDescription(),
                        schedule.getStartTime(), schedule.getEndTime(),
                        schedule.getId(),
                        schedule.getIconUrl(),
                        schedule.getCategories()
                );

                ProgramDetailsDialog.newInstance(channel.getItem(), details)
                        .show(getChildFragmentManager(), "dialog");
            }
        }

        @Override
        public int getItemCount() {
            return endIndex - firstIndex;
        }

        @Override
        public long getItemId(int position) {
            schedule.moveToPosition(firstIndex + position);
            return schedule.getId();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ProgramViewHolder vh = (ProgramViewHolder) holder;
            schedule.moveToPosition(firstIndex + position);
            // Binds with refreshTime, so progress bars follow the wall clock even during catch-up
            // playback.
            vh.bind(schedule, refreshTime, timeFormat);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_player_schedule, parent, false);
            TintUtils.setSelectableBackground(view);
            return new ProgramViewHolder(view, this);
        }

    }

    /**
     * Adapter for the days list that also tracks the programs list's auto-scroll state. Of its
     * page-change callbacks, only onPageScrollStateChanged does anything.
     */
    class DayAdapter extends RecyclerView.Adapter implements ViewPager.OnPageChangeListener {

        private final LayoutInflater inflater;

        /**
         * Non-null once the programs list has been positioned, either by scrollToCurrent or by a
         * user scroll that settled. While it is set, scrollToCurrent does nothing; setData clears
         * it.
         */
        RecyclerView scrolledList;

        /**
         * Lets onPageScrollStateChanged auto-scroll only once, until a settled user scroll re-arms
         * it.
         */
        private boolean scrolledToCurrent;
        /**
         * Focus moves to the selected day row only on the first bind after setData.
         */
        private boolean focusRequested;
        /**
         * Last task posted from onBindViewHolder, kept so setData can remove it from the view's
         * queue.
         */
        private Runnable scrollTask;

        private ProgramAdapter[] programAdapters = new ProgramAdapter[0];

        /**
         * Captures days when constructed, so days must be assigned before a DayAdapter is created.
         */
        private final RecyclerViewScroller pagerHelper = new RecyclerViewScroller(days);

        private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // A scroll of the programs list that settles marks the list as positioned, so
                // later auto-scrolls leave the user's position alone.
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolledList = recyclerView;
                    scrolledToCurrent = false;
                }
            }

        };

        /**
         * Row view of the selected day, kept so its selected state can be cleared when another day
         * is picked.
         */
        View headerView = null;

        DayAdapter() {
            inflater = LayoutInflater.from(getActivity());
        }

        /**
         * Rebinds every day's programs; null entries are skipped.
         */
        static void notifyAllDays(DayAdapter dayAdapter) {
            for (ProgramAdapter a : dayAdapter.programAdapters) {
                if (a != null)
                    a.notifyDataSetChanged();
            }
        }

        public void setData(Context context, @Nullable ProgramSchedule lastProgramSchedule) {
            // Resets selection and focus state and detaches the programs list from the old
            // adapters before building new ones.
            focusRequested = false;
            headerView = null;
            scrolledList = null;
            programs.setAdapter(null);

            // A null schedule gives zero days, which empties the days list.
            programAdapters = new ProgramAdapter[lastProgramSchedule != null ?
                    lastProgramSchedule.getDayCount() : 0];
            int selectedDay = -1;

            if (lastProgramSchedule != null) {
                int playbackDay = lastProgramSchedule.getDayIndex(PlayerScheduleFragment.this.playbackTime);
                // A selectedDayTime of -1 means no day is chosen yet, so it defaults to the day
                // holding playbackTime.
                if (viewModel.selectedDayTime == -1 && playbackDay >= 0) {
                    viewModel.selectedDayTime = lastProgramSchedule.getDayTime(playbackDay);
                }

                StringBuilder builder = new StringBuilder(50);
                Formatter formatter = new Formatter(builder, Locale.getDefault());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

                for (int day = 0; day < programAdapters.length; day++) {
                    programAdapters[day] = new ProgramAdapter(context, day, lastProgramSchedule,
                            formatter, timeFormat);
                    if (programAdapters[day].startTime == viewModel.selectedDayTime)
                        selectedDay = day;
                    // Clears the shared formatter's buffer so the next day's label starts empty.
                    builder.setLength(0);
                }

                // If the remembered day is not in this schedule, selection falls back to the day
                // holding playbackTime.
                if (selectedDay == -1 && playbackDay >= 0) {
                    viewModel.selectedDayTime = lastProgramSchedule.getDayTime(playbackDay);
                    for (int i = 0; i < programAdapters.length; i++)
                        if (programAdapters[i].startTime == viewModel.selectedDayTime) {
                            selectedDay = i;
                        }
                }
            }

            notifyDataSetChanged();
            if (selectedDay != -1)
                pagerHelper.scrollToPosition(selectedDay, true, true);

            // Removes a task posted by an earlier bind, so it cannot click a row from the previous
            // data.
            View v = getView();
            if (v != null)
                v.removeCallbacks(scrollTask);
        }

        @Override
        public int getItemCount() {
            return programAdapters.length;
        }

        void scrollToCurrent(RecyclerView list) {
            ProgramAdapter a = (ProgramAdapter) list.getAdapter();
            // A position of 0 leaves the list at the top and doesn't set scrolledList, so a later
            // call can still scroll. A position of 3 scrolls that row to the top and marks the
            // list as positioned.
            if (a != null && scrolledList == null) {
                int pos = a.getCurrentPosition();
                if (pos > 0) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) list.getLayoutManager();
                    if (layoutManager != null)
                        layoutManager.scrollToPositionWithOffset(pos, 0);
                    scrolledList = list;
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            DayViewHolder dayViewHolder = (DayViewHolder)holder;
            ProgramAdapter a = programAdapters[position];

            dayViewHolder.programAdapter = a;
            dayViewHolder.title.setText(a.getLabel());
            // Selecting a day shows its programs in the program list
            dayViewHolder.clickListener = v -> {
                // Recording the day here lets setData and later binds find the same day again.
                viewModel.selectedDayTime = a.startTime;
                if (headerView != null)
                    headerView.setSelected(false);
                headerView = v;
                v.setSelected(true);
                programs.setAdapter(a);
                scrollToCurrent(programs);
            };

            // For the selected day, a posted task gives focus once and then clicks the row, so its
            // programs load after layout. Other rows are deselected because their holders may be
            // recycled from the selected row.
            if (dayViewHolder.programAdapter.startTime == viewModel.selectedDayTime) {
                View rootView = getView();
                if (rootView != null) {
                    rootView.post(scrollTask = () -> {
                        if (!focusRequested) {
                            focusRequested = true;
                            dayViewHolder.itemView.requestFocus();
                        }

                        dayViewHolder.clickListener.onClick(dayViewHolder.itemView);
                    });
                }
            } else {
                dayViewHolder.itemView.setSelected(false);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_player_schedule_day, parent, false);
            TintUtils.setSelectableBackground(view);
            return new DayViewHolder(view);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Scrolls once per settled user scroll; after that, the flag blocks repeat calls.
            if(!scrolledToCurrent) {
                scrollToCurrent(programs);
                scrolledToCurrent = true;
            }
        }

    }

    public final static int defaultValue;
    private static final String LOG_TAG = PlayerScheduleFragment.class.getSimpleName();



    private String schedulePath;
    private Channel channel;

    /**
     * refreshTime is wall-clock time, used for progress bars and for channels not playing.
     * playbackTime is the position within the stream being played.
     */
    private long refreshTime = System.currentTimeMillis();
    private long playbackTime = System.currentTimeMillis();

    /**
     * Owned by this fragment and shut down in onDestroy.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture refreshTask = null;
    private RecyclerView days;
    private DayAdapter dayAdapter;
    RecyclerView programs;

    EpgViewModel viewModel;
    private ChannelListAdapter channelListAdapter;
    private View progressContainer;

    static void setProgressVisible(PlayerScheduleFragment f, boolean visible) {
        // Needs onCreateView to have run, since progressContainer is set there.
        f.progressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private ScheduleCallback listener;

    static void cancelRefresh(PlayerScheduleFragment f) {
        if (f.refreshTask != null) {
            // cancel(false) lets a tick that is already running finish; clearing the field lets
            // startRefresh schedule again.
            f.refreshTask.cancel(false);
            f.refreshTask = null;
        }
    }

    public PlayerScheduleFragment() {
    }

    /**
     * Falls back to the current time when there is no service, the position is -1, there is no
     * current program, or the program has no catch-up info.
     */
    private long getPlaybackTime() {
        PlaybackService service = PlaybackServiceLocator.getService();
        if (service == null)
            return System.currentTimeMillis();

        long position = service.getPlayer().getPosition();
        if (position == -1)
            return System.currentTimeMillis();
        TvgProgram p =
                (TvgProgram) AppContainer.getInstance().getCurrentProgram().getValue();
        if (p == null)
            return System.currentTimeMillis();

        CatchupInfo ci = p.getCatchupInfo();
        if (ci == null)
            return System.currentTimeMillis();

        // For time-shift items, position is added to the media start time, or to 0 when there are
        // no media parameters. Otherwise it is added to the catch-up playback start: a start of S
        // and a position of 900000 give S + 900000.
        if (service.getCurrentItem().isTimeShift()) {
            MediaParameters mediaParameters = p.getPlayItem().getMediaParameters();
            return position + (mediaParameters != null ? mediaParameters.getStartTime() : 0);
        } else {
            return ci.getPlaybackStart() + position;
        }
    }

    private void startRefresh() {
        // The guard keeps at most one periodic task alive.
        if (refreshTask != null)
            return;

        // An initial delay of 0 runs the first update at once. Each tick hops to the UI thread and
        // is skipped while the fragment is detached from an activity.
        refreshTask = scheduler.scheduleWithFixedDelay(() -> {
            FragmentActivity activity = getActivity();
            if (activity != null)
                activity.runOnUiThread(this::onPlaybackUpdated);
        }, 0, 10, TimeUnit.SECONDS);
    }

    static boolean isCurrentChannel(PlayerScheduleFragment f) {
        StreamItem streamItem = AppContainer.getInstance().getCurrentItem().getValue();
        // Matches by channel id; channel must already have been set by onLoaded.
        return streamItem != null && f.channel.getItem().getId() == streamItem.getChannel().getId();
    }

    public boolean onKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left from the days list is passed to listener; otherwise the key is left
                // unhandled.
                if (days != null && days.hasFocus()) {
                    listener.onDaysLeft();
                    return true;
                } else {
                    return false;
                }
            case KeyEvent.KEYCODE_CHANNEL_UP:
            // Channel up and down are reported as handled but do nothing here.
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                return true;
            default:
                return false;
        }
    }

    public void onPlaybackUpdated() {
        refreshTime = System.currentTimeMillis();
        playbackTime = getPlaybackTime();
        // Rebinds all days, so progress bars and current positions use the new times.
        DayAdapter.notifyAllDays(dayAdapter);
    }

    @Override
    public void onPlayRequested(StreamItem streamItem) {
        listener.onPlayRequested(streamItem);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A parent fragment takes precedence over the activity. Whichever is chosen must implement
        // ScheduleCallback, or the cast throws.
        Fragment fragment = getParentFragment();
        if(fragment != null)
            listener = (ScheduleCallback)fragment;
        else
            listener = (ScheduleCallback)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        FragmentActivity activity = requireActivity();
        // Activity-scoped, so the selection and selectedDayTime are shared with the activity's
        // other screens.
        viewModel = new ViewModelProvider(activity).get(EpgViewModel.class);
        // The observer is bound to this fragment's lifecycle, so it stops when the fragment is
        // destroyed.
        viewModel.selection.observe(this, new ScheduleObserver());

        // Passed to each ScheduleLoader the observer creates.
        channelListAdapter = new ChannelListAdapter(getContext(), true, ChannelGroup.all(), true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                              @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        View v = inflater.inflate(R.layout.fragment_player_schedule, container, false);

        // Must be set before new DayAdapter() below, whose pagerHelper captures days.
        days = v.findViewById(R.id.days);
        days.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        days.setLayoutManager(new ImprovedLinearLayoutManager(context));
        days.addItemDecoration(new DividerItemDecoration(context, RecyclerView.VERTICAL));
        dayAdapter = new DayAdapter();
        days.setAdapter(dayAdapter);

        programs = v.findViewById(R.id.programs);
        programs.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        programs.setLayoutManager(new ImprovedLinearLayoutManager(context));
        programs.addItemDecoration(new DividerItemDecoration(context, RecyclerView.VERTICAL));
        // Settled scrolls of the programs list reset DayAdapter's auto-scroll state.
        programs.addOnScrollListener(dayAdapter.scrollListener);

        progressContainer = v.findViewById(R.id.progress_container);

        return v;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops refreshes while paused; onResume starts them again.
        if (refreshTask != null) {
            refreshTask.cancel(false);
            refreshTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the scheduler once, when the fragment is finally destroyed.
        scheduler.shutdown();
    }

    static {
        defaultValue = 0;
    }

}
