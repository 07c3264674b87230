/*
 * Builds the About dialog: app icon, name and version from AppInfo, an optional translators line,
 * a pro-version promotion, contact text and a clickable open-source-licenses link, all in one
 * inflated layout inside an AlertDialog. The promotion appears only when the package name doesn't
 * end in ".pro". Each text with links gets LinkMovementMethod so its spans respond to taps.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.util.AppInfo;
import ru.bellevio.android.iptv.common.util.DeviceUtils;

public class AboutDialogFragment extends DialogFragment {

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();

		 AppInfo appInfo = new AppInfo(context);
		boolean proVersion = context.getPackageName().endsWith(".pro");
		// Accessing layout dialog_about.xml
		View content = LayoutInflater.from(context)
			.inflate(R.layout.dialog_about, null);
			
		((ImageView) content.findViewById(R.id.app_icon))
			.setImageDrawable(appInfo.getIcon());
		((TextView) content.findViewById(R.id.app_name))
			.setText(appInfo.getName());
		((TextView) content.findViewById(R.id.app_version))
			.setText(String.format(getString(R.string.dialog_about_version),
				appInfo.getVersion()));
		TextView translators = content.findViewById(R.id.translators);
		// Если текст не заполнен, то поле можно спрятать
		if (translators.getText().length() == 0) {
			translators.setVisibility(View.GONE);
		}
		TextView proVersionText = content.findViewById(R.id.pro_version);
		if (!proVersion) {
			// Non-pro builds get the promotion text formatted by DeviceUtils, with link handling
			// switched on.
			proVersionText.setText(DeviceUtils.formatText(
				getString(R.string.dialog_about_pro_version)));
			proVersionText.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			proVersionText.setVisibility(View.GONE);
		}
		// Contact us текст в форме HTML из strings
		TextView contacts = content.findViewById(R.id.contacts);
		contacts.setText(DeviceUtils.formatText(
			getString(R.string.dialog_about_contacts)));
		contacts.setMovementMethod(LinkMovementMethod.getInstance());

		TextView licenses = content.findViewById(R.id.licenses);
		SpannableStringBuilder span = new SpannableStringBuilder();
		span.append(getString(R.string.open_source_licenses));
		// The span covers the whole label, so a tap anywhere on it triggers LicensesLinkSpan with
		// this fragment.
		span.setSpan(new LicensesLinkSpan(this), 0, span.length(),
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		licenses.setText(span);
		// Without LinkMovementMethod the span would not receive clicks.
		licenses.setMovementMethod(LinkMovementMethod.getInstance());
		
		return new AlertDialog.Builder(context)
			.setTitle(R.string.menu_about)
			.setView(content)
				// Кнопка "OK"/"ОК"
			.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					// Empty listener: the button only closes the dialog, as AlertDialog buttons
					// dismiss it after their callback.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
			.create();
	}
}
