package com.payu.threeDS2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.payu.paymentparamhelper.PaymentParams;
import com.payu.threeDS2.config.ThreeDSConfig;
import com.payu.threeDS2.network.PaymentValidator;
import com.payu.threeDS2.network.ThreeDSDataSource;
import com.payu.threeDS2.utils.ParamConverter;
import com.payu.threeDS2.utils.SdkInfoConfigurer;
import com.payu.threeDS2.utils.ThreeDsManager;
import com.payu.threedsbase.data.DeviceDataRequest;
import com.payu.threedsbase.data.EncryptionData;
import com.payu.threedsbase.data.Param;
import com.payu.threedsbase.data.ThreeDSResponse;
import com.payu.threedsbase.interfaces.listeners.ApiResponseListener;
import com.payu.threedsbase.interfaces.listeners.RequestListener;
import com.payu.threedsbase.enums.ApiType;
import com.payu.threedsbase.enums.CardScheme;
import com.payu.threedsbase.enums.PriorityLevel;
import com.payu.threedsui.ThreeDsFlowTest;
import com.wibmo.threeds2.sdk.cfg.f;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ThreeDsManagerTest {
    public static final ThreeDSConfig CONFIG = new ThreeDSConfig("STAGING", 5, "Demo Store", "M1001");
    private Activity activity;

    @Before
    public void setUp() {
        ThreeDsManager.sdk = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The SDK's state after an accepted initialisation, set up by the test's own call (no licence passes). */
    public static void initialiseBehindLicence(Context context) throws Exception {
        com.wibmo.threeds2.sdk.impl.a sdk = new com.wibmo.threeds2.sdk.impl.a();
        Method initialised = sdk.getClass().getDeclaredMethod("initialised", Context.class, f.class);
        initialised.setAccessible(true);
        initialised.invoke(sdk, context, ThreeDsManager.INSTANCE.buildSdkConfig(CONFIG));
        ThreeDsManager.sdk = sdk;
    }

    @Test
    public void initialiseIsRefusedForTheExpiredLicence() {
        ThreeDSResponse response = ThreeDsManager.INSTANCE.initialise(activity, CONFIG);
        assertEquals(1, response.statusCode());
        assertEquals("Licence expired on 2021-09-07T00:00:00+00:00", response.message());
        assertNull(ThreeDsManager.sdk);
    }

    @Test
    public void invalidConfigGivesItsError() {
        ThreeDSConfig config = new ThreeDSConfig("STAGING", 2, "Demo Store", "M1001");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> ThreeDsManager.INSTANCE.initialise(activity, config));
        assertEquals("Timeout should be at least 5 minutes", e.getMessage());
    }

    @Test
    public void warningsAreConverted() throws Exception {
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:14/UE1A/1:userdebug/dev-keys");
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        initialiseBehindLicence(activity);
        ThreeDSResponse response = ThreeDsManager.INSTANCE.initialise(activity, CONFIG);
        List<Param> expected = Arrays.asList(
                new Param("SW03", "An emulator is being used to run the App.", PriorityLevel.HIGH),
                new Param("SW04", "A debugger is attached to the App.", PriorityLevel.MEDIUM));
        assertEquals(0, response.statusCode());
        assertEquals(expected, response.data());
        assertEquals(expected, ParamConverter.instance.convertParams(ThreeDsManager.sdk.a()));
    }

    @Test
    public void deviceDataForVisaAndMastercardOtherSchemesRefused() throws Exception {
        initialiseBehindLicence(activity);
        for (CardScheme scheme : new CardScheme[]{CardScheme.VISA, CardScheme.MASTERCARD}) {
            ThreeDSResponse response = ThreeDsManager.INSTANCE.collectDeviceData(new DeviceDataRequest(scheme, "2.2.0"));
            EncryptionData data = (EncryptionData) response.data();
            assertEquals(0, response.statusCode());
            assertEquals("EC", data.getKty());
            assertEquals("P-256", data.getCrv());
            assertEquals(43, data.getX().length());
            String[] jwe = data.getSdkEncData().split("\\.");
            assertEquals(5, jwe.length);
            String kid = scheme == CardScheme.VISA ? "v0001" : "m0001";
            assertEquals(kid, new JSONObject(new String(Base64.getUrlDecoder().decode(jwe[0]))).getString("kid"));
        }
        ThreeDSResponse amex = ThreeDsManager.INSTANCE.collectDeviceData(new DeviceDataRequest(CardScheme.AMEX, "2.2.0"));
        assertEquals("Scheme not recognised, please try with VISA or MASTERCARD.", amex.message());
        ThreeDSResponse noVersion = ThreeDsManager.INSTANCE.collectDeviceData(new DeviceDataRequest(CardScheme.VISA, null));
        assertEquals("Card scheme or ThreeDS version cannot be null", noVersion.message());
    }

    @Test
    public void configureSdkInfoFillsParamsAndAppendsPlatform() throws Exception {
        PaymentParams params = new PaymentParams();
        params.setSdkPlatformData("[{\"platform\":\"android\",\"name\":\"CheckoutPro\"}]");
        new SdkInfoConfigurer().configureSdkInfo(new EncryptionData("app", "enc", "P-256", "EC", "xx", "yy", "trans", "ref"), params);
        assertEquals("trans", params.getSdkInfo().getSdkTransId());
        assertEquals("xx", params.getSdkInfo().getSdkEphemPubKey().getX());
        assertEquals(Arrays.asList("05", "01", "02", "03", "04"), params.getSdkInfo().getDeviceRenderOptions().getSdkUiType());
        JSONArray platforms = new JSONArray(params.getSdkPlatformData());
        assertEquals(2, platforms.length());
        assertEquals("ThreeDS", platforms.getJSONObject(1).getString("name"));
    }

    @Test
    public void validateAuthorizePaymentCodes() {
        PaymentValidator validator = new PaymentValidator(new ThreeDSDataSource(CONFIG, new PaymentParams(), false, false));
        assertEquals(103, validator.validateAuthorizePayment(params("k", "t", "5,00")).getErrorCode());
        assertEquals(102, validator.validateAuthorizePayment(params("", "t", "5.00")).getErrorCode());
        assertEquals(104, validator.validateAuthorizePayment(params("k", null, "5.00")).getErrorCode());
        assertEquals(0, validator.validateAuthorizePayment(params("k", "t", "5.00")).getErrorCode());
        assertTrue(validator.validateAuthorizePayment(params("k", "t", "5.00")).getErrorMessage() == null);
    }

    @Test
    public void unreadableServerAnswerReachesTheRequestListener() throws Exception {
        List<String> answers = new CopyOnWriteArrayList<>();
        try (LocalServer proxy = new LocalServer() {
            @Override
            protected Response answer(Request request) {
                return new Response(502, "text/html", "<html>Bad gateway</html>".getBytes());
            }
        }) {
            System.setProperty("payu.threeds.server.url", proxy.url());
            new ThreeDSDataSource(CONFIG, params("k", "t", "5.00"), false, false).startRequest(new ApiResponseListener() {
                public void initiateRequest(HashMap<String, String> header, RequestListener listener) { }
                public void onSuccess(Object responseInfo) { answers.add("success"); }
                public void handleError(int errorCode, String errorMessage) { answers.add(errorCode + " " + errorMessage); }
            }, ApiType.BinInfo);
            ThreeDsFlowTest.await(() -> !answers.isEmpty());
        }
        assertTrue(answers.toString(), answers.size() == 1 && answers.get(0).startsWith("502 Invalid response for BinInfo"));
    }

    static PaymentParams params(String key, String txnId, String amount) {
        PaymentParams params = new PaymentParams();
        params.setKey(key);
        params.setTxnId(txnId);
        params.setAmount(amount);
        return params;
    }
}
