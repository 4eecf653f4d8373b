/*
 * Downloads a static image archive and a series of dynamic image archives into the app's files
 * directory, and keeps their versions and state in encrypted preferences. syncImages starts a
 * background thread that claims an in-progress flag in the preferences and compares the versions
 * in the init parameters with the stored ones and the local folders. For each image set it calls
 * downloadAndExtractArchive, which downloads a zip, unzips it through unzipArchive and copyStream,
 * then removes the files named in the archive's delete list. After that work the flag is reset and
 * registered Callbacks receive event type 1. One shared instance is reached through getInstance.
 */
package branotia;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helper class for synchronization of images from remote URLs.
 */
public final class ImageSyncManager {
    /**
     * Tag passed to DrabedorHelper logging, built from the simple class name plus a fixed suffix.
     */
    public static final String LOG_TAG = ImageSyncManager.class.getSimpleName()+"-Drabedor";
    /**
     * The zip names below are the download targets; each zip is deleted again after extraction, so
     * only the image folders persist.
     */
    private static final String STATIC_IMG_ZIP_FILE_NAME = "static_images.zip";
    private static final String DYN_IMG_ZIP_FILE_NAME = "dynamic_images.zip";
    private static final String STATIC_IMG_DIR = "branotia_static_images";
    private static final String DYN_IMG_DIR = "branotia_dynamic_images";

    /**
     * Monitor that guards every read and write of listeners in register, unregister and the
     * snapshot in notifyListeners.
     */
    public final Object lock = new Object();
    /**
     * Created lazily by the first register call, so it stays null until then and notifyListeners
     * returns at once.
     */
    public Set<Callback> listeners;

    public interface Callback {
        /**
         * Receives 1 with null data when a sync run ends; the returned value is ignored by
         * notifyListeners.
         */
        Object onResult(int eventType, Object data);
    }


