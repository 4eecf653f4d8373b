package branotia;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A request for an image file of the image packs, answered by {@link ImageLoader} to the target view or the callback.
 */
public class ImageRequest<V extends View> {

    public interface Callback {
        Object onResult(int requestCode, Object image);
    }

    public final String viewId;
    public String fileName;
    public String path;
    public final String cacheKey;
    public final int width;
    public final int height;
    public final int defaultResId;
    // image type 0: static image, 1: dynamic image
    public final int imageType;
    public final boolean background;
    public Callback callback;
    public final int requestCode;
    public WeakReference<V> viewRef;
    public BitmapDrawable drawable;
    public boolean loaded;

    public ImageRequest(String viewId, String fileName, int width, int height, int defaultResId, int imageType,
                        boolean background, Callback callback, int requestCode) {
        this.viewId = viewId;
        this.fileName = fileName;
        this.cacheKey = imageType + "/" + fileName;
        this.width = width;
        this.height = height;
        this.defaultResId = defaultResId;
        this.imageType = imageType;
        this.background = background;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    public ImageRequest(String viewId, String fileName, int width, int height, int defaultResId) {
        this(viewId, fileName, width, height, defaultResId, 0, false, null, -1);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDefaultResId() {
        return defaultResId;
    }

    public int getImageType() {
        return imageType;
    }

    public boolean isBackground() {
        return background;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public WeakReference<V> getViewRef() {
        return viewRef;
    }

    public void setTarget(V view) {
        viewRef = view != null ? new WeakReference<>(view) : null;
    }

    public BitmapDrawable getDrawable() {
        return drawable;
    }

    public void setDrawable(BitmapDrawable drawable) {
        this.drawable = drawable;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    // a request is processed once its image has been loaded
    public boolean isProcessed() {
        return loaded;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ImageRequest && viewId != null && viewId.equals(((ImageRequest<?>) o).viewId);
    }

    @Override
    public int hashCode() {
        return viewId != null ? viewId.hashCode() : 0;
    }
}
