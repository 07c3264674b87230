package ru.bellevio.android.iptv.common.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader that runs without a LoaderManager: starting it loads in the background, and the
 * ImportResult that comes back is handed to deliverError when it holds errors, else its result
 * to deliverLoaded, on the main thread.
 */
public abstract class AsyncLoader extends AsyncTaskLoader<Object> {

    public AsyncLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Nothing is cached, so every start runs a new load.
        forceLoad();
    }

    @Override
    public void deliverResult(Object data) {
        super.deliverResult(data);
        ImportResult result = (ImportResult) data;
        // A null result reaches neither callback.
        if (result == null)
            return;
        // Errors win: a result that carries errors never reaches deliverLoaded, even if it also
        // has a value.
        if (result.getErrors() != null)
            deliverError(result.getErrors());
        else
            deliverLoaded(result.getResult());
    }

    public abstract void deliverLoaded(Object result);

    public abstract void deliverError(Object error);
}