    /**
     * The method only builds paths and starts a thread, so it returns at once; the same monitor is
     * taken again inside the thread for the state check.
     */
    synchronized public void syncImages(final Activity ctx, final EncryptedPrefs prefs, final Map<String, Object> initParams) {

        String staticImgZipFilePath = ctx.getFilesDir().getAbsolutePath() + File.separator + STATIC_IMG_ZIP_FILE_NAME;
        String staticImgDirPath = ctx.getFilesDir().getAbsolutePath() + File.separator + STATIC_IMG_DIR;
        String dynImgZipFilePath = ctx.getFilesDir().getAbsolutePath() + File.separator + DYN_IMG_ZIP_FILE_NAME;
        String dynImgDirPath = ctx.getFilesDir().getAbsolutePath() + File.separator + DYN_IMG_DIR;

        Thread t = new Thread() {
            @Override
            public void run() {

                // Returning here skips the finally block below, so no state change and no
                // notification happen.
                if (prefs == null || initParams == null) return;
                // BEGIN: Check if the previous sync is already in progress
                synchronized (ImageSyncManager.this) {
                    // A missing key reads as "synced", so the first run on a device always
                    // proceeds.
                    String currentState = prefs.getString("branotia_img_sync_state", "synced");

                    // If the status is in progress but started more than 3 minutes ago, we assume the previous attempt is terminated abnormally.
                    // So we can proceed with the new request.
                    if ("in_progress".equals(currentState)) {
                        long startTime = prefs.getLong("branotia_img_start_time", 0);
                        // Elapsed time in milliseconds; with no stored start time the value is the
                        // full epoch time, which counts as stale.
                        long elapsedTime = new Date().getTime() - startTime;
                        long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedTime);
                        // toMinutes truncates, so a run started 3 min 59 s ago gives 3 and still
                        // blocks; only after four full minutes is the old state dropped.
                        if (elapsedMinutes > 3) currentState = "";
                    }

                    // If the previous sync request is still in progress, we don't proceed
                    if ("in_progress".equals(currentState)) return;

                    // Finally update the status/time from our side (with the check, so a second sync sees it)
                    prefs.putString2("branotia_img_sync_state", "in_progress");
                    // Both writes happen while holding the monitor, so a second thread entering
                    // the block afterwards already sees in_progress and returns.
                    prefs.putLong2("branotia_img_start_time", new Date().getTime());
                }
                // END: Check if the previous sync is already in progress
                try {

                    // BEGIN: First we get the list of images to be updated from init response
                    String staticImgVersion = (String) initParams.get("mk_static_l_version");
                    // A missing key gives null and a value of another type throws
                    // ClassCastException; both paths end in the catch and finally below.
                    String dynImgNewVersion = (String) initParams.get("mk_dyn_l_version");
                    String staticImgUrl = (String) initParams.get("mk_img_static_url");
                    // Keys are used as per-archive version labels and values as download URLs.
                    HashMap<String, String> dynImgUrls = (HashMap<String, String>) initParams.get("mk_img_dyn_url_list");
                    // END: First we get the list of images to be updated from init response

                    // BEGIN: Now we do the actual updates
                    String staticImgCurrentVersion = prefs.getString("branotia_img_static_version_number", "");
                    // Perform the sync if either latest version number is different from current version or
                    // required file(s) are missing locally.
                    File staticImgDir = new File(staticImgDirPath);
                    // If a plain file sits at this path, mkdir fails and the flag becomes false,
                    // so the static sync is skipped.
                    boolean isStaticImgDirAvailable = staticImgDir.exists();
                    if (!isStaticImgDirAvailable || !staticImgDir.isDirectory()) isStaticImgDirAvailable = staticImgDir.mkdir();
                    // This flag is only cleared in this class, after a complete extraction.
                    boolean staticImgMissingFile = prefs.getBoolean("branotia_img_static_missing_file_state", false);
                    // list() returns null when the path is not a readable directory, which forces
                    // a download attempt.
                    boolean staticImgCheckRequired = staticImgMissingFile || staticImgDir.list() == null;
                    if (!staticImgCheckRequired) {
                        // An empty folder, for example on first launch, also forces a download
                        // even when the stored version matches.
                        if (staticImgDir.list() != null && staticImgDir.list().length == 0)
                            staticImgCheckRequired = true;
                        // Runs only for a non-empty folder; any required name not present as a
                        // regular file forces a download.
                        if (!staticImgCheckRequired) staticImgCheckRequired = !isImageDirComplete(staticImgDirPath);
                    }
                    // The download runs only when version and URL are both present and the folder
                    // exists, and then either a check is required or the version differs, compared
                    // case-insensitively.
                    if (DrabedorHelper.isNotEmpty(staticImgVersion) && DrabedorHelper.isNotEmpty(staticImgUrl) && isStaticImgDirAvailable
                            && (staticImgCheckRequired || !staticImgVersion.equalsIgnoreCase(staticImgCurrentVersion))) {
                        // A failed download or unzip leaves the stored version unchanged, so the
                        // next launch retries.
                        if (downloadAndExtractArchive(staticImgUrl, staticImgZipFilePath, staticImgDirPath)) {
                            // The version is recorded only if every required file is now present;
                            // otherwise the next run downloads again.
                            if (isImageDirComplete(staticImgDirPath)) {
                                // The images are successfully extracted to local dir at this point
                                // Now we just update our prefs for the latest list of versions
                                prefs.putBoolean2("branotia_img_static_missing_file_state", false);
                                prefs.putString2("branotia_img_static_version_number", staticImgVersion);
                            }
                        }
                    }

                    // Dynamic images follow the same pattern as the static ones but without the
                    // required-file completeness check.
                    String dynImgCurrentVersion = prefs.getString("branotia_img_dyn_version_number", "");
                    File dynImgDir = new File(dynImgDirPath);
                    boolean isDynImgDirAvailable = dynImgDir.exists();
                    // Same as for the static folder: a plain file at this path makes mkdir fail
                    // and skips the dynamic sync.
                    if (!isDynImgDirAvailable || !dynImgDir.isDirectory()) isDynImgDirAvailable = dynImgDir.mkdir();
                    boolean dynImgMissingFile = prefs.getBoolean("branotia_img_dyn_missing_file_state", false);
                    // As for the static folder, an unreadable path forces a download attempt.
                    boolean dynImgCheckRequired = dynImgMissingFile || dynImgDir.list() == null;
                    if (!dynImgCheckRequired) {
                        // Only an empty dir is treated as missing files for dynamic images
                        if (dynImgDir.list() != null && dynImgDir.list().length == 0)
                            dynImgCheckRequired = true;
                    }
                    // Needs a version, a non-empty URL map and an existing folder, plus either a
                    // required check or a version change.
                    if (DrabedorHelper.isNotEmpty(dynImgNewVersion) && dynImgUrls != null && dynImgUrls.size() > 0
                            && isDynImgDirAvailable && (dynImgCheckRequired || !dynImgNewVersion.equalsIgnoreCase(dynImgCurrentVersion))) {
                        // Stays false if the map holds no keys, so the final prefs update then
                        // does not run.
                        boolean isSuccess = false;
                        List<String> keys = new ArrayList<String>(dynImgUrls.keySet());
                        // Keys are applied in numeric-like order: shorter keys come first, equal
                        // lengths compare as strings, so "9", "10", "11" is the order rather than
                        // "10", "11", "9".
                        Collections.sort(keys, new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                // Length difference cannot overflow since both lengths are
                                // non-negative ints.
                                return o1.length() != o2.length() ? o1.length() - o2.length() : o1.compareTo(o2);
                            }
                        });
                        // Each archive is extracted into the same folder in turn, so later
                        // archives overwrite files of earlier ones with the same name.
                        for (String key : keys) {
                            String dynImgUrl = dynImgUrls.get(key);
                            // Every archive reuses the same zip path; downloadAndExtractArchive
                            // deletes it after each extraction.
                            isSuccess = downloadAndExtractArchive(dynImgUrl, dynImgZipFilePath, dynImgDirPath);
                            // Stopping here leaves the stored version at the last key that
                            // succeeded, so progress is kept across runs.
                            if (!isSuccess) break;
                            // Update the file version as we extract file
                            prefs.putString2("branotia_img_dyn_version_number", key);
                        }
                        // Only reached true when every archive succeeded, since the loop breaks on
                        // the first failure.
                        if (isSuccess) {
                            // The images are successfully extracted to local dir at this point
                            // Now we just update our prefs for the latest list of versions
                            prefs.putBoolean2("branotia_img_dyn_missing_file_state", false);
                            // Update the overall latest version as well to reduce the checks on next launch
                            prefs.putString2("branotia_img_dyn_version_number", dynImgNewVersion);
                        }
                    }

                } catch (Exception e) {
                    // Any failure above, including a bad cast of the init parameters, ends here
                    // and still runs the finally block.
                    DrabedorHelper.logException(LOG_TAG, e);
                } finally {
                    // Finish the request by updating the status
                    prefs.putString2("branotia_img_sync_state", "synced");
                    // Listeners are told of the end of every run that passed the in-progress
                    // check, whether it succeeded or failed.
                    notifyListeners();
                }
            }
        };

        // The work runs on a plain new thread, so callbacks are invoked on that thread, not on the
        // UI thread.
        t.start();
    }

    /**
     * A null listener is ignored; a duplicate is stored once because the set uses equals and
     * hashCode.
     */
    public void register(Callback listener) {
        if (listener == null) return;
        synchronized (lock) {
            if (listeners == null) listeners = new HashSet<Callback>();
            listeners.add(listener);
        }
    }

    /**
     * Does nothing when no listener was ever registered.
     */
    public void unregister(Callback listener) {
        if (listener == null) return;
        synchronized (lock) {
            if (listeners != null) listeners.remove(listener);
        }
    }

    /**
     * The null check is read outside the lock; the set is then copied under the lock so callbacks
     * can register or unregister during the loop.
     */
    public void notifyListeners() {
        if (listeners == null) return;
        Set<Callback> eventListeners;
        synchronized (lock) {
            eventListeners = new HashSet<Callback>(listeners);
        }
        for (Callback listener : eventListeners) {
            // Event type 1: image sync state changed
            listener.onResult(1, null);
        }
    }

    /** BEGIN: Singleton pattern **/
    public ImageSyncManager() {
        // Prevent the creation of another instance through Java API
        if (getInstance() != null)
            throw new RuntimeException("Use getInstance() method to get the single instance of this class");
    }

    /**
     * INSTANCE is created when the holder class is first initialized, on the first getInstance
     * call. During that initialization the constructor's own getInstance call sees INSTANCE still
     * null, so only this first construction passes the check.
     */
    public static class InstanceHolder {
        public static final ImageSyncManager INSTANCE = new ImageSyncManager();

        public static ImageSyncManager get() {
            return INSTANCE;
        }
    }

    public static ImageSyncManager getInstance() {
        return InstanceHolder.get();
    }
    /** END: Singleton pattern **/

    /** BEGIN: Util methods **/

    // Filter matching an exact file name or else a file name suffix
    public static class NameFilter implements FilenameFilter {
        /**
         * When set, this exact name is matched case-insensitively and the suffix is ignored.
         */
        public final String fileName;
        public final String lowerSuffix;

        public NameFilter(String fileName, String suffix) {
            this.fileName = fileName;
            // Lowercased once here so accept only lowercases the candidate name.
            lowerSuffix = suffix != null ? suffix.toLowerCase() : null;
        }

        @Override
        public boolean accept(File dir, String name) {
            if (this.fileName != null) {
                return this.fileName.equalsIgnoreCase(name);
            } else {
                // With neither a name nor a suffix, every file is rejected.
                if (this.lowerSuffix != null) return name.toLowerCase().endsWith(this.lowerSuffix);
                return false;
            }
        }
    }

    // Method used by unzip
    public static int copyStream(InputStream is, OutputStream os) throws IOException {
        // Result code: 1 after the whole input was copied, -1 if either stream is null or a read
        // or write failed.
        int response = -1;
        if (is != null && os != null) {
            try {
                BufferedInputStream bis = new BufferedInputStream(is);
                BufferedOutputStream bos = new BufferedOutputStream(os);
                try {
                    int readVal = -1;
                    // Copies one byte per call; the buffered wrappers keep this from hitting the
                    // underlying streams byte by byte.
                    while ((readVal = bis.read()) != -1) {
                        bos.write(readVal);
                    }
                    response = 1;
                } finally {
                    // Closing the buffered output flushes it; without this the last buffered bytes
                    // would not reach the file.
                    bos.close();
                    bis.close();
                }
            } catch (IOException ioe) {
                DrabedorHelper.logException(LOG_TAG, ioe);
            } finally {
                // The raw streams are closed too; an exception from these closes is not caught and
                // reaches the caller.
                is.close();
                os.close();
            }
        }
        return response;
    }

    // Method used for unzipping
    public static boolean unzipArchive(String zipfile, String location) {
        // True only when the target folder and zip exist and at least one file entry was copied
        // without error.
        boolean result = false;
        ZipFile zf = null;
        try {
            File targetDir = new File(location);
            if (targetDir.exists()) {
                File archive = new File(zipfile);
                if (archive.exists()) {
                    // Stays -1 if the zip has no entries or only directory entries, which makes
                    // the result false.
                    int copyResult = -1;
                    zf = new ZipFile(archive);
                    if (zf.size() > 0) {
                        for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements(); ) {
                            ZipEntry entry = (ZipEntry) entries.nextElement();
                            if (entry != null && !entry.isDirectory()) {
                                File relFile = new File(targetDir, entry.getName());
                                // Only the last name component is kept, so entries from subfolders
                                // land flat in the target folder; "a/b/logo.png" becomes
                                // "logo.png".
                                File newFileName = new File(targetDir, relFile.getName());
                                copyResult = copyStream(zf.getInputStream(entry), new FileOutputStream(newFileName));
                                // The first failed copy stops extraction; files already written
                                // stay on disk.
                                if (copyResult == -1) break;
                            }
                        }
                    }
                    if (copyResult > -1) result = true;
                }
            }
        } catch (Exception e) {
            // Exceptions such as a corrupt zip are logged and give a false result.
            DrabedorHelper.logByLevel(Log.ERROR, "Unzip Image", "Unzip Image exception: " + DrabedorHelper.trimOrDefault(e.getMessage(), ""));
        } finally {
            try {
                if (zf != null) zf.close();
            } catch (IOException e) {
                DrabedorHelper.logException(LOG_TAG, e);
            }
        }
        return result;
    }

    public static boolean isImageDirComplete(String imgDirPath) {
        // With no required names configured, every folder counts as complete, even a missing one.
        if (RequiredFiles.FILE_NAMES.size() == 0) return true;
        boolean isComplete = false;
        if (DrabedorHelper.isNotEmpty(imgDirPath)) {
            File imgDir = new File(imgDirPath);
            if (imgDir.exists()) {
                List<String> existingFiles = new ArrayList<String>();
                List<String> requiredFiles = RequiredFiles.FILE_NAMES;
                File[] imgFiles = imgDir.listFiles();
                if (imgFiles != null && imgFiles.length > 0) {
                    for (File file : imgFiles) {
                        // Subfolders are ignored; only regular files count toward completeness.
                        if (file.isFile()) {
                            existingFiles.add(file.getName());
                        }
                    }
                }
                // A folder with no regular files is incomplete even before checking names; names
                // are compared case-sensitively.
                if (existingFiles.size() > 0) {
                    isComplete = true;
                    for (String requiredFile : requiredFiles) {
                        if (!existingFiles.contains(requiredFile)) {
                            isComplete = false;
                            break;
                        }
                    }
                }
            }
        }
        return isComplete;
    }

    // Deletes the files named in the delete list file of the given directory, and then the list file
    public static void applyDeleteList(String dirPath) {
        if (!DrabedorHelper.isNotEmpty(dirPath)) return;
        File dir = new File(dirPath);
        if (!dir.exists() || !dir.isDirectory()) return;
        // Matches the list file name case-insensitively; if several match, only the first one
        // returned is used.
        File[] listFiles = dir.listFiles(new NameFilter("delete_list.txt", null));
        if (listFiles == null || listFiles.length == 0) return;
        File listFile = listFiles[0];
        if (listFile == null || !listFile.exists()) return;
        List<String> list = new ArrayList<String>();

        BufferedReader br = null;
        try {
            // If the file cannot be opened, no list is read and nothing is deleted.
            br = new BufferedReader(new FileReader(listFile));
        } catch (FileNotFoundException e) {
            DrabedorHelper.logException(LOG_TAG, e);
        }
        if (br != null) {
            String line = null;
            while (true) {
                // Read till the end
                try {
                    line = br.readLine();
                } catch (IOException e) {
                    DrabedorHelper.logException(LOG_TAG, e);
                    // A read error is handled like end of file, so the lines read so far are still
                    // applied.
                    line = null;
                }
                if (line == null) break;
                // Trimmed names are used, so surrounding spaces in the list do not change the
                // target.
                list.add(line.trim());
            }
            try {
                br.close();
            } catch (IOException e) {
                DrabedorHelper.logException(LOG_TAG, e);
            }
            // applied once: a later archive may bring back a file it names
            listFile.delete();
        }
        if (list.size() > 0) {
            for (String fileName : list) {
                // A blank line names the folder itself; its canonical path lacks the trailing
                // separator, so isWithinDir rejects it.
                File target = new File(dirPath + File.separator + fileName);
                // Names such as "../x" resolve outside the folder and are skipped.
                if (!isWithinDir(dir, target)) continue;
                // First delete the actual file
                DrabedorHelper.deleteRecursively(target);
            }
        }
    }

    private static boolean isWithinDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            // The separator is appended so a sibling like "imgs2" is not taken as inside "imgs".
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            DrabedorHelper.logException(LOG_TAG, e);
            // If a canonical path cannot be resolved, the file is treated as outside and left
            // alone.
            return false;
        }
    }

    /**
     * Returns false if any argument is empty, the download yields null, or unzipping fails; other
     * outcomes leave it true.
     */
    public static boolean downloadAndExtractArchive(String url, String localFilePath, String localFileExtractPath) {
        boolean isSuccess = true;
        DrabedorApiClient apiClient = DrabedorApiClient.getInstance();

        if (DrabedorHelper.isNotEmpty(url) && DrabedorHelper.isNotEmpty(localFilePath) && DrabedorHelper.isNotEmpty(localFileExtractPath)) {
            String newFile = apiClient.downloadFile(url, localFilePath);
            if (newFile == null) {
                // Removes any partial download left at the zip path.
                DrabedorHelper.deleteRecursively(new File(localFilePath));
                isSuccess = false;
            } else {
                try {
                    File file = new File(newFile);
                    if (file.exists()) {
                        if (!unzipArchive(newFile, localFileExtractPath)) isSuccess = false;
                        // Runs even when unzipping failed, so a list file from an earlier archive
                        // can still be applied.
                        applyDeleteList(localFileExtractPath);
                    }
                    // We delete the file subsequently
                    DrabedorHelper.deleteRecursively(file);
                } catch (Exception e) {
                    // An exception here is only logged; isSuccess keeps its value from before the
                    // failing step.
                    DrabedorHelper.logException(LOG_TAG, e);
                }
            }
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }
}
