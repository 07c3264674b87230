/*
 * The dialog opens already holding the digit of the key that opened it, and each further digit key
 * extends the number shown. Each digit cancels any pending commit. It then commits at once when
 * one more digit could only reach the limit or beyond, and otherwise schedules a commit after the
 * pause. commit asks the hosting activity, which must implement Listener, to open the channel,
 * shows a toast when none is found, and dismisses the dialog in every case.
 */
package ru.bellevio.android.iptv.common.player.actions;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.fragment.app.DialogFragment;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.player.playback.StreamItem;

/**
 * Switches to a channel by its number, typed on the remote's digit keys: the number is taken
 * when it can't grow any more, on OK, or after a pause.
 */
public class ChannelSwitchAction extends DialogFragment {

    /**
     * How long an unfinished number waits for another digit before it is taken.
     */
    private static final long PAUSE_MS = 2000;

    /**
     * The player that looks the number up and plays it.
     */
    public interface Listener {
        void playOrRequest(StreamItem streamItem);

        void openChannel(int number, Consumer consumer);

        long getChannelId();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so that removeCallbacks can cancel what postDelayed queued.
     */
    private final Runnable commit = this::commit;
    private final StringBuilder number = new StringBuilder();
    private TextView numberView;
    private int maxNumber;

    public static ChannelSwitchAction newInstance(int firstKeyCode, int maxNumberExclusive) {
        ChannelSwitchAction action = new ChannelSwitchAction();
        Bundle args = new Bundle();
        args.putInt("key", firstKeyCode);
        args.putInt("max", maxNumberExclusive);
        action.setArguments(args);
        return action;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        maxNumber = requireArguments().getInt("max");
        numberView = new TextView(requireContext());
        numberView.setTextSize(48);
        numberView.setPadding(48, 24, 48, 24);
        Dialog dialog = new Dialog(requireContext());
        dialog.setContentView(numberView);
        // Key-up events and keys other than digits and OK return false, so the dialog still
        // handles them as usual, Back included.
        dialog.setOnKeyListener((d, keyCode, event) -> event.getAction() == KeyEvent.ACTION_DOWN && onKey(keyCode));
        // The opening key counts as the first digit; numberView must exist before this call.
        onKey(requireArguments().getInt("key"));
        return dialog;
    }

    private boolean onKey(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            number.append((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
            numberView.setText(number);
            // With max 120, the digits 1 then 2 give 12, and 12 * 10 = 120 >= 120, so 12 is taken
            // at once; a lone 5 gives 50 < 120, so it waits for a digit or the pause.
            handler.removeCallbacks(commit);
            // Another digit would pass the highest number: this one is complete.
            if (Integer.parseInt(number.toString()) * 10L >= maxNumber)
                commit();
            else
                handler.postDelayed(commit, PAUSE_MS);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            commit();
            return true;
        }
        return false;
    }

    private void commit() {
        handler.removeCallbacks(commit);
        Listener listener = (Listener) getActivity();
        // An empty number reads as 0, which the next check never opens.
        int channel = number.length() > 0 ? Integer.parseInt(number.toString()) : 0;
        // Only the numbers 1 to maxNumber - 1 are opened, and only while an activity is attached;
        // the dialog is dismissed either way.
        if (listener != null && channel > 0 && channel < maxNumber)
            listener.openChannel(channel, item -> {
                if (item == null)
                    Toast.makeText(getActivity(), getString(R.string.channel_not_found, channel), Toast.LENGTH_SHORT).show();
            });
        // commit can run from the handler after the state has been saved, where a plain dismiss
        // would throw.
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        // Cancels a pending commit so it does not run after the fragment is destroyed.
        handler.removeCallbacks(commit);
        super.onDestroy();
    }
}
