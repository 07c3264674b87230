/*
 * Checkbox list of the categories in the most recently accessed playlist, where each tick writes
 * that category's parental-control flag through CategoryRepository at once. It can be shown
 * without a fragment transaction: showDialog calls onCreateDialog directly and keeps the resulting
 * AlertDialog, which getDialog and dismiss then use. isEmpty runs the same query so callers can
 * skip showing an empty list. The shared cursor feeds the list and the click callback, and the
 * dialog's dismiss listener closes it.
 */
package ru.bellevio.android.iptv.common.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.bellevio.android.iptv.common.provider.CategoryRepository;

public class LockedCategoriesDialog extends DialogFragment {

    public static final int NO_ID = 0;

    private final Context context;

    private Cursor cursor;
    private AlertDialog dialog;

    public LockedCategoriesDialog(Context context) {
        this.context = context;
    }

    /**
     * The subquery orders playlists by playlist_access_time descending and keeps one, so only
     * categories of the most recently accessed playlist are listed.
     */
    private Cursor queryCategories() {
        return getContext().getContentResolver().query(ChannelsProvider.getInstance().getCategoriesUri(), null,
                "playlist_id IN (SELECT _id FROM playlists ORDER BY playlist_access_time DESC LIMIT 1)",
                null, null);
    }

    @Override
    public void dismiss() {
        // Only the dialog stored by showDialog is closed; without one this does nothing.
        if (dialog != null)
            dialog.dismiss();
    }

    @Nullable
    @Override
    public Context getContext() {
        // The constructor's context is preferred, so queries work before the fragment is attached
        // to an activity.
        return context == null ? super.getContext() : context;
    }

    @Override
    public Dialog getDialog() {
        // Returns the dialog built by showDialog, if any, instead of the fragment-managed one.
        return dialog == null ? super.getDialog() : dialog;
    }

    public boolean isEmpty() {
        // The cursor is closed once counted; onCreateDialog queries again anyway.
        cursor = queryCategories();
        boolean empty = cursor == null || cursor.getCount() == 0;
        if (cursor != null)
            cursor.close();
        return empty;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result;
        cursor = queryCategories();
        // With no categories this returns null despite the NonNull annotation; showDialog checks
        // for null before showing. No dialog will close the empty cursor, so it is closed here.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null)
                cursor.close();
            result = null;
        } else {
            // The id column index is looked up once and reused in the click callback, which
            // repositions the same cursor.
            int idColumn = cursor.getColumnIndex("_id");
            result = new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.preference_parental_control_locked_categories)
                    .setMultiChoiceItems(cursor, "parental_control", "title",
                            (dialogInterface, i, isChecked) -> {
                                // The checkbox index i is the cursor row, so moving there gives
                                // the category id to update.
                                if (cursor.moveToPosition(i)) {
                                    long id = cursor.getLong(idColumn);
                                    new CategoryRepository(getContext()).setParentalControl(id, isChecked);
                                }
                            })
                    .setPositiveButton(R.string.button_ok, (dialogInterface, i) -> {
                    })
                    .setOnDismissListener(dialogInterface -> cursor.close())
                    .create();
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void showDialog() {
        AlertDialog dialog;
        // Building the dialog directly bypasses the fragment manager, so there is no saved state
        // to restore and null is passed.
        dialog = (AlertDialog) onCreateDialog(null);
        if (dialog != null) {
            dialog.show();
            this.dialog = dialog;
        }
    }
}
