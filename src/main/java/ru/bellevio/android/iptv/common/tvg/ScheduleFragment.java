/*
 * Shows a channel's program guide as a ViewPager with one page per day, each page a RecyclerView
 * over one shared ProgramSchedule cursor. ScheduleLoaderCallbacks delivers the channel and a
 * program cursor; onLoaded swaps the cursor into the schedule, builds one ScheduleAdapter per day
 * and, on a fresh start, selects today's tab. Every adapter reads the shared schedule by first
 * moving its cursor to the day's start plus the row, so each read must follow such a move. While
 * resumed with pages present, a single-thread scheduler posts a ScheduleRefresher to the UI thread
 * every 10 seconds. Tapping a row opens ProgramDetailsDialog as a child fragment, whose play
 * requests come back to onPlayRequested.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import free.shams.tv.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.epg.EpgSources;
import app.epg.ProgramSchedule;
import ru.bellevio.android.iptv.common.ProgressAwareActivity;
import ru.bellevio.android.iptv.common.TabbedListFragment;
import ru.bellevio.android.iptv.common.analytics.Analytics;
import ru.bellevio.android.iptv.common.categories.ChannelGroup;
import ru.bellevio.android.iptv.common.player.launcher.PlayerLauncher;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.util.TintUtils;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelListAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.DividerItemDecoration;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedLinearLayoutManager;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedRecyclerView;

public class ScheduleFragment extends TabbedListFragment implements ProgramDetailsDialog.OnProgramPlayListener {

    private static final String TAG = ScheduleFragment.class.getSimpleName();

    private String channelName;
    private long playlistId;
    private long channelId;

    /**
     * True only when the fragment was created without saved state; only then does onLoaded jump to
     * today's page, so a restored fragment keeps the page the user was on.
     */
    private boolean initialLoad;

    final SchedulePagerAdapter pagerAdapter = new SchedulePagerAdapter();

    /**
     * Set in onLoaded; showDetails passes its item to the dialog.
     */
    private Channel currentSource;

    /**
     * A pool of 1 thread to refresh schedules.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Non-null while a refresh is scheduled. startRefresh checks it, so the calls from both
     * onLoaded and onResume never stack two periodic tasks.
     */
    private ScheduledFuture refreshTask = null;

    private void startRefresh() {
        if (refreshTask != null) return;

        // An initial delay of 0 gives an immediate refresh, then one 10 seconds after each run
        // ends (fixed delay, not fixed rate). The task runs on the scheduler thread, so it only
        // posts ScheduleRefresher to the UI thread.
        refreshTask = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new ScheduleRefresher(ScheduleFragment.this));
            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * cancel(false) lets a run already in progress finish. Clearing the field lets a later
     * startRefresh schedule again.
     */
    static void stopRefresh(ScheduleFragment scheduleFragment) {
        if (scheduleFragment.refreshTask != null) {
            scheduleFragment.refreshTask.cancel(false);
            scheduleFragment.refreshTask = null;
        }
    }

    /**
     * One schedule row. A click is forwarded to the adapter by position; a negative position,
     * given while the row has no valid adapter position, is ignored.
     */
    private static class ProgramViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private final TextView timeView;
        private final TextView titleView;
        private final ProgressBar progressBar;

        private final ScheduleAdapter adapter;

        ProgramViewHolder(View itemView, ScheduleAdapter adapter) {
            super(itemView);
            timeView = itemView.findViewById(R.id.time);
            titleView = itemView.findViewById(R.id.title);
            progressBar = itemView.findViewById(R.id.progress);

            TintUtils.tintProgressBar(progressBar);

            progressBar.setMax(1000);
            this.adapter = adapter;
            itemView.setOnClickListener(this);
        }

        /**
         * Expects the schedule cursor to be on this row already. It shows only the start time, and
         * shows the progress bar only for a program running at currentTime (start inclusive, end
         * exclusive).
         */
        void bind(ProgramSchedule schedule, long currentTime, java.text.DateFormat format) {
            final long startTime = schedule.getStartTime();

            timeView.setText(format.format(new Date(startTime)));
            titleView.setText(schedule.getTitle());

            if (startTime <= currentTime && schedule.getEndTime() > currentTime) {
                progressBar.setProgress(schedule.getProgress(currentTime, progressBar.getMax()));
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position >= 0) {
                adapter.showDetails(position);
            }
        }
    }

    /**
     * One day of the shared schedule: the half-open range [start, end) of cursor positions between
     * the starts of this day and the next. With day starts 0, 24 and 51, day 1 covers cursor rows
     * 24..50, 27 items. Adapter positions are offsets from start, and item ids come from schedule
     * ids, which is why stable ids can be declared.
     */
    private class ScheduleAdapter extends RecyclerView.Adapter {

        private final String title;
        private final int dayIndex;
        private final int start;
        private final int end;
        private final LayoutInflater inflater;
        private final java.text.DateFormat timeFormat;

        public ScheduleAdapter(Context context, int dayIndex) {
            this.dayIndex = dayIndex;
            this.title = DateUtils.formatDateTime(context, schedule.getDayTime(dayIndex),
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY);
            this.start = schedule.getDayStartPosition(dayIndex);
            this.end = schedule.getDayStartPosition(dayIndex + 1);
            this.inflater = LayoutInflater.from(context);
            this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            setHasStableIds(true);
        }

        private int positionForTime(long millis) {
            // findPosition searches only within this day. A negative result maps to row 0, and an
            // absolute cursor position becomes an adapter offset: with start 24, cursor position
            // 30 is row 6.
            int pos = schedule.findPosition(millis, start, end);
            if (pos < 0)
                return 0;
            return pos - start;
        }

        private boolean hasProgram(int position) {
            // Has the side effect of moving the shared cursor; getItemId, onBindViewHolder and
            // showDetails read the schedule straight after calling it.
            return schedule.moveToPosition(start + position);
        }

        public int currentPosition() {
            // Returns 0 when currentTime lies before the day's first program starts or after its
            // last one ends; otherwise it returns the row found for that time.
            long millis = currentTime;
            schedule.moveToPosition(start);

            if (millis < schedule.getStartTime())
                return 0;

            schedule.moveToPosition(end - 1);
            if (millis > schedule.getEndTime())
                return 0;

            int pos = positionForTime(millis);
            return pos < 0 ? 0 : pos;
        }

        public String getDayTitle() {
            return title;
        }

        /**
         * Aligns this day to another page: it reads the program at the first fully visible row of
         * the reference view, shifts its start time by whole days between the two pages, and finds
         * that time in this day. If the reference shows day 2 at a 20:00 program and this adapter
         * is day 3, it looks for 20:00 on day 3.
         */
        public int positionFromVisible(RecyclerView recyclerView) {

            ScheduleAdapter currentAdapter = (ScheduleAdapter) recyclerView.getAdapter();

            int firstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

            if (firstVisible < 0 || firstVisible >= currentAdapter.getItemCount()) {
                return 0;
            }

            // Calls hasProgram on the reference adapter, so the shared cursor moves to that
            // adapter's own start plus the visible row before its start time is read.
            if (!currentAdapter.hasProgram(firstVisible)) {
                // Nothing found in that view, align to the start.
                return 0;
            }

            long timeDifference = ((long) (dayIndex - currentAdapter.dayIndex)) *
                    DateUtils.DAY_IN_MILLIS;

            long time = schedule.getStartTime() + timeDifference;

            int pos = positionForTime(time);
            return pos < 0 ? 0 : pos;
        }

        /**
         * The cursor row's fields are copied into a ProgramDetails because the shared cursor moves
         * as other rows bind. The child fragment manager makes this fragment the dialog's parent,
         * so the dialog's onAttach picks this fragment as its play listener.
         */
        public void showDetails(int position) {
            if (hasProgram(position)) {
                ProgramDetails details = new ProgramDetails(schedule.getTitle(), schedule
                        .getSubtitle(), schedule.getDescription(), schedule.getStartTime(), schedule.getEndTime(),
                        schedule.getId(), schedule.getIconUrl(), schedule.getCategories());

                ProgramDetailsDialog.newInstance(currentSource.getItem(), details)
                        .show(getChildFragmentManager(), "dialog");
            }
        }

        @Override
        public int getItemCount() {
            return end - start;
        }

        @Override
        public long getItemId(int position) {
            // Only the cursor move matters here; the returned flag is ignored.
            hasProgram(position);
            return schedule.getId();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ProgramViewHolder viewHolder = (ProgramViewHolder) holder;
            hasProgram(position);

            viewHolder.bind(schedule, currentTime, timeFormat);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder
                (ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_schedule, parent, false);
            TintUtils.setSelectableBackground(view);
            return new ProgramViewHolder(view, this);
        }
    }

    /**
     * SchedulePagerAdapter holds one page per day of the schedule.
     */
    class SchedulePagerAdapter extends PagerAdapter implements
            ViewPager.OnPageChangeListener {

        /**
         * Replaced as a whole by setAdapters; starts empty so getCount is 0 before the first load.
         */
        private ScheduleAdapter[] adapters = new ScheduleAdapter[]{};
        /**
         * Live page views, kept so onPageScrollStateChanged can align each one; destroyItem
         * removes pages from it.
         */
        private ArrayList views = new ArrayList<>();
        /**
         * The page whose list last came to rest and against which other pages are aligned; null
         * means pages are aligned to currentTime instead.
         */
        private RecyclerView activeView;
        /**
         * Set once all pages have been aligned on a pager state change; cleared when a list
         * settles, so the next swipe aligns again.
         */
        private boolean aligned;

        private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    activeView = recyclerView;
                    aligned = false;
                }
            }
        };

        // Rebinds every day page, e.g. to update the progress of running programs.
        void notifyAdaptersChanged() {
            for (int i = 0; i < adapters.length; i++) {
                if (adapters[i] != null)
                    adapters[i].notifyDataSetChanged();
            }
        }

        /**
         * Clears activeView so new pages align to the current time. Because getItemPosition
         * returns POSITION_NONE, notifyDataSetChanged makes the pager destroy and recreate every
         * page with the new adapters.
         */
        public void setAdapters(Context context, int count) {
            adapters = new ScheduleAdapter[count];
            for (int i = 0; i < adapters.length; i++)
                adapters[i] = new ScheduleAdapter(context, i);
            activeView = null;
            notifyDataSetChanged();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            RecyclerView view = (RecyclerView) object;
            // The listener and the views entry are removed so alignment and scroll tracking never
            // touch a detached list.
            view.removeOnScrollListener(scrollListener);
            container.removeView(view);
            views.remove(view);
        }

        void alignView(RecyclerView view) {
            ScheduleAdapter scheduleAdapter = (ScheduleAdapter) view.getAdapter();
            LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();

            // With no reference view, the page scrolls to the program at currentTime and, only if
            // that row is past 0, becomes the reference itself. Otherwise every page except the
            // reference follows the reference's visible time.
            RecyclerView a = activeView;
            if (a == null) {
                int pos = scheduleAdapter.currentPosition();
                if (pos > 0) {
                    layoutManager.scrollToPositionWithOffset(pos, 0);
                    activeView = view;
                }
            } else if (view != a) {
                int pos = scheduleAdapter.positionFromVisible(a);
                layoutManager.scrollToPositionWithOffset(pos, 0);
            }
        }

        @Override
        public int getCount() {
            return adapters.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return adapters[position].getDayTitle();
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Pages are built in code. FOCUS_AFTER_DESCENDANTS lets rows take focus before the
            // list itself. The page is aligned before its scroll listener is attached and before
            // it joins views.
            Context context = getContext();
            RecyclerView view = new ImprovedRecyclerView(context);
            view.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            view.setLayoutManager(new ImprovedLinearLayoutManager(context));

            view.addItemDecoration(new DividerItemDecoration(context, RecyclerView.VERTICAL));
            view.setAdapter(adapters[position]);
            alignView(view);
            view.addOnScrollListener(scrollListener);
            container.addView(view, 0);
            views.add(view);
            return view;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Runs on the first pager scroll-state change after a list settled, aligns every live
            // page to it, then skips later state changes of the same swipe.
            if (aligned) {
                return;
            }

            for (Object v : views) {
                alignView((RecyclerView) v);
            }
            aligned = true;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Reporting every page as gone forces a full rebuild on each notifyDataSetChanged,
            // which setAdapters needs because it replaces the adapter array.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    @Override
    public void onPlayRequested(StreamItem streamItem) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            PlayerLauncher.INSTANCE.launch(fragmentActivity, streamItem);
        }
    }

    private class ScheduleLoaderCallbacks extends ProgramLoader {

        ScheduleLoaderCallbacks(
                Fragment fragment, long playlistId,
                long channelId,
                ChannelListAdapter channelListAdapter, int channelLoaderId, int programLoaderId) {
            super(fragment, playlistId, channelId, channelListAdapter, channelLoaderId, programLoaderId);
        }

        @Override
        protected void onEmpty() {
            schedule.swapCursor(null);
            pagerAdapter.setAdapters(getContext(), 0);
            ScheduleFragment.stopRefresh(ScheduleFragment.this);
            setProgressShown(false);
            setEmptyShown(true);

            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity instanceof ProgressAwareActivity) {
                ((ProgressAwareActivity) fragmentActivity).setContentLoaded(false);
            }
        }

        @Override
        public void onLoaded(Channel source, Cursor programs) {

            currentSource = source;

            Context context = getContext();

            schedule.swapCursor(programs);
            schedule.setSource(EpgSources.getInstance(context).get(source.getSourceId()));

            setProgressShown(false);
            currentTime = System.currentTimeMillis();
            pagerAdapter.setAdapters(context, schedule.getDayCount());
            ViewPager viewPager = getViewPager();

            // Removing before adding keeps repeated loads from registering the pager adapter as a
            // page listener more than once.
            viewPager.removeOnPageChangeListener(pagerAdapter);
            viewPager.addOnPageChangeListener(pagerAdapter);
            viewPager.setAdapter(pagerAdapter);
            getTabLayout().setupWithViewPager(viewPager);

            if (initialLoad) {
                // A negative day index (current time outside the schedule) leaves the pager on its
                // default page.
                int day = schedule.getDayIndex(currentTime);
                if (day >= 0) {
                    getViewPager().setCurrentItem(day);
                }
            }

            setEmptyShown(false);

            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity instanceof ProgressAwareActivity) {
                ((ProgressAwareActivity) fragmentActivity).setContentLoaded(true);
            }

            startRefresh();
        }

        @Override
        protected void onReset() {
            schedule.swapCursor(null);
            pagerAdapter.setAdapters(getContext(), 0);
            ScheduleFragment.stopRefresh(ScheduleFragment.this);
            setProgressShown(false);
        }
    }

    /**
     * The single cursor wrapper every day adapter and row reads through; its position is whatever
     * the last hasProgram or moveToPosition left.
     */
    final private ProgramSchedule schedule = new ProgramSchedule();
    private ScheduleLoaderCallbacks loaderCallbacks;

    /**
     * Reference time for row progress bars and for aligning pages to the running program; onLoaded
     * resets it.
     */
    long currentTime = System.currentTimeMillis();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(R.string.no_schedule));
        // The progress indicator stays until a loader callback hides it.
        setProgressShown(true);

        Context context = requireContext();
        ChannelListAdapter channelListAdapter = new ChannelListAdapter(context, true, ChannelGroup.all(), true);

        loaderCallbacks = new ScheduleLoaderCallbacks(this, playlistId, channelId, channelListAdapter, 2342, 2343);
        // This loader's id is 2341, and ScheduleLoaderCallbacks receives 2342 and 2343 for its own
        // two loaders.
        getLoaderManager().initLoader(2341, null, loaderCallbacks);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are turned into an Intent: a "_uri" parcelable becomes the Intent data and
        // is removed from the extras. A missing playlist or channel id reads as -1, and the screen
        // is tracked only when a title is present.
        Bundle arguments = getArguments();
        Intent intent = new Intent();

        if (arguments != null) {
            Uri uri = arguments.getParcelable("_uri");
            if (uri != null) {
                intent.setData(uri);
            }
            intent.putExtras(arguments);
            intent.removeExtra("_uri");
        }

        playlistId = intent.getLongExtra("playlist_id", -1);
        channelId = intent.getLongExtra("_id", -1);

        channelName = intent.getStringExtra(Intent.EXTRA_TITLE);

        if (channelName != null) {
            Analytics.getInstance().trackScreen("/Schedule/" + channelName);
        }

        initialLoad = savedInstanceState == null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing restarts only when a schedule with at least one day has loaded; otherwise
        // onLoaded starts it.
        if (pagerAdapter.getCount() > 0) {
            startRefresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops refreshing while the fragment is not in the foreground.
        if (refreshTask != null) {
            refreshTask.cancel(false);
            refreshTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scheduler field is final and cannot be restarted after shutdown, so it accepts no
        // new refresh tasks once the fragment is destroyed.
        scheduler.shutdown();
    }
}
