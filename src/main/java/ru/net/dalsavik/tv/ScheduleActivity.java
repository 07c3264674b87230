package ru.net.dalsavik.tv;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.ProgressAwareActivity;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.bellevio.android.iptv.common.tvg.ScheduleFragment;
import ru.bellevio.android.iptv.common.util.ThemeUtils;

/**
 * The schedule screen of one channel: hosts ScheduleFragment, whose toolbar is the action bar.
 */
public class ScheduleActivity extends AppCompatActivity implements ProgressAwareActivity {

    /**
     * Opens the schedule of the channel (stream) of a playlist; the channel's name is the title.
     */
    public static void start(Activity activity, String url, long playlistId, long streamId) {
        Intent intent = new Intent(activity, ScheduleActivity.class);
        if (url != null)
            intent.setData(Uri.parse(url));
        intent.putExtra("playlist_id", playlistId);
        intent.putExtra("_id", streamId);
        // Without a matching row, or with a null cursor, no title extra is set and onCreate falls
        // back to the schedule title.
        Cursor c = activity.getContentResolver().query(ChannelsProvider.getInstance().getChannelsUri(),
                new String[]{"name"}, "_id=?", new String[]{String.valueOf(streamId)}, null);
        if (c != null) {
            if (c.moveToFirst())
                intent.putExtra(Intent.EXTRA_TITLE, c.getString(0));
            c.close();
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-action-bar theme has to be set before super.onCreate to apply to this window.
        ThemeUtils.setNoActionBarTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        setTitle(title != null ? title : getString(R.string.schedule_title));

        // Only on first creation: after a restore the fragment manager brings the fragment back,
        // and adding one here would stack two.
        if (savedInstanceState == null) {
            // The intent's data travels as "_uri" beside its extras.
            Bundle arguments = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            arguments.putParcelable("_uri", getIntent().getData());
            ScheduleFragment fragment = new ScheduleFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.schedule_container, fragment).commit();
        }
    }

    /**
     * A loaded schedule is the screen fully drawn, for the platform's start-up timing.
     */
    @Override
    public void setContentLoaded(boolean loaded) {
        // Only true reports; false has nothing to undo.
        if (loaded)
            reportFullyDrawn();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just closes this screen, returning to whichever screen opened it.
        finish();
        return true;
    }
}
