package branotia;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.drabedor.android.twofa.StringResourceIds;
import com.drabedor.android.twofa.ViewIds;
import branotia.core.data.CryptoException;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;

public class DrabedorHelper {

    public static final String logTag = DrabedorHelper.class.getSimpleName() + "-" + "Drabedor";

    public static synchronized void setTargetServer(EncryptedPrefs prefs, String value) {

        if (value.equalsIgnoreCase("SANDBOX")) {
            AppConfig.enabled = false;
            AppConfig.debug = false;
            AppConfig.verbose = true;
            AppConfig.targetServerUrl = AppConfig.serverUrl("https://sandbox.twofa.example");
        } else {
            AppConfig.enabled = true;
            AppConfig.debug = false;
            AppConfig.verbose = false;
            AppConfig.targetServerUrl = AppConfig.serverUrl("https://transactions.twofa.example");
        }
        final String domain = prefs.getString("BRANOTIA_TARGET_SERVER_URL", "");
        String TARGET_SERVER = AppConfig.targetServerUrl;
        if (!TARGET_SERVER.equalsIgnoreCase(domain)) {
            prefs.putString2("BRANOTIA_TARGET_SERVER_URL", TARGET_SERVER);
        }
    }

    public static void migrateForRbi(final EncryptedPrefs prefs, final String pk, final CheckoutSession session) {
        if (!prefs.getBoolean("branotia_migration_for_rbi", false)) {
            splitPrivateKey(prefs, pk, session);

            boolean fingerPrint = prefs.getBoolean("branotia_use_fingerprint", false);
            if (fingerPrint) {
                if (!prefs.getBoolean("branotia_migration_for_rbi_biometrics", false)) {
                    prefs.remove2("branotia_AES_GCM_cipher_bm_update");
                    prefs.putBoolean2("branotia_biometric_keys_migration", true);
                    prefs.putBoolean2("branotia_migration_for_rbi_biometrics", true);
                }
            }
        }
    }

    public static boolean runRbiMigration(Context context) {
        try {
            EncryptedPrefs prefs = EncryptedPrefs.getInstance(context);
            boolean isMigrationRequired = false;

            if (prefs.getBoolean("branotia_migration_for_rbi", false)) {
                // Already Done
                return true;
            }

            // Check if executed for Pin
            if (prefs.getBoolean("branotia_migration_for_rbi_pin", false)) {
                boolean canUseBiometrics = FingerprintKeyStore.canUseFingerprint(context, false);

                if (canUseBiometrics && prefs.getBoolean("branotia_use_fingerprint", false)) {
                    if (prefs.getBoolean("branotia_migration_for_rbi_biometrics", false)) {
                        isMigrationRequired = true;
                    }
                } else if (!canUseBiometrics) {
                    isMigrationRequired = true;
                }
            }

            // Time to delete marker keys
            if (isMigrationRequired) {
                String[] keys = new String[]{
                        "branotia_migration_for_rbi_pin",
                        "branotia_migration_for_rbi_biometrics",
                        "branotia_merchant_id",
                        "branotia_merchant_customer_id"
                };

                prefs.removeKeys(keys);
            }
            prefs.putBoolean2("branotia_migration_for_rbi", isMigrationRequired);

            return isMigrationRequired;
        } catch (GeneralSecurityException | IOException ex) {
            logException("BranoTia", ex);
            return false;
        }
    }

    public static void createCheckoutSession(final Activity activity,
                                             final EncryptedPrefs prefs, final CheckoutSession session,
                                             final String logTag) {

        InitManager.getInstance().init(activity, prefs, session, logTag);

    }

    public static void dispatchRequest(final String url, final SessionInfo sessionInfo,
                                       final boolean immediate, final int retryCount) {
        if (isNotEmpty(url)) {
            if (immediate) {
                MessageSender.getInstance().sendRequestWithCode(url, sessionInfo, retryCount);
            } else {
                if (url.startsWith("http")) {
                    MessageSender.getInstance().openUrl(url);
                } else {
                    MessageSender.getInstance().sendRequest(url, sessionInfo);
                }

            }
        }
    }

    public static void dispatchMessage(final String url, final String event, final boolean enabled,
                                       final int retryCount) {
        if (isNotEmpty(url)) {
            if (enabled) {
                MessageSender.getInstance().sendRedirectBody(event, retryCount);
            } else {
                MessageSender.getInstance().postUrl(url, event);
            }
        }
    }

