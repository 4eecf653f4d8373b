// Stand-in for the Wibmo 3DS2 SDK (com.wibmo.threeds2.sdk, proprietary, licence-keyed): its
// ThreeDS2Service under the obfuscated names the code calls.
package com.wibmo.threeds2.sdk;

import android.content.Context;

import com.wibmo.threeds2.sdk.cfg.f;
import com.wibmo.threeds2.sdk.cfg.o;

import java.util.List;

/** ThreeDS2Service: initialise (c), warnings (a), create transaction (b). */
public interface m {
    void c(Context context, f configParameters, String locale, Object uiCustomization);

    List<o> a();

    n b(String directoryServerId, String messageVersion);
}
