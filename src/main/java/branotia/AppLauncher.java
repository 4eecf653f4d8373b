package branotia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Opens the bank's app (ICICI iMobile) for a bank-app checkout; its answer comes back in onActivityResult.
 */
public final class AppLauncher {
    public static final String BANK_APP_PACKAGE = "com.csam.icici.bank.imobile";
    public static final String BANK_APP_ACTIVITY = "com.csam.icici.bank.imobile.Drabedor";

    public static boolean isBankAppAvailable(Context context, String packageName, String className) {
        Intent intent = new Intent().setClassName(packageName, className);
        return intent.resolveActivityInfo(context.getPackageManager(), 0) != null;
    }

    // param: "checkoutId|aggregatorId|checkoutVector"
    public static void launchBankApp(Activity activity, String param, int requestCode) {
        if (activity == null) return;
        Intent intent = new Intent().setClassName(BANK_APP_PACKAGE, BANK_APP_ACTIVITY);
        intent.putExtra("data", param);
        activity.startActivityForResult(intent, requestCode);
    }
}