    public static void dispatchUrl(final String url, final boolean immediate, final int retryCount) {
        if (isNotEmpty(url)) {

            if (immediate) {
                MessageSender.getInstance().openUrlWithCode(url, retryCount);
            } else {
                MessageSender.getInstance().openUrl(url);
            }
        }
    }

    /**
     * @return the packageName
     */
    public static String getPackageName(Context context) {
        PackageInfo packageInfo = DrabedorHelper.getPackageInfo(context);
        if (packageInfo.applicationInfo == null) {
            return null;
        }
        return packageInfo.applicationInfo.packageName;
    }

    public static PackageInfo getPackageInfo(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    public static String trimOrDefault(final String str, final String defaultVal) {
        return (str != null) ? str.trim() : defaultVal;
    }

    /**
     * Is Blank.
     *
     * @return true if str is empty
     */
    public static boolean isBlank(final String str) {
        return ((str == null) || (str.trim().length() == 0)
                || (str.trim().equals("null")));
    }

    /**
     * Is Not Empty.
     *
     * @return true if str is not empty
     */
    public static boolean isNotEmpty(final String str) {
        return !isBlank(str);
    }

    public static void clearNetBankingPaymentData(CheckoutSession session, EncryptedPrefs prefs) {
        if (session != null) {
            PaymentMode paymentMode = session.getPaymentMode();
            if (PaymentMode.NET_BANKING == paymentMode) {
                Map<BankCode, List<NetBankingEntry>> bankMap = null;
                String accountId = session.getNetBankingAccountId();

                if (isNotEmpty(accountId)) {
                    // Get the details
                    String data = prefs.getString("branotia_netbanking_details", "");
                    if (isNotEmpty(data)) {
                        bankMap = JsonMapper.parseMap(data);
                    }
                }

                if (bankMap != null) {
                    BankCode code = session.getBankCode();
                    if (code != null) {
                        List<NetBankingEntry> entries = null;
                        if (bankMap.containsKey(code)) {
                            entries = bankMap.get(code);
                        }
                        if (entries != null) {
                            for (int i = 0; i < entries.size(); i++) {
                                NetBankingEntry entry = entries.get(i);
                                entry.setValue(null);
                                entry.setEncrypted(false);
                            }
                        }
                    }
                    prefs.putString2("branotia_netbanking_details", JsonMapper.toJsonString(bankMap));
                }
            }
        }
    }

    public static void decryptNetBankingDetails(CheckoutSession session, EncryptedPrefs prefs, final String key) {
        if (session != null) {
            PaymentMode paymentMode = session.getPaymentMode();
            if (PaymentMode.NET_BANKING == paymentMode) {
                Map<BankCode, List<NetBankingEntry>> bankMap = null;
                String accountId = session.getNetBankingAccountId();

                if (isNotEmpty(accountId)) {
                    // Get the details
                    String data = prefs.getString("branotia_netbanking_details", "");
                    if (isNotEmpty(data)) {
                        bankMap = JsonMapper.parseMap(data);
                    }
                }

                if (bankMap != null) {
                    BankCode code = session.getBankCode();

                    if (code != null) {
                        List<NetBankingEntry> entries = null;
                        if (bankMap.containsKey(code)) {
                            entries = bankMap.get(code);
                        }

                        if (entries != null) {
                            for (int i = 0; i < entries.size(); i++) {
                                NetBankingEntry entry = entries.get(i);
                                if (entry.isEncrypted()) {
                                    byte[] bytes = ConvUtil.fromBase64(key);
                                    try {
                                        PrivateKey privateKey = CryptoUtil.loadPrivateKey(bytes);
                                        Arrays.fill(bytes, (byte) 0);

                                        final String value = CryptoUtil.decryptWithPrivateKey(entry.getValue(), privateKey);

                                        entry.setValue(value);
                                        session.setNetBankingAccountId(value);
                                        entry.setEncrypted(false);
                                    } catch (CryptoException ce) {
                                        ce.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    prefs.putString2("branotia_netbanking_details", JsonMapper.toJsonString(bankMap));
                }
            }
        }
    }

    public static SessionInfo createAuthResponse(boolean enabled, boolean createAccount, ErrorCode errorType, String errorText) {
        AuthAction authAction = AuthAction.BANK_AUTH;

        if (enabled && createAccount) {
            authAction = AuthAction.BANK_LOGIN_DRABEDOR_ENABLED;
        }

        return new SessionInfo(authAction, errorType, errorText);

    }

    public static SessionInfo createDisabledResponse(boolean enabled, boolean createAccount, ErrorCode errorType, String errorText) {
        AuthAction authAction = AuthAction.BANK_AUTH;

        if (enabled && createAccount) {
            authAction = AuthAction.BANK_LOGIN_DRABEDOR_DISABLED;
        }

        return new SessionInfo(authAction, errorType, errorText);

    }

    public static int countFilledChars(char[] chars) {
        int filled = 0;

        if (chars == null) {
            return filled;
        }
        for (char ch : chars) {
            if (ch != '\u0000') {
                filled++;
            }
        }

        return filled;
    }

    public static boolean isPinFilled(char[] tpin) {
        if (tpin == null) {
            return false;
        }
        int filed = 0;
        for (char ch : tpin) {
            if (ch != '\u0000') {
                filed++;
            }
        }
        return (filed == tpin.length);
    }

    public static boolean equalPins(char[] pin1, char[] pin2) {
        return isPinFilled(pin1) && isPinFilled(pin2)
                && Arrays.equals(pin1, pin2);
    }

    public static boolean isAtLeastMarshmallow() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    public static void resetLandingScreenState(
            EncryptedPrefs prefs) {
        String key = "branotia_pref_landing_screen_state";
        int state = prefs.getInt(key, 0);
        boolean isVerified = prefs.getBoolean("branotia_isVerified", false);
        if (state == 1 && !isVerified) {
            prefs.putInt2(key, 0);
        }
    }

    public static void splitPrivateKey(final EncryptedPrefs prefs,
                                       final String pk, final CheckoutSession session) {
        final boolean splitDone = prefs.getBoolean("branotia_migration_for_rbi", false);
        if (splitDone || isBlank(pk)) {
            return;
        }
        try {
            if (session.isAccountEncrypted()) {
                DrabedorHelper.decryptNetBankingDetails(session, prefs, pk);
            }
            boolean splitPinPart = prefs.getBoolean("branotia_migration_for_rbi_pin", false);
            if (!splitPinPart) {
                byte[] bytes = ConvUtil.fromBase64(pk);
                if (!isBlank(pk)) {
                    bytes = ConvUtil.fromBase64(pk);
                }

                // Split the key into a random mask and the key XOR-ed with that mask
                byte[] part1 = new byte[bytes.length];
                byte[] part2 = new byte[bytes.length];

                for (int i = 0; i < bytes.length; i++) {
                    part1[i] = (byte) CryptoUtil.randomInt(256);
                    part2[i] = (byte) (bytes[i] ^ part1[i]);
                }

                final String key1 = ConvUtil.toBase64(part1);
                final String key2 = ConvUtil.toBase64(part2);
                Arrays.fill(bytes, (byte) 0);
                Arrays.fill(part1, (byte) 0);
                Arrays.fill(part2, (byte) 0);

                prefs.putString2("branotia_pk_local_fragment", key1);
                prefs.putString2("private_key_server_fragment", key2);
                prefs.putBoolean2("branotia_migration_for_rbi_pin", true);
            }
        } catch (Exception ex) {
            logException(logTag, ex);
        }
    }

    public static String hashWithSalt(final String value,
                                      final String salt, final String algorithmCode) throws CryptoException {

        return CryptoUtil.hashWithSalt(value, salt, algorithmCode);

    }

    public static boolean showVerifyOtpFragment(final androidx.fragment.app.FragmentActivity activity,
                                                final CheckoutSession session) {
        if ((session.getPaymentMode() == PaymentMode.CREDIT || session.getPaymentMode() == PaymentMode.DEBIT)) {
            new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 1) {
                        if (null != activity) {
                            final String id = UUID.randomUUID().toString();

                            ((EventListener) activity).onEvent(1259, id);

                            final androidx.fragment.app.FragmentManager manager = activity
                                    .getSupportFragmentManager();
                            DrabedorHelper.popAllFragments(manager);
                            final OtpFragment fragment = OtpFragment
                                    .newInstance(session, id);
                            manager.beginTransaction()
                                    .add(ViewIds.fragment_placeholder,
                                            fragment, "verifyotp")
                                    .addToBackStack("verifyotp").commit();
                        }
                    }
                    return true;
                }
            }).sendEmptyMessage(1);
            return true;
        }
        return false;
    }

    public static boolean matchesHash(final String hash, final String value,
                                      final String salt, final String algorithmCode) throws CryptoException {

        String valueHash = CryptoUtil.hashWithSalt(value, salt, algorithmCode);

        return valueHash.trim().equalsIgnoreCase(hash.trim());
    }

    public static void logByLevel(int logLevel, final String tag, final String event) {
        switch (logLevel) {
            case Log.INFO:
                Log.i(tag, event);
                break;
            case Log.DEBUG:
                Log.d(tag, event);
                break;
            case Log.ERROR:
                Log.e(tag, event);
                break;
            case Log.VERBOSE:
                Log.v(tag, event);
                break;
            case Log.WARN:
                Log.w(tag, event);
                break;
            default:
                Log.e(tag, event);

        }
    }

    public static void logException(final String tag, final Exception ex) {
        Log.e(tag, ex.toString());
    }

    public static void addNetBankingAccount(CheckoutSession session,
                                            EncryptedPrefs prefs) {
        if (session != null && PaymentMode.NET_BANKING == session.getPaymentMode()) {
            Map<BankCode, List<NetBankingEntry>> bankMap = null;
            String value = session.getNetBankingAccountId();
            if (isNotEmpty(value)
                    && isNotEmpty(session.getBankPhoneHash())) {
                // Get the details
                String data = prefs.getString("branotia_netbanking_details", "");
                if (isNotEmpty(data)) {
                    bankMap = JsonMapper.parseMap(data);
                } else {
                    bankMap = new HashMap<>();
                }
            }

            if (bankMap != null) {

                BankCode code = session.getBankCode();
                if (code != null) {
                    List<NetBankingEntry> accountList = null;
                    if (bankMap.containsKey(code)) {
                        accountList = bankMap.get(code);
                    }
                    if (accountList == null) {
                        accountList = new ArrayList<>();
                    }
                    NetBankingEntry entry = new NetBankingEntry();

                    entry.setBankCode(code);

                    String entryId = UUID.randomUUID().toString().toLowerCase();
                    entry.setId(entryId);
                    session.setAccountRef(entryId);
                    entry.setValue(session.getNetBankingAccountId());
                    entry.setAccountAlias(session.getAccountAlias());
                    entry.setReference(session.getReference());

                    if (accountList.size() == 0 || !accountList.contains(entry)) {
                        accountList.add(entry);

                        bankMap.put(code, accountList);

                        prefs.putString2("branotia_netbanking_details", JsonMapper.toJsonString(bankMap));
                    }
                }
            }
        }
    }

    public static void removeNetBankingAccount(final Activity activity, EncryptedPrefs prefs,
                                               final CheckoutSession session, SessionInfo sessionInfo) {
        String data = prefs.getString("branotia_netbanking_details", "");
        if (isNotEmpty(data)) {
            Map<BankCode, List<NetBankingEntry>> bankMap = JsonMapper.parseMap(data);
            if (bankMap.containsKey(session.getBankCode())) {
                bankMap.remove(session.getBankCode());
                session.setBankAccount(null);
                session.setAccountDetails(null);
                session.setAccountCount(0);
                session.setAccountName("");
                session.setAccountNumber("");
                session.setMaskedAccountNumber("");
                session.setCardId("");
                session.setNetBankingAccountId("");
                session.setAccountRef("");
                session.setBankName("");
                session.setAccountType("");
                session.setBranchCode("");
            }
            prefs.putString2("branotia_netbanking_details", JsonMapper.toJsonString(bankMap));

            if (sessionInfo == null) {
                sessionInfo = DrabedorHelper.createAuthResponse(true, true, ErrorCode.ACCOUNT_CHANGE, activity
                        .getString(StringResourceIds.branotia_account_change));
            }
            dispatchRequest(session.getResultCallback(), sessionInfo, session.isMessageMode(), session.getMessageCode());
            if (activity != null) {
                activity.finish();
            }
        }
    }

    public static void handleBankAccountNotFound(final androidx.fragment.app.FragmentActivity activity,
                                                 final EncryptedPrefs prefs, final String url, final CheckoutSession session,
                                                 SessionInfo sessionInfo,
                                                 final boolean enabled, final boolean createAccount, final boolean handleNewFlow, final String event, final String message, final int state,
                                                 final String logTag) {

        DrabedorHelper.preservePrefs(prefs);

        if (session != null) {

            if (handleNewFlow) {
                if (showVerifyOtpFragment(activity, session)) {

                    return;
                }
            }

            if (activity != null && isNotEmpty(session.getResultCallback())) {
                if (sessionInfo == null) {
                    sessionInfo = DrabedorHelper.createAuthResponse(enabled, createAccount, ErrorCode.BANK_ACCOUNTID_NOT_FOUND, activity
                            .getString(StringResourceIds.branotia_bank_account_id_not_found));
                }

                DrabedorHelper.dispatchRequest(session.getResultCallback(), sessionInfo, session.isMessageMode(), session.getMessageCode());

                finishWithEvent(activity, url, !enabled || !createAccount, event, message, state, logTag);

            }
        }

    }

    public static void finishWithEvent(Activity activity, String url,
                                       boolean setStatus, String event, String message, int state,
                                       String logTag) {
        if (setStatus) {
            CallbackManager.getInstance().sendStatusToPrimary(url, event, message, state, logTag);
        }

        if (activity != null) {
            activity.finish();
        }

    }

    public static void startVerification(final Activity activity,
                                         EncryptedPrefs prefs, final String url, final String event,
                                         final String message, final int state, final String logTag) {
        DrabedorHelper.clearSessionPrefs(prefs);
        CallbackManager.getInstance().sendToSecondaryAndFinish(activity, url, event, message, state, logTag);
    }

    public static void finishWithRequest(final Activity activity, EncryptedPrefs prefs,
                                         final String url, final CheckoutSession session, final SessionInfo sessionInfo) {
        DrabedorHelper.clearSessionPrefs(prefs);
        dispatchRequest(session.getResultCallback(), sessionInfo, session.isMessageMode(), session.getMessageCode());
        if (activity != null) {
            activity.finish();
        }
    }

    public static void handleNewFlow(final androidx.fragment.app.FragmentActivity activity,
                                     EncryptedPrefs prefs, final String url, final CheckoutSession session, final SessionInfo sessionInfo,
                                     final boolean newFlow, final boolean sendEvent, final String event, final String message, final int state,
                                     final String logTag) {
        DrabedorHelper.clearSessionPrefs(prefs);

        if (session != null) {

            if (newFlow) {
                if (showVerifyOtpFragment(activity, session)) {

                    return;
                }
            }

            if (isNotEmpty(session.getResultCallback())) {
                dispatchRequest(session.getResultCallback(), sessionInfo, session.isMessageMode(), session.getMessageCode());

                if (sendEvent) {
                    CallbackManager.getInstance().sendStatusToPrimary(url, event, message, state, logTag);
                }
                activity.finish();
            }
        }
    }

    public static void preservePrefs(EncryptedPrefs prefs) {
        String domain = "BRANOTIA_TARGET_SERVER_URL";
        String key3 = "branotia_pref_landing_screen_state";
        String key4 = "branotia_pref_mk_encrypt_file_state";

        final int TARGET_STATE = prefs.getInt(key3, 0);
        final String TARGET_SERVER_URL = prefs.getString(domain, "");
        final boolean MK_ENCRYPT_FILE_STATE = prefs.getBoolean(key4, false);
        prefs.clear2();

        prefs.putInt2(key3, TARGET_STATE);
        prefs.putString2(domain, TARGET_SERVER_URL);
        prefs.putBoolean2(key4, MK_ENCRYPT_FILE_STATE);
    }

    public static void sendAppInfo(Activity activity, String installer) {
        String[] versionInfo = getAppVersionInfo(activity);
        String[] packageInfo = Arrays.copyOf(versionInfo, versionInfo.length + 2);
        packageInfo[versionInfo.length] = getPackageName(activity);
        if (installer != null) {
            packageInfo[versionInfo.length + 1] = installer;
        }
        PayloadBuilder.setVersionInfo(packageInfo);
    }

    public static void clearSessionPrefs(EncryptedPrefs prefs) {
        String[] keys = new String[]{
                "branotia_isVerified",
                "branotia_use_fingerprint",
                "branotia_is_pin_setup",
                "branotia_netbanking_details"
        };
        prefs.removeKeys(keys);
    }

    public static boolean containsCsvValue(String csvList, String value) {
        boolean result = false;
        if (DrabedorHelper.isNotEmpty(csvList)) {
            String[] list = csvList.split(",");
            List<String> listItems = Arrays.asList(list);
            result = listItems.contains(value);
        }
        return result;
    }

    public static String getTargetServerUrl(EncryptedPrefs prefs) {
        String domain = prefs.getString("BRANOTIA_TARGET_SERVER_URL", "");
        if (isBlank(AppConfig.targetServerUrl)) {
            AppConfig.targetServerUrl = AppConfig.serverUrl(isNotEmpty(domain) ? domain : "https://transactions.twofa.example");
        }

        return AppConfig.targetServerUrl;
    }

    public static String lastTwoChars(String timestamp) {
        int length = timestamp.length();
        return timestamp.substring(length - 2);
    }

    public static synchronized String migrateCipherKey(EncryptedPrefs encryptedPrefs, String encKey, String base64Data) throws CryptoException {
        String keyStr = encryptedPrefs.getString(encKey, "");

        if (isNotEmpty(keyStr)) {
            if (!encryptedPrefs.getBoolean("branotia_AES_GCM_cipher_update", false)) {
                androidx.collection.ArraySet<String> savedKeys = (androidx.collection.ArraySet<String>) encryptedPrefs.getStringSet("branotia_AES_GCM_migrate_keys", new androidx.collection.ArraySet<String>());

                if (savedKeys != null && !savedKeys.contains(encKey)) {
                    byte[] bytes = ConvUtil.fromBase64(keyStr);

                    SecretKeySpec secretKeySpec = CryptoUtil.deriveSecretKey(base64Data, encryptedPrefs.getString("branotia_base64StrLocal", ""));
                    keyStr = CryptoUtil.encryptToString(bytes, secretKeySpec);

                    secretKeySpec = CryptoUtil.deriveSecretKey(base64Data, encryptedPrefs.getString("branotia_base64StrLocal", ""));
                    byte[] decryptedData = CryptoUtil.decryptToBytes(keyStr, secretKeySpec);
                    encryptedPrefs.putString2(encKey, ConvUtil.toBase64(decryptedData));
                    Arrays.fill(decryptedData, (byte) 0);

                    savedKeys.add(encKey);
                    androidx.collection.ArraySet<String> keySet = new androidx.collection.ArraySet<String>();
                    keySet.add("branotia_private_key");
                    keySet.add("branotia_mk_accesstoken_sec");

                    if (keySet.equals(savedKeys)) {
                        encryptedPrefs.putBoolean2("branotia_AES_GCM_cipher_update", true);
                        encryptedPrefs.remove2("branotia_AES_GCM_migrate_keys");
                    } else {
                        encryptedPrefs.putStringSet2("branotia_AES_GCM_migrate_keys", savedKeys);
                    }
                    return keyStr;
                }
            }

            byte[] bytes = ConvUtil.fromBase64(keyStr);
            SecretKeySpec secretKeySpec = CryptoUtil.deriveSecretKey(base64Data, encryptedPrefs.getString("branotia_base64StrLocal", ""));
            keyStr = CryptoUtil.encryptToString(bytes, secretKeySpec);
            return keyStr;
        }
        return null;
    }

    public static boolean isBiometricAvailable(Context context) {
        return FingerprintKeyStore.canUseFingerprint(context, true);
    }

    public static int codeOf(PaymentMode paymentMode) {
        int defaultCode = 0;
        return (paymentMode != null) ? paymentMode.getType()
                : defaultCode;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSdkVersion() {
        return "3.0.0";
    }

    public static String getDensityBucket(Context context) {
        if (context == null) {
            return null;
        }
        int density = context.getResources().getDisplayMetrics().densityDpi;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";
            case DisplayMetrics.DENSITY_140:
                return "mdpi";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi";
            case DisplayMetrics.DENSITY_HIGH:
                return "hdpi";
            case DisplayMetrics.DENSITY_280:
                return "xhdpi";
            case DisplayMetrics.DENSITY_340:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_400:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_420:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_440:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_450:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_560:
                return "xxxhdpi";
            case DisplayMetrics.DENSITY_600:
                return "xxxhdpi";
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";
            case DisplayMetrics.DENSITY_260:
                return "xhdpi";
            case DisplayMetrics.DENSITY_300:
                return "xhdpi";
            case DisplayMetrics.DENSITY_360:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxhdpi";
            default:
                return "hdpi";

        }
    }

    public static String decryptToBase64(String encryptedValue, String encKey) throws CryptoException {
        return ConvUtil.toBase64(CryptoUtil.decryptToBytes(encryptedValue, CryptoUtil.deriveKey(encKey))).replaceAll("\n", "").replaceAll("\r", "");
    }

    public static String xorDecode(String data, String mask) {
        byte[] leftPart = ConvUtil.fromBase64(data);
        byte[] rightPart = ConvUtil.fromBase64(mask);

        byte[] xorBytes = new byte[rightPart.length];
        for (int i = 0; i < rightPart.length; i++) {
            xorBytes[i] = (byte) (rightPart[i] ^ leftPart[i]);
        }
        return ConvUtil.toBase64(Arrays.copyOf(xorBytes, xorBytes.length));
    }

    public static String encryptWithKey(String data, String name) throws CryptoException {
        if (data != null && name != null) {
            byte[] mainData = ConvUtil.fromBase64(data);
            return CryptoUtil.encryptToString(mainData, CryptoUtil.deriveKey(name));
        }
        return null;
    }

    public static void preserveNetBankingPrefs(EncryptedPrefs prefs) {
        String domain = "BRANOTIA_TARGET_SERVER_URL";
        String key3 = "branotia_pref_landing_screen_state";
        String key4 = "branotia_pref_mk_encrypt_file_state";

        final int TARGET_STATE = prefs.getInt(key3, 0);
        final String TARGET_SERVER_URL = prefs.getString(domain, "");
        final boolean MK_ENCRYPT_FILE_STATE = prefs.getBoolean(key4, false);
        final String NET_BANKING_DETAILS = prefs.getString("branotia_netbanking_details", "");

        prefs.clear2();

        prefs.putInt2(key3, TARGET_STATE);
        prefs.putString2(domain, TARGET_SERVER_URL);
        prefs.putBoolean2(key4, MK_ENCRYPT_FILE_STATE);
        prefs.putString2("branotia_netbanking_details", NET_BANKING_DETAILS);
    }

    public static void logError(final String tag, final String msg, final Exception ex) {
        Log.e(tag, msg);
        Log.e(tag, ex.toString());

    }

    public static String getTimestamp() {
        final Calendar CALENDAR = Calendar.getInstance();

        SimpleDateFormat sdf =
                new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z",
                        Locale.getDefault());
        return sdf.format(CALENDAR.getTime());
    }

    public static String[] getAppVersionInfo(Context context) {
        String[] versionInfo = new String[2];
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                versionInfo[0] = packageInfo.versionName;
                versionInfo[1] = String.valueOf(packageInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException ex) {
            logException(logTag, ex);
        }
        return versionInfo;
    }

    public static void setVisibilityAll(final int visibility, View... list) {
        if (list != null) {
            for (View view : list) {
                view.setVisibility(visibility);
            }
        }
    }

    public static void toggleKeyboard(Activity activity) {
        if (null != activity) {
            InputMethodManager inputMethod = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != inputMethod) {
                inputMethod.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                        0);
            }
        }
    }

    public static void hideKeyboard(Activity activity, final View token) {
        if (activity != null && token != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(token.getWindowToken(), 0);
            }
        }
    }

    public static String optJsonString(org.json.JSONObject json, final String key,
                                       String defaultVal) throws org.json.JSONException {
        String value = defaultVal;
        if (json != null && json.has(key)
                && !json.isNull(key)) {
            value = json.getString(key);
            if (value.trim().length() <= 0) {
                value = defaultVal;
            }
        }
        return value;
    }

    public static void popAllFragments(final androidx.fragment.app.FragmentManager manager) {
        if (manager != null) {
            final int size = manager.getBackStackEntryCount();
            for (int i = 0; i < size; i++) {
                manager.popBackStackImmediate();
            }
            Log.i(logTag, "PopAllFramgents: stack size changed from "
                    + size + " to  " + manager.getBackStackEntryCount());
        }
    }

    public static void deleteRecursively(File file) {
        if (null != file && file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (null != files) {
                    for (File file1 : files) {
                        deleteRecursively(file1);
                    }
                }
            }
            file.delete();
        }
    }

    public static String stripUserAgentVersion(final String userAgent) {
        String userAgent2 = userAgent;
        Matcher matcher = Pattern
                .compile(
                        "BranoTia/\\d+.\\d+.\\d+ \\(Android ((\\d+(.\\d+)*)|\\d+)\\)(;|)")
                .matcher(userAgent);
        if (matcher.find()) {

            userAgent2 = matcher.replaceAll("");
        }
        return userAgent2;
    }
}
