/*
 * Imports a configuration file in the background. It opens the given Uri through the content
 * resolver, parses it into a ConfigModel and hands the model to ConfigImporter for the
 * application's current playlist. The result is an ImportResult holding a success flag and a list
 * of user-facing messages. Any failure, from parsing or elsewhere, becomes a single message with a
 * false flag. A successful parse passes on the parser's own non-fatal messages after mapping them
 * to text.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.Context;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

import free.shams.tv.R;

import lib.core.io.config.ConfigModel;
import lib.core.io.config.ConfigParseException;
import lib.core.io.config.ConfigParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.importer.ConfigImporter;

public class ConfigImportLoader extends AsyncTaskLoader {
    private final Uri uri;
    private final int importFlags;

    public ConfigImportLoader(Context context, Uri uri, int importFlags) {
        super(context);

        this.uri = uri;
        this.importFlags = importFlags;
    }

    /**
     * Maps parser error codes to localized text; any code not listed here maps to null.
     */
    private String toErrorMessage(String error) {
        switch (error) {
            case "OTHER_XML_FORMAT_EXCEPTION":
            case "ERROR_WRONG_ROOT_TAG":
            case "ERROR_UNKNOWN_VERSION":
                return getContext().getResources().getString(R.string.import_message_reexport_configuration);
            case "ERROR_NEWER_CONFIG_VERSION":
                return getContext().getResources().getString(R.string.import_message_update_app);
        }
        return null;
    }

    @Override
    public Object loadInBackground() {
        ConfigParser configParser = new ConfigParser();
        ConfigModel configModel = new ConfigModel();
        boolean result;
        InputStream is = null;
        List<String> errors = new ArrayList<>(1);
        try {
            Context context = getContext();
            is = context.getContentResolver().openInputStream(uri);
            configModel = configParser.parse(is);

            // The cast relies on the Loader keeping the application context rather than the
            // context passed to the constructor.
            int playlistId = ((IptvApplication) context).getPlaylistId();
            ConfigImporter importer = new ConfigImporter(context, playlistId);
            result = importer.importConfig(configModel, importFlags);
        } catch (ConfigParseException e) {
            result = false;
            errors.add(toErrorMessage(e.getError()));
        } catch (Exception e) {
            result = false;
            // Any other failure, such as an unreadable Uri or an exception during import, is shown
            // as the format message, which asks the user to re-export.
            errors.add(toErrorMessage("OTHER_XML_FORMAT_EXCEPTION"));
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }

        // In case of error find and display error message.
        if (!errors.isEmpty())
            return new ImportResult(false, errors);

        // Non-critical messages reported while parsing.
        List<String> messages = configModel.getMessages();
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                messages.set(i, toErrorMessage(messages.get(i)));
            }
        }

        return new ImportResult(result, messages);
    }
}
