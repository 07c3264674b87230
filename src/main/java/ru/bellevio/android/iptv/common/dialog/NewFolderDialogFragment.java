/*
 * Asks for a folder name and hands it to the host SelectDirectoryActivity's createFolder when OK
 * is pressed; Cancel just closes. The host activity must be a SelectDirectoryActivity, or the cast
 * in the OK handler throws ClassCastException.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.SelectDirectoryActivity;

public class NewFolderDialogFragment extends DialogFragment {
	/**
	 * Kept so the OK handler can find the name field after the dialog is built.
	 */
	private View contentView;

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		contentView = ((LayoutInflater) getActivity()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.dialog_new_folder, null);
		return new AlertDialog.Builder(getActivity())
			.setView(contentView)
			.setNegativeButton(R.string.button_cancel, null)
			.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The text is passed on as typed, including an empty string; no check
							// happens here.
							EditText fileNameEditText = contentView
									.findViewById(R.id.new_folder);
							((SelectDirectoryActivity) getActivity())
									.createFolder(fileNameEditText.getText()
											.toString());
						}
					})
			.create();
	}
}
