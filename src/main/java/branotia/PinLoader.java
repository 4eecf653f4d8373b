package branotia;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader that runs one server request of a screen in the background; the factory does the work for the loader id.
 */
public class PinLoader<T> extends AsyncTaskLoader<T> {

    public interface PinLoaderFactory<T> {
        T create(Context context, int loaderId, Bundle args);
    }

    public final Bundle args;
    public final PinLoaderFactory<T> factory;

    public PinLoader(Context context, int id, Bundle args, PinLoaderFactory<T> factory) {
        super(context);
        this.args = args;
        this.factory = factory;
    }

    @Override
    public T loadInBackground() {
        return factory.create(getContext(), getId(), args);
    }
}
