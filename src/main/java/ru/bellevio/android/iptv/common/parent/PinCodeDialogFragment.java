/*
 * Shows a PIN or password dialog that either checks the entry against the storage from
 * getPinStorage, or in INIT_PIN_CODE mode asks for a value twice and stores it once both entries
 * match. newInstance packs the modes into an int bit mask in the arguments, and onCreateDialog
 * unpacks them into modes together with the Parcelable listener. The positive button's handler is
 * replaced by onConfirmClick, from onResume or from show(), so a rejected entry keeps the dialog
 * open. confirmPinCode holds the first entry between the two steps and is kept across saved state.
 * The dialog can run as a fragment or directly through show(), with overrideContext and
 * alertDialog taking the place of the fragment's own context and dialog.
 */
package ru.bellevio.android.iptv.common.parent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import free.shams.tv.R;
import ru.bellevio.android.iptv.common.util.PinCodeStorage;

import java.util.ArrayList;
import java.util.EnumSet;

public abstract class PinCodeDialogFragment extends DialogFragment {

    public static final int NO_FLAGS = 0;

    private PinCodeHelper.PinCodeDialogListener listener;
    /**
     * Null until onCreateDialog rebuilds it from the "flags" argument, so isTextPassword,
     * validateInput and onConfirmClick need that to have run first.
     */
    private EnumSet modes;

    private TextInputLayout inputLayout;
    private TextInputEditText inputField;
    /**
     * First entry in INIT_PIN_CODE mode: null means the dialog is on the set step, and non-null
     * means the next confirm is compared against it.
     */
    private String confirmPinCode;
    /**
     * Set only by show(); getDialog prefers it, so dismiss and setTitle reach this dialog when no
     * fragment manager shows it.
     */
    private AlertDialog alertDialog;
    private TextView messageView;
    /**
     * Set by newInstance and returned by getContext before the fragment's own context, so show()
     * works before the fragment is attached.
     */
    private Context overrideContext;

    private boolean isTextPassword() {
        return modes.contains(PinCodeMode.TEXT_PASSWORD);
    }

    /**
     * Skipped without a callback when there is no context.
     */
    private void notifyCancelled() {
        Context context = getContext();
        if (context != null) listener.onPinCodeCancelled(context);
    }

    /**
     * Without requestFocus the input method has no focused field to open for.
     */
    private void showKeyboard() {

        Context context = getContext();
        if (context == null) {
            return;
        }

        inputField.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
    }

    protected static PinCodeDialogFragment newInstance(PinCodeHelper.PinCodeDialogListener listener, Context activity,
                                                    PinCodeDialogFragment fragment, EnumSet modes) {
        Bundle args = new Bundle();
        int flags = NO_FLAGS;
        // Each mode sets the bit at its ordinal: {INIT_PIN_CODE, TEXT_PASSWORD} gives 1 | 2 = 3,
        // TEXT_PASSWORD alone gives 2, and an empty set stays NO_FLAGS.
        for (Object m: modes) {
            flags |= 1 << ((PinCodeMode)m).ordinal();
        }
        args.putInt("flags", flags);
        args.putParcelable("listener", listener);
        fragment.setArguments(args);
        fragment.overrideContext = activity;
        return fragment;
    }

    /**
     * Selecting all the text lets the next keystrokes replace the rejected entry.
     */
    private void showError(@StringRes int errorMessage) {
        Context context = getContext();
        if (context != null) {
            inputLayout.setError(context.getString(errorMessage));
            inputField.selectAll();
            showKeyboard();
        }
    }

    /**
     * Check mode asks the storage whether the entry matches; INIT_PIN_CODE mode only requires at
     * least 4 characters, so "123" fails and "1234" passes. On success any shown error is cleared.
     */
    private boolean validateInput() {
        String pin = inputField.getText().toString();
        if (!modes.contains(PinCodeMode.INIT_PIN_CODE) && !getPinStorage().checkPinCode(pin)) {
            showError(isTextPassword() ? R.string.dialog_error_incorrect_password : R.string.dialog_error_incorrect_pin);
            return false;
        }
        if (modes.contains(PinCodeMode.INIT_PIN_CODE) && pin.length() < 4) {
            showError(isTextPassword() ? R.string.dialog_error_password_min : R.string.dialog_error_pin_code_min);
            return false;
        }
        inputLayout.setError("");
        return true;
    }

    protected abstract PinCodeStorage getPinStorage();

    /**
     * Returns overrideContext when newInstance set it, so all lookups and callbacks in this class
     * use the context that was passed in.
     */
    @Override
    @Nullable
    public Context getContext() {
        return overrideContext == null ? super.getContext() : overrideContext;
    }

    @Override
    public Dialog getDialog() {
        return alertDialog == null ? super.getDialog() : alertDialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        notifyCancelled();
    }

