package ru.bellevio.android.iptv.common.loader;

/**
 * What an import loader hands back: a result, or errors when it failed (PlaylistLoader: a
 * LoadResult or an error text; ConfigImportLoader: a Boolean and a list of messages).
 */
public class ImportResult {

    private final Object result;
    private final Object errors;

    public ImportResult(Object result, Object errors) {
        this.result = result;
        this.errors = errors;
    }

    public Object getResult() {
        return result;
    }

    /**
     * Non-null errors mark a failure; AsyncLoader then ignores the result.
     */
    public Object getErrors() {
        return errors;
    }
}
