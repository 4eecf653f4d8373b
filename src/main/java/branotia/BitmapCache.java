package branotia;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.LruCache;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Memory cache of bitmap drawables, sized to a fraction of the maximum heap.<br>
 * Bitmaps leaving the cache are kept in a pool of soft references so they can be reused when decoding.
 */
public final class BitmapCache {

 
  /**
   * Cache limit in KB. For example, 0.25 of a 256 MB maximum heap gives 268435456 * 0.25 / 1024 =
   * 65536.
   */
  public final int maxSizeKb ;
 
  public Set<SoftReference<Bitmap>> bitmapPool;
  public LruCache<String, BitmapDrawable> memoryCache;
   
 
  /**
   * Kept across configuration changes by setRetainInstance, so the cache it holds survives
   * activity re-creation.
   */
  public static class RetainFragment extends Fragment {
      public Object retained;

      @Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setRetainInstance(true);
      }

      public Object getRetained() {
          return retained;
      }

      public void setRetained(Object retained) {
          this.retained = retained;
      }
  }

  public static RetainFragment getRetainFragment(FragmentManager fm) {

      final String RETAIN_FRAG_TAG = "MK_2FA_Retain_Fragment";
      Fragment fragment = fm.findFragmentByTag(RETAIN_FRAG_TAG);
      RetainFragment retainFragment;
      if (fragment == null) {
          retainFragment = new RetainFragment();
          fm.beginTransaction().add(retainFragment, RETAIN_FRAG_TAG).commitAllowingStateLoss();
      }else {
          retainFragment = (RetainFragment)fragment;
      }
      return retainFragment;
  }
 
  /**
   * The fraction is used only when no cache is retained yet. Later calls return the existing cache
   * whatever fraction they pass.
   */
  public static BitmapCache getInstance(FragmentManager fm, float limitInFractional) {
      final RetainFragment mRetainFragment = getRetainFragment(fm);
      BitmapCache cache = (BitmapCache) mRetainFragment.getRetained();

      if (cache == null) {
          cache = new BitmapCache(limitInFractional);
          mRetainFragment.setRetained(cache);
      }
      return cache;
  }
  
  
 
  
  /**
   * Creates a cache whose memory part may use the given fraction of the
   * maximum heap.
   * @param percentage Percentage between 0.01 and 0.8 (inclusive)
   * @throws IllegalArgumentException if percentage is below or above the bounds
   */

  public BitmapCache(final float percentage) {
    
      if (percentage < 0.01f || percentage > 0.8f) {
          throw new IllegalArgumentException(
                  "Memcache - percent must be between 0.01 and 0.8 (inclusive)");
      }
      this.maxSizeKb = Math.round(percentage * Runtime.getRuntime().maxMemory() / 1024);
    
      initCaches();
  }
 
  
    /**
     * Uses the candidate's own config. For example, a 400x300 source at inSampleSize 2 decodes to
     * 200x150, and with ARGB_8888 that needs 120000 bytes of allocation.
     */
    public static boolean canReuseBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
        // Reusable if the decoded bitmap fits in the candidate's allocation
        int width = targetOptions.outWidth / targetOptions.inSampleSize;
        int height = targetOptions.outHeight / targetOptions.inSampleSize;
        int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
        return byteCount <= candidate.getAllocationByteCount();
    }
    /**
     *  Return the byte usage per pixel of a bitmap based on its configuration.
     * @param config The bitmap configuration.
     * @return The byte usage per pixel.
     */
    public static int getBytesPerPixel(Config config) {
        if (config == Config.ARGB_8888) {
            return 4;
        } else if (config == Config.RGB_565) {
            return 2;
        } else if (config == Config.ARGB_4444) {
            return 2;
        } else if (config == Config.ALPHA_8) {
            return 1;
        }
        // A null or unlisted config counts as 1 byte per pixel.
        return 1;
    }
  
	public static int getBitmapBytes(BitmapDrawable currentDrawable) {
		int bytes;
		
		final Bitmap currentBitmap = currentDrawable.getBitmap();
		// A drawable without a bitmap counts as 0 bytes.
		if (currentBitmap == null) {
			bytes = 0;
		} else {
			bytes = currentBitmap.getAllocationByteCount();
		}
		return bytes;
	}
  
  
  /**
   *  Returns a bitmap from the bitmap pool to use for decoding.
   * @param options BitmapFactory.Options with out* options populated
   * @return Bitmap that can be used for inBitmap
   */
  public Bitmap getReusableBitmap(BitmapFactory.Options options) {
      Bitmap bitmap = null;
      // The emptiness check is only a shortcut. The loop below runs under the set's own lock,
      // which a synchronized set needs for iteration.
      if ( bitmapPool != null && !bitmapPool.isEmpty() ) {
          synchronized (bitmapPool) {
              final Iterator<SoftReference<Bitmap>> iterator = bitmapPool.iterator();
              Bitmap item;

              while (iterator.hasNext()) {
                  item = iterator.next().get();

                  // Immutable bitmaps cannot be decoded into, so they are dropped along with
                  // cleared references.
                  if (null != item && item.isMutable() ) {
                      // Check to see it the item can be used for inBitmap
                      if (canReuseBitmap(item, options) ) {
                          bitmap = item;
                          // Remove from reusable set so it can't be used again
                          iterator.remove();
                          break;
                      }
                  } else {
                      // Remove from the set if the reference has been cleared.
                      iterator.remove();
                  }
              }
          }
      }
      return bitmap;
  }
  
  
  public BitmapDrawable getFromCache(String key) {
   return  (memoryCache != null ) ? memoryCache.get(key) : null;
  }

  public void clearCache() {
   if ( memoryCache != null ) {
    // Every evicted entry passes through entryRemoved and lands in the pool.
    memoryCache.evictAll();
   }
  }
  
  public void addToCache(String key, BitmapDrawable value) {
   // A null key or value is ignored without error.
   if ( key != null && value != null  && memoryCache != null ) {
    memoryCache.put(key, value);
   }
  }
  
  public final void initCaches() { 
   //create reusable sets for storing soft references to bitmaps
   bitmapPool = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
   
   memoryCache = new LruCache<String, BitmapDrawable>(maxSizeKb) {

    /**
     * Measure item size in kilobytes rather than units which is more practical for a bitmap
     * cache
     */
    @Override
    public int sizeOf(final String key, final BitmapDrawable value) {
     final int bitmapSize = getBitmapBytes(value) / 1024;
     // At least 1 KB per entry, so a bitmap of, say, 800 bytes still counts against the limit.
     return bitmapSize == 0 ? 1 : bitmapSize;
    }
    
     /**
      * Bitmaps that leave the cache are added to the pool for later reuse.
      */
    @Override
    public void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
      // Also runs for replaced and explicitly removed entries. A drawable with no bitmap adds a
      // reference that reads null and is pruned during the next reuse lookup.
      bitmapPool.add(new SoftReference<Bitmap>(oldValue.getBitmap()));
    }
   };
  }
  
  
  
 }
