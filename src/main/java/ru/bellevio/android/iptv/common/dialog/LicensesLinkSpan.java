/*
 * Clicking this span opens a plain alert dialog, with its title and text taken from string
 * resources and one OK button that only closes it.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.text.style.ClickableSpan;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import free.shams.tv.R;

/**
 * A link that shows the licences of the open-source libraries the app uses.
 */
public class LicensesLinkSpan extends ClickableSpan {
    private final Fragment fragment;

    public LicensesLinkSpan(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View widget) {
        // requireContext throws if the fragment is no longer attached when the link is clicked.
        new AlertDialog.Builder(fragment.requireContext())
                .setTitle(R.string.open_source_licenses)
                .setMessage(R.string.open_source_licenses_text)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }
}
