/*
 * Loads images from app storage into image views or result callbacks, decoding them off the main
 * thread with downsampling and a shared memory cache. Calls become messages to a background
 * HandlerThread, whose callback resolves file paths, checks the cache and hands misses to
 * ImageTask callables on a fixed thread pool. Each task decodes, caches the drawable and posts the
 * request to the main-thread handler, where deliverImage applies it. init builds the pool, thread
 * and handlers; shutdown tears them down and clears initialized, so attach and load can rebuild
 * them later.
 */
package branotia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {
    public static final String LOG_TAG = ImageLoader.class.getSimpleName() + "-Drabedor";
    public static final int PROCESSOR_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Clamps processors minus one to the range 2 to 4; for example 8 cores give min(7, 4) = 4, and
     * 2 cores give min(1, 4) = 1, raised to 2.
     */
    public static final int THREAD_COUNT = Math.max(2, Math.min(PROCESSOR_COUNT - 1, 4));

    public final BitmapCache memoryCache;
    public ExecutorService executor;

    public final EncryptedPrefs prefs;

    public final String staticDir;
    public final String dynamicDir;

    public Context ctx;

    public Handler mainHandler;
    public Handler workerHandler;
    public HandlerThread thread;

    /**
     * Guards init so that repeated calls do not create more pools or threads; shutdown clears it
     * in its finally block, so the next init rebuilds everything.
     */
    public boolean initialized;

    public ImageLoader(Activity ctx, EncryptedPrefs prefs, BitmapCache memoryCache) {
        this.ctx = ctx;
        this.prefs = prefs;
        this.memoryCache = memoryCache;
        staticDir = this.ctx.getFilesDir().getAbsolutePath() + File.separator + "branotia_static_images";
        dynamicDir = this.ctx.getFilesDir().getAbsolutePath() + File.separator + "branotia_dynamic_images";

        // Runs init right away, so the loader accepts work as soon as it is constructed.
        init();
    }

    public synchronized void attach(Activity ctx) {
        this.ctx = ctx;
        // When the loader is already initialized, init does nothing and the existing main handler
        // stays in place.
        init();

        if (workerHandler != null) {
            // cancel a pending shutdown
            workerHandler.removeMessages(3);
        }
    }

    public synchronized void scheduleShutdown() {
        if(workerHandler != null) {
            // After 60000 ms the worker callback handles message 3 by calling shutdown on the
            // worker thread itself.
            workerHandler.sendMessageDelayed(workerHandler.obtainMessage(3), 60000);
        }
    }

    public synchronized void shutdown() {
        try {

            if (mainHandler != null) {
                // Pending messages and posts are dropped before the executor stops, but tasks
                // already running still hold their own handler reference and can still post
                // results.
                mainHandler.removeCallbacksAndMessages(null);
                mainHandler = null;
            }

            if (workerHandler != null) {
                workerHandler.removeCallbacksAndMessages(null);
                workerHandler = null;
            }

            if(executor != null) {
                // executor.shutdown lets tasks already submitted finish but rejects new ones;
                // submit checks for null, so it stops submitting once the field is cleared.
                executor.shutdown();
                executor = null;
            }

            if (thread != null) {
                try {
                    thread.quitSafely();
                } catch (Exception e1) {
                    DrabedorHelper.logException(LOG_TAG, e1);
                }

                thread = null;
            }
        } catch (Exception e) {
            DrabedorHelper.logException(LOG_TAG, e);
        } finally {
            initialized = false;
        }
    }

    public synchronized void preload(ArrayList<String> imageList) {
        // Unlike load, this does not call init, so preloading after a shutdown is ignored until
        // something else reinitializes the loader.
        if (workerHandler == null)
            return;

        if ((imageList != null) && (imageList.size() > 0)) {
            ArrayList<ImageRequest<? extends View>> list = new ArrayList<>();
            for (String fname : imageList) {
                list.add(new ImageRequest<View>(fname, fname, 0, 0, 0));
            }

            // Requests built here are later submitted with a null handler, so their decoded images
            // only fill the cache and are never delivered.
            workerHandler.sendMessage(workerHandler.obtainMessage(1, list));
        }
    }

    public synchronized void load(ImageRequest<? extends View> r) {
        // Calling init first lets a load after shutdown restart the pool and threads.
        init();

        if (workerHandler == null)
            return;

        if (r != null) {
            workerHandler.sendMessage(workerHandler.obtainMessage(2, r));
        }
    }

    public final void resolvePath(ImageRequest<? extends View> r) {
        if (r == null) {
            return;
        }
        // Runs only when no path is set, so a request is resolved once. A type 1 name such as
        // "abc" becomes "mk_abc.png" under the dynamic directory. Any other type leaves the path
        // blank, and the task then delivers a null drawable.
        if (DrabedorHelper.isBlank(r.getPath())) {
            // image type 0: static image, 1: dynamic image
            if (r.getImageType() == 0) {
                r.setPath(staticDir + File.separator + r.getFileName());
            } else if (r.getImageType() == 1) {
                r.setFileName("mk_" + r.getFileName() + ".png");
                r.setPath(dynamicDir + File.separator + r.getFileName());
            }
        }
    }

    /**
     * Example with a 4000x3000 image and 512x512 requested: the first loop stops at 4 because
     * 2000/4 = 500 is not above 512; totalPixels = 12,000,000/4 = 3,000,000 against a cap of
     * 524,288, so halving gives 8, 16 and then 32 at 375,000.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfWidth / inSampleSize) > reqWidth && (halfHeight / inSampleSize) > reqHeight) {
                inSampleSize *= 2;
            }

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into the memory of the device.
            long totalPixels = width * height / inSampleSize;

            // Anything more than 2x the requested pixels we'll sample down further
            final long totalReqPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 2;
            }
        }

        return inSampleSize;
    }

    public static void setReusableBitmap(BitmapFactory.Options options, BitmapCache memoryCache) {
        // inMutable lets the decoded bitmap serve later as an inBitmap for another decode.
        options.inMutable = true;

        if (memoryCache != null) {
            // Called after inSampleSize and the bounds are set, so the cache can match a reusable
            // bitmap against the final decode size.
            Bitmap inBitmap = memoryCache.getReusableBitmap(options);

            if (inBitmap != null) {
                options.inBitmap = inBitmap;
            }
        }
    }

    public static Bitmap decodeSampledBitmap(String fileName, int reqWidth, int reqHeight, BitmapCache memoryCache) {

        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeFile(fileName, options);

        //value of 0 mean image size does not matter
        if(reqWidth == 0) {
            reqWidth = 512;
        }

        if (reqHeight == 0) {
            reqHeight = 512;
        }

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        setReusableBitmap(options, memoryCache);

        options.inJustDecodeBounds = false;
        // BitmapFactory returns null if the file cannot be decoded; callers skip caching in that
        // case.
        return BitmapFactory.decodeFile(fileName, options);
    }

    public static Bitmap decodeBitmap(String fileName, int reqWidth, int reqHeight, BitmapCache memoryCache) {
        return decodeSampledBitmap(fileName, reqWidth, reqHeight, memoryCache);
    }

    /**
     * call always returns null; the result travels in the request and is posted through the
     * handler. The context is held weakly so that a queued task does not keep an Activity alive.
     */
    public static class ImageTask<T, V extends View> implements Callable<T> {
        public final WeakReference<Context> contextRef;
        public ImageRequest<V> request;
        public final Handler handler;
        public final BitmapCache memoryCache;

        public final EncryptedPrefs prefs;

        public ImageTask(Context ctx, EncryptedPrefs prefs, ImageRequest<V> r, BitmapCache memoryCache, Handler h) {
            contextRef = new WeakReference<>(ctx);
            this.prefs = prefs;
            this.request = r;
            this.handler = h;
            this.memoryCache = memoryCache;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T call() {

            if (request == null) {
                return null;
            }

            try {
                // A cache hit skips file access and decoding entirely.
                BitmapDrawable drawable = memoryCache.getFromCache(request.getCacheKey());

                if (drawable == null) {
                    String imageDir = request.getPath();
                    if (DrabedorHelper.isNotEmpty(imageDir)) {
                        File f = new File(imageDir);
                        if (f.exists()) {
                            Bitmap bitmap = decodeBitmap(f.getAbsolutePath(), request.getWidth(), request.getHeight(), memoryCache);
                            // If the context has been collected, the decoded bitmap is neither
                            // wrapped nor cached, and the request is delivered without a drawable.
                            if ((bitmap != null) && (contextRef.get() != null)) {
                                drawable = new BitmapDrawable(contextRef.get().getResources(), bitmap);
                                memoryCache.addToCache(request.getCacheKey(), drawable);
                            }
                        } else {
                                //missing files are not flagged while the image sync is in progress
                                if(prefs != null) {
                                    // The sync state defaults to "synced", so a flag is only
                                    // written outside an "in_progress" sync. Each image type sets
                                    // its own flag once, and a flag already set is not written
                                    // again.
                                    String imgSyncState = prefs.getString("branotia_img_sync_state", "synced");
                                    if (!"in_progress".equalsIgnoreCase(imgSyncState)) {
                                        if (!prefs.getBoolean("branotia_img_static_missing_file_state", false)
                                                && (request.getImageType() == 0)) {
                                            prefs.putBoolean2("branotia_img_static_missing_file_state", true);
                                        } else if (!prefs.getBoolean("branotia_img_dyn_missing_file_state", false)
                                                && (request.getImageType() == 1)) {
                                            prefs.putBoolean2("branotia_img_dyn_missing_file_state", true);
                                        }
                                    }
                                }
                        }
                    }
                }

                // A request with neither a view nor a callback is nulled, so the finally block
                // skips delivery; this is how preload tasks end.
                if ((request.getViewRef() != null) || (request.getCallback() != null)) {
                    request.setDrawable(drawable);
                    request.setLoaded((drawable != null));
                } else {
                    request = null;
                }

            } catch (Exception e) {
                DrabedorHelper.logException(LOG_TAG, e);
            } finally {
                // Delivery also happens after an exception, carrying whatever drawable and loaded
                // state the request had at that point.
                if(request != null) {
                    deliverImage(handler, request);
                }
            }

            return null;

        }
    }

    public static void deliverImage(Handler handler, ImageRequest<? extends View> r) {
        if((handler != null) && (r != null)) {
            // The runnable runs on the handler's looper thread, which is the main thread for
            // mainHandler, so the view is touched there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A callback takes priority over a view; it receives the drawable even
                        // when it is null.
                        if (r.getCallback() != null) {
                           r.getCallback().onResult(r.getRequestCode(), r.getDrawable());
                        } else if (r.getViewRef() != null) {
                            View view = r.getViewRef().get();
                            // A default resource id of -1 means none, so a view gets nothing when
                            // there is neither a drawable nor a default.
                            if ((view != null) && (r.getDrawable() != null || r.getDefaultResId() != -1) && (view instanceof ImageView)) {
                                ImageView imageView = (ImageView) view;
                                // Clears the current image even when the new drawable goes to the
                                // background, so no stale foreground image stays visible.
                                imageView.setImageDrawable(null);

                                if (r.getDrawable() != null) {
                                    if(r.isBackground()) {
                                        //set background
                                        imageView.setBackground(r.getDrawable());
                                    } else {
                                        imageView.setImageDrawable(r.getDrawable());
                                    }
                                } else if (r.getDefaultResId() != -1) {
                                    if(r.isBackground()) {
                                        //set background
                                        imageView.setBackgroundResource(r.getDefaultResId());
                                    } else {
                                        imageView.setImageResource(r.getDefaultResId());
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        DrabedorHelper.logException(LOG_TAG, e);
                    }
                }
            });
        }
    }

    public final synchronized void init() {
        if(!initialized) {
            executor = Executors.newFixedThreadPool(THREAD_COUNT);
            thread = new HandlerThread("DRABEDOR_2FA_IMAGE_HANDLER_THREAD", Process.THREAD_PRIORITY_BACKGROUND);
            // The thread must be started before getLooper, or the worker handler would have no
            // looper to attach to.
            thread.start();
            workerHandler = new Handler(thread.getLooper(), messageCallback);
            // The main handler takes the current context's main looper; deliverImage posts results
            // through it.
            mainHandler = new Handler(ctx.getMainLooper());
            initialized = true;
        }
    }

    // the worker thread submits under the loader's lock: a shutdown from another thread can't drop the executor in between
    public final synchronized void submit(ImageTask task) {
        // After shutdown the executor is null, so the task is dropped silently.
        if (executor != null) {
            executor.submit(task);
        }
    }

    public final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Runs on the worker HandlerThread; every case returns false once handled.
            switch (message.what) {
                case 1: { // preload images
                    ArrayList<ImageRequest<? extends View>> list = (ArrayList<ImageRequest<? extends View>>) message.obj;
                    for (ImageRequest<? extends View> r : list) {
                        if (r == null) continue;
                        resolvePath(r);

                        // Keys already cached are skipped, so repeated preloads do not decode
                        // again.
                        if (memoryCache.getFromCache(r.getCacheKey()) == null) {
                            submit(new ImageTask(ctx, prefs, r, memoryCache, null));
                        }
                    }
                    break;
                }

                case 3: { // shutdown
                    // Shutdown runs on this worker thread; quitSafely lets its looper stop after
                    // this message returns.
                    shutdown();
                    break;
                }

                case 2: { // load image
                    ImageRequest<? extends View> r = (ImageRequest<? extends View>) message.obj;
                    if (r == null) {
                        return false;
                    }

                    // A request that already carries a drawable is delivered directly, with no
                    // path resolution or cache lookup.
                    if (r.getDrawable() == null) {
                        resolvePath(r);

                        BitmapDrawable drawable = memoryCache.getFromCache(r.getCacheKey());
                        if (drawable != null) {
                            r.setDrawable(drawable);
                            r.setLoaded(true);
                            deliverImage(mainHandler, r);
                        } else {
                            submit(new ImageTask(ctx, prefs, r, memoryCache, mainHandler));
                        }
                    } else {
                        deliverImage(mainHandler, r);
                    }
                    break;
                }
            }
            return false;
        }
    };
}
