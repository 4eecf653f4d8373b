package branotia;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Singleton wrapper around the application's encrypted shared preferences.
 * Obtain the instance using the method {@link #getInstance(Context)}.
 */
public final class EncryptedPrefs {
    public static volatile EncryptedPrefs instance;
    public final SharedPreferences prefs;

    public EncryptedPrefs(final Context context) throws IOException, GeneralSecurityException {
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the instance of this class");
        }
        prefs = EncryptedSharedPreferences.create(context, "com.drabedor.branotia_prefs",
                new MasterKey.Builder(context, "_branotia_security_master_key_")
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    public static EncryptedPrefs getInstance(final Context context) throws IOException, GeneralSecurityException {
        if (instance == null) {
            synchronized (EncryptedPrefs.class) {
                if (instance == null) {
                    instance = new EncryptedPrefs(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public static void clearImageVersionPrefs(final EncryptedPrefs prefs) {
        if (prefs != null) {
            prefs.removeKeys("branotia_img_static_version_number", "branotia_img_dyn_version_number",
                    "branotia_img_sync_state", "branotia_img_start_time",
                    "branotia_img_static_missing_file_state", "branotia_img_dyn_missing_file_state");
        }
    }

    public static void migrateLegacyPrefs(final Context context) {
        //copy the old plain preferences into the encrypted preferences once,
        //guarded by the encrypt-file-state flag
        if (instance != null && !instance.getBoolean("branotia_pref_mk_encrypt_file_state", false)) {
            final SharedPreferences oldPrefs = context.getSharedPreferences("com.drabedor.branotia_preferences", Context.MODE_PRIVATE);
            final Map<String, ?> pref = oldPrefs.getAll();
            final SharedPreferences.Editor editor = instance.prefs.edit();
            for (Map.Entry<String, ?> preference : pref.entrySet()) {
                final String key = preference.getKey();
                //the certificate expiry is not migrated
                if (key.equalsIgnoreCase("branotia_public_key_certificate_expiry")) {
                    continue;
                }
                final Object value = preference.getValue();
                if (!TextUtils.isEmpty(key)) {
                    if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                    } else if (value instanceof Float) {
                        editor.putFloat(key, (Float) value);
                    } else if (value instanceof Long) {
                        editor.putLong(key, (Long) value);
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    } else if (value instanceof String) {
                        editor.putString(key, (String) value);
                    } else if (value instanceof Set) {
                        final Set<?> set = (Set<?>) value;
                        final Set<String> nSet = new HashSet<>();
                        for (Object set1 : set) {
                            nSet.add(set1.toString());
                        }
                        editor.putStringSet(key, nSet);
                    }
                }
            }
            editor.commit();
            oldPrefs.edit().clear().apply();//delete prefs
            final File backupFile = new File(context.getFilesDir().getParent() + File.separator + "shared_prefs" + File.separator + "com.drabedor.branotia_preferences.bak");
            final File oldPrefFile = new File(context.getFilesDir().getParent() + File.separator + "shared_prefs" + File.separator + "com.drabedor.branotia_preferences.xml");
            DrabedorHelper.deleteRecursively(oldPrefFile);
            DrabedorHelper.deleteRecursively(backupFile);
            instance.putBoolean2("branotia_pref_mk_encrypt_file_state", true);
        }
    }

    public void clear2() {
        prefs.edit().clear().apply();
    }

    public void removeKeys(String... keys) {
        final SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    public void putInt2(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putLong2(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putString2(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        if (defValue == null) {
            defValue = "";
        }
        String value = prefs.getString(key, defValue);
        return value == null ? defValue : value;
    }

    public String getStringOrNull(String key) {
        String value = prefs.getString(key, null);
        return DrabedorHelper.isBlank(value) ? null : value;
    }

    public void putStringSet2(String key, Set<String> value) {
        prefs.edit().putStringSet(key, value).apply();
    }

    public Set<String> getStringSet(String key, Set<String> defValue) {
        return prefs.getStringSet(key, defValue);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean2(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void remove2(String key) {
        prefs.edit().remove(key).apply();
    }
}
