package ru.bellevio.android.iptv.common.dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows dialogs only while the host is resumed; a dialog asked for while paused waits for the
 * next onResume, so no fragment transaction runs after the state is saved.
 */
public class DialogsLifecycle {
    private final FragmentManager fragmentManager;
    private final List<DialogFragment> pending = new ArrayList<>();
    private boolean paused;

    public DialogsLifecycle(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void show(DialogFragment dialog) {
        // isStateSaved covers the time when state is saved but paused is not yet set.
        if (paused || fragmentManager.isStateSaved()) {
            pending.add(dialog);
        } else {
            // The tag is the class name, so two dialogs of one class share a tag.
            dialog.show(fragmentManager, dialog.getClass().getName());
        }
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        // Copied and cleared first, because show may put the dialog back into pending if the state
        // is saved again.
        List<DialogFragment> dialogs = new ArrayList<>(pending);
        pending.clear();
        for (DialogFragment dialog : dialogs) {
            show(dialog);
        }
    }
}
