package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.ImageView;

import com.drabedor.android.twofa.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import javax.imageio.ImageIO;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 2FA-9 (image packs and images) and 2FA-10 (metrics), from the SDK entry. */
@RunWith(RobolectricTestRunner.class)
public class ImagesMetricsTest {

    private TwoFaFixture fx;
    private final AtomicInteger syncs = new AtomicInteger();
    private final ImageSyncManager.Callback counter = (event, data) -> syncs.incrementAndGet();

    @After
    public void tearDown() {
        ImageSyncManager.getInstance().unregister(counter);
        if (fx != null) fx.close();
    }

    private long packDownloads() {
        return fx.backend.received.stream().filter(r -> r.path.startsWith("/images/")).count();
    }

    /** Starts the SDK (an init) and waits for the image sync it starts. */
    private void initAndSync() {
        int before = syncs.get();
        fx.startSdk();
        TwoFaFixture.waitUntil(() -> syncs.get() > before);
    }

    private void startSynced() throws Exception {
        fx = TwoFaFixture.create();
        ImageSyncManager.getInstance().register(counter);
        initAndSync();
    }

    @Test
    public void packsAreDownloadedUnzippedAndVersioned() throws Exception {
        startSynced();
        EncryptedPrefs prefs = EncryptedPrefs.getInstance(fx.host);
        File files = fx.host.getFilesDir();
        assertTrue(new File(files, "branotia_static_images/mk_lock.png").isFile());
        assertTrue(new File(files, "branotia_dynamic_images/mk_progress.png").isFile());
        assertEquals("1", prefs.getString("branotia_img_static_version_number", ""));
        assertEquals("1", prefs.getString("branotia_img_dyn_version_number", ""));
        assertEquals(2, packDownloads());

        initAndSync();
        assertEquals(2, packDownloads());

        fx.backend.ops.dynVersion = 10;
        initAndSync();
        assertEquals(11, packDownloads());
        assertEquals("10", prefs.getString("branotia_img_dyn_version_number", ""));
        // the newest pack is applied last (versions in number order): the blue of its images
        assertEquals(10, ImageIO.read(new File(files, "branotia_dynamic_images/mk_progress.png")).getRGB(0, 0) & 0xFF);
    }

    @Test
    public void screenImagesComeFromThePacks() throws Exception {
        startSynced();
        fx.pay(fx.details());
        ImageView lock = fx.sdk.get().findViewById(R.id.imgLock);
        ImageView bank = fx.sdk.get().findViewById(R.id.imgBank);
        TwoFaFixture.waitUntil(() -> lock.getDrawable() != null && bank.getDrawable() != null);
    }

    @Test
    public void largeImagesAreSampledDownNoMoreThanNeeded() {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.outWidth = 2048;
        bounds.outHeight = 2048;
        assertEquals(8, ImageLoader.calculateInSampleSize(bounds, 512, 512));
    }

    @Test
    public void metricsReachTheServerWithTheirEvents() throws Exception {
        startSynced();
        fx.pay(fx.details());
        fx.sdk.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        TwoFaFixture.pressOk();
        TwoFaFixture.waitUntil(() -> fx.backend.ops.metrics.contains("general-metrics CC_PHONE_COMPARISON_OPERATION PHONE_COMPARISON_SUCCESS")
                && fx.backend.ops.metrics.contains("drabedor-2fa-metrics OTP_SCREEN SCREEN_BACK_PRESS_EVENT"));
    }
}
