/*
 * Imports a config file the user selects and reports how the import went. onActivityResult takes a
 * document Uri returned under request code 103, stores it, shows its path, enables the import
 * button and saves the parent folder to preferences. startImport packs the Uri and the chosen
 * ordering mode into arguments for loader 0, a ConfigImportLoader. onLoadFinished then shows a
 * success, error or no-data snackbar, and the error case offers a details dialog built from the
 * error log. The selected Uri survives recreation through the saved instance state.
 */
package ru.bellevio.android.iptv.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;

import free.shams.tv.R;

import lib.core.text.util.TextChecks;

import java.util.List;

import ru.bellevio.android.iptv.common.dialog.MessageDialog;
import ru.bellevio.android.iptv.common.loader.ConfigImportLoader;
import ru.bellevio.android.iptv.common.loader.ImportResult;
import ru.bellevio.android.iptv.common.util.AppPreferences;

public class ConfigImportFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    /**
     * Null until a file is picked or restored; startImport does nothing while it is null.
     */
    private Uri selectedUri;
    private Button importButton;
    private RadioGroup sortGroup;
    private View rootView;
    private TextView fileText;
    /**
     * Error lines joined by onLoadFinished and passed to the dialog by showImportDetails.
     */
    private String logDetails;

    public void showImportDetails(View view) {
        FragmentActivity activity = getActivity();
        // A missing or finishing activity gets no dialog.
        if (activity != null && !activity.isFinishing()) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            MessageDialog dialog = new MessageDialog();
            Bundle dialogArgs = new Bundle();
            dialogArgs.putString("MESSAGE_KEY", logDetails);
            dialog.setArguments(dialogArgs);
            AppUtils.showDialog(fragmentManager, dialog);
        }
    }

    public void startImport(View view) {
        if (selectedUri != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Bundle args = new Bundle();
                args.putParcelable("PATH_KEY", selectedUri);

                // 0 = merge, 1 = place first, 2 = place last
                int importMode;

                // Any id other than the two placement buttons, including -1 when nothing is
                // checked, falls to merge mode 0.
                switch (sortGroup.getCheckedRadioButtonId()) {
                    case R.id.rb_place_first:
                        importMode = 1;
                        break;
                    case R.id.rb_place_last:
                        importMode = 2;
                        break;
                    default:
                        importMode = 0;
                        break;
                }

                args.putInt("IMPORT_MODE_KEY", importMode);

                LoaderManager supportLoaderManager = activity.getSupportLoaderManager();

                // Loader 0 is restarted with the new arguments if it already exists, otherwise
                // created; onContentChanged then forces a load if the loader is started.
                Loader loader = supportLoaderManager.getLoader(0) != null
                        ? supportLoaderManager.restartLoader(0, args, this)
                        : supportLoaderManager.initLoader(0, args, this);
                loader.onContentChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only request code 103 is handled; cancelled results and null data are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 103:
                    if (data.getData() != null) {
                        selectedUri = data.getData();

                        if (selectedUri != null) {
                            String path = selectedUri.getPath();
                            fileText.setText(path);
                            importButton.setEnabled(true);

                            // Removing the last segment leaves the folder: path "/docs/cfg/a.xml"
                            // with segment "a.xml" gives "/docs/cfg/", which the export screen
                            // later reads back as its folder.
                            String file = selectedUri.getLastPathSegment();

                            if (path != null && file != null) {
                                AppPreferences.get(getContext())
                                        .setConfigFolder(path.replace(file, ""));
                            }
                        }
                    }

                    break;
            }
        }
    }

    @NonNull
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Null arguments give a loader with no file and merge mode 0.
        Uri filePath = null;
        int importMode = 0;

        if (args != null) {
            filePath = args.getParcelable("PATH_KEY");
            importMode = args.getInt("IMPORT_MODE_KEY");
        }

        return new ConfigImportLoader(getContext(), filePath, importMode);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(
                R.layout.fragment_import_config,
                container,
                false
        );
    }

    @Override
    public void onLoadFinished(@NonNull Loader loader, Object data) {
        // Raw loader types: the data is cast to ImportResult, its errors to a List of Strings and
        // its result to Boolean.
        ImportResult importResult = (ImportResult) data;
        Context context = getContext();
        // A detached fragment shows nothing.
        if (context != null) {
            List log = (List) importResult.getErrors();
            Snackbar snackbar;

            // A failure with logged errors gets a Details action; a failure with a null or empty
            // log is reported as no data to import.
            if ((Boolean) importResult.getResult()) {
                snackbar = Snackbar.make(
                        rootView,
                        context.getResources().getString(R.string.import_success_message),
                        Snackbar.LENGTH_SHORT
                );
            } else if (log != null && !log.isEmpty()) {
                snackbar = Snackbar.make(
                        rootView,
                        context.getResources().getString(R.string.import_error_message),
                        Snackbar.LENGTH_SHORT
                );

                StringBuilder logBuilder = new StringBuilder();

                for (Object message : log) {
                    logBuilder.append((String) message);
                    logBuilder.append("\n");
                }
                // Each message ends with a newline, so errors "a" and "b" give "a\nb\n".
                logDetails = logBuilder.toString();

                snackbar.setAction(
                        context.getResources().getString(R.string.import_details),
                        this::showImportDetails
                );
            } else {
                snackbar = Snackbar.make(rootView,
                        context.getResources().getString(R.string.no_data_to_import),
                        Snackbar.LENGTH_SHORT);
            }

            snackbar.show();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader) {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the Uri is saved; onViewCreated restores it and rebuilds the file label and button
        // state from it.
        outState.putParcelable("PATH_KEY", selectedUri);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button selectFileButton = view.findViewById(R.id.import_select_file_button);
        selectFileButton.setOnClickListener(new SelectFileListener(this));

        importButton = view.findViewById(R.id.import_button);
        importButton.setOnClickListener(this::startImport);

        rootView = view;

        sortGroup = view.findViewById(R.id.rg_import_sort);
        fileText = view.findViewById(R.id.import_file_text);

        // A restored Uri with a non-empty path re-enables import and shows the path; otherwise the
        // button starts disabled until a file is picked.
        if (savedInstanceState != null) {
            selectedUri = savedInstanceState.getParcelable("PATH_KEY");
            if (selectedUri != null && !TextChecks.isEmpty(selectedUri.getPath())) {
                importButton.setEnabled(true);
                fileText.setText(selectedUri.getPath());

                return;
            }
        }

        importButton.setEnabled(false);
    }
}