    /**
     * A non-null savedInstanceState restores the first entry, so a recreated dialog reopens on the
     * confirm step with matching title and message.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            confirmPinCode = savedInstanceState.getString("confirmPinCode");
        }

        Bundle args = getArguments();
        int flags = args.getInt("flags");
        ArrayList<PinCodeMode> modeList = new ArrayList<>();
        PinCodeMode[] modeValues = PinCodeMode.values();
        // Reverses the packing in newInstance: flags 2 has only bit 1 set, so only TEXT_PASSWORD
        // is added.
        for (int i = 0; i < modeValues.length; i++) {
            int mode = modeValues[i].ordinal();
            if ((1 << mode & flags) != 0)
                modeList.add(modeValues[mode]);
        }

        // EnumSet.copyOf throws on an empty collection, so flags 0 needs noneOf.
        modes = modeList.isEmpty() ? EnumSet.noneOf(PinCodeMode.class) : EnumSet.copyOf(modeList);
        listener = args.getParcelable("listener");

        Context activity = requireContext();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View contentView = inflater.inflate(R.layout.dialog_pin_code, null);

        inputLayout = contentView.findViewById(R.id.pin_code_layout);
        messageView = contentView.findViewById(R.id.message);
        inputField = contentView.findViewById(R.id.pin_code);

        boolean isTextPassword = isTextPassword();
        // Replaces the input type from the layout with a hidden text field.
        if (isTextPassword) {
            inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        String title;
        String message = null;
        // Check mode sets no message, so the message view is hidden below.
        if (modes.contains(PinCodeMode.INIT_PIN_CODE)) {
            if (confirmPinCode != null) {
                title = activity.getString(isTextPassword ? R.string.confirm_password_title :
                         R.string.confirm_pin_code_title);
                message = activity.getString(isTextPassword ? R.string.confirm_password_message :
                        R.string.confirm_pin_code_message);
            } else {
                title = activity.getString(isTextPassword ? R.string.set_password_title :
                        R.string.set_pin_code_title);
                message = activity.getString(isTextPassword ? R.string.set_password_message :
                        R.string.set_pin_code_message);
            }
        } else {
            title = activity.getString(isTextPassword ? R.string.enter_your_password_title : R.string.enter_your_pin_title);
        }
        messageView.setText(message);
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);

        // The positive button gets its real listener later so that the dialog stays open on a wrong input.
        return new AlertDialog.Builder(activity).setTitle(title).setView(contentView).
                setPositiveButton(R.string.button_ok, (dialog, which) -> {}).
                setNegativeButton(R.string.button_cancel, (dialog, which) -> notifyCancelled()).
                setOnCancelListener(dialog -> {
                    notifyCancelled();
                }).create();
    }

    /**
     * The AlertDialog's buttons exist only after it is shown, so the real listener is attached
     * here; a listener set on the Button replaces the builder's, which would dismiss the dialog on
     * every click.
     */
    @Override
    public void onResume() {
        super.onResume();

        final AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            Button positive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positive.setOnClickListener(this::onConfirmClick);
        }
    }

    /**
     * Saving only a non-null value keeps a restore on the set step as null.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (confirmPinCode != null) {
            outState.putString("confirmPinCode", confirmPinCode);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * In INIT_PIN_CODE mode, a first entry that passes validateInput moves the dialog to the
     * confirm step; a matching second entry is stored, closes the dialog and calls
     * onPinCodeAccepted, and a mismatch shows an error and stays on the confirm step. In check
     * mode, a valid entry closes the dialog and notifies the listener.
     */
    public void onConfirmClick(View view) {

        if (modes.contains(PinCodeMode.INIT_PIN_CODE)) {
            String pinCode = inputField.getText().toString();
            Context context = getContext();
            if (context == null) {
                return;
            }

            if (confirmPinCode != null) {
                if (confirmPinCode.equals(pinCode)) {
                    getPinStorage().setPinCode(context, confirmPinCode);
                    Dialog dialog = getDialog();
                    if (dialog != null) dialog.dismiss();
                    Context activity = getContext();
                    if (activity != null)
                        listener.onPinCodeAccepted(activity, activity);
                } else {
                    showError(isTextPassword() ? R.string.dialog_error_password_dont_match : R.string.dialog_error_pin_dont_match);
                }
            } else if (validateInput()){
                getDialog().setTitle(context.getString(isTextPassword() ? R.string.confirm_password_title :
                        R.string.confirm_pin_code_title));
                String message = context.getString(isTextPassword() ? R.string.confirm_password_message :
                        R.string.confirm_pin_code_message);
                messageView.setText(message);
                messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);

                // Stored only after validation, so a too-short first entry leaves the dialog on
                // the set step.
                confirmPinCode = pinCode;
                inputField.getText().clear();
                showKeyboard();
            }
        } else if (validateInput()) {
            Dialog dialog = getDialog();
            if (dialog != null) dialog.dismiss();
            Context activity = getContext();
            if (activity != null)
                listener.onPinCodeAccepted(activity, activity);
        }
    }

    /**
     * Builds and shows the dialog without a fragment manager; getButton is called after
     * dialog.show() because the buttons are created then.
     */
    public void show() {
        AlertDialog dialog = (AlertDialog) onCreateDialog(null);
        dialog.show();
        alertDialog = dialog;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this::onConfirmClick);
    }

    /**
     * Ordinals are the bit positions in the "flags" argument, so reordering the constants changes
     * what stored flags mean.
     */
    public enum PinCodeMode {
        INIT_PIN_CODE, TEXT_PASSWORD
    }

}
