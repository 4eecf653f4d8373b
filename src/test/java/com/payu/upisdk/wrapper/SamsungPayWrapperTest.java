package com.payu.upisdk.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.payu.upisdk.PaymentOption;
import com.payu.upisdk.UpiSdkState;
import com.payu.upisdk.callbacks.PayUUPICallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SamsungPayWrapperTest {

    private final List<String> calls = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        UpiSdkState.SINGLETON.availablePaymentOptions.clear();
        UpiSdkState.SINGLETON.activeWrapper = null;
        UpiSdkState.SINGLETON.payUUPICallback = new PayUUPICallback() {
            public void onPaymentSuccess(String payuResponse, String merchantResponse) {
                calls.add("success " + payuResponse);
            }

            public void onPaymentFailure(String payuResponse, String merchantResponse) {
                calls.add("failure " + payuResponse);
            }

            public void isPaymentOptionAvailable(boolean isAvailable, PaymentOption paymentOption) {
                calls.add("available " + isAvailable + " " + paymentOption);
            }
        };
    }

    @Test
    public void availableThenPaymentSucceeds() {
        installSamsungPay();
        SamsungPayWrapper wrapper = new SamsungPayWrapper();
        wrapper.checkAvailability(context, "250.00", "9876543210", "gw-merchant-1");
        assertEquals(List.of("available true SAMSUNGPAY"), calls);
        assertTrue(UpiSdkState.SINGLETON.availablePaymentOptions.contains("SAMSUNGPAY"));
        assertSame(wrapper, UpiSdkState.SINGLETON.activeWrapper);

        UpiSdkState.SINGLETON.activeWrapper.startPayment(activity(), "key=smsplus&txnid=txn-9&amount=250.00");
        assertEquals("success {\"status\":\"success\",\"txnid\":\"txn-9\",\"amount\":\"250.00\"}", calls.get(1));
    }

    @Test
    public void paymentForAnotherAmountFails() {
        installSamsungPay();
        SamsungPayWrapper wrapper = new SamsungPayWrapper();
        wrapper.checkAvailability(context, "250.00", "9876543210", "gw-merchant-1");
        wrapper.startPayment(activity(), "key=smsplus&txnid=txn-9&amount=999.00");
        assertTrue(calls.get(1), calls.get(1).startsWith("failure {\"status\":\"failure\",\"txnid\":\"txn-9\""));
    }

    @Test
    public void notInstalledOrBadInputIsUnavailable() {
        SamsungPayWrapper wrapper = new SamsungPayWrapper();
        wrapper.checkAvailability(context, "250.00", "9876543210", "gw-merchant-1");
        installSamsungPay();
        wrapper.checkAvailability(context, "0", "9876543210", "gw-merchant-1");
        assertEquals(List.of("available false SAMSUNGPAY", "available false SAMSUNGPAY"), calls);
        assertFalse(UpiSdkState.SINGLETON.availablePaymentOptions.contains("SAMSUNGPAY"));
    }

    @Test
    public void addOnAbsentIsUnavailableAndItsPaymentFails() throws Exception {
        installSamsungPay();
        BasePaymentWrapper wrapper = (BasePaymentWrapper) new WithoutAddOn().loadClass(SamsungPayWrapper.class.getName())
                .getDeclaredConstructor().newInstance();
        wrapper.checkAvailability(context, "250.00", "9876543210", "gw-merchant-1");
        wrapper.startPayment(activity(), "txnid=txn-9&amount=250.00");
        assertEquals("available false SAMSUNGPAY", calls.get(0));
        assertTrue(calls.get(1), calls.get(1).startsWith("failure java.lang.NullPointerException"));
        assertTrue(UpiSdkState.SINGLETON.availablePaymentOptions.isEmpty());
    }

    private void installSamsungPay() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.samsung.android.spay";
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    // An app without the Samsung Pay add-on: defines the wrapper itself and cannot load the add-on
    private static final class WithoutAddOn extends ClassLoader {
        WithoutAddOn() {
            super(SamsungPayWrapperTest.class.getClassLoader());
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (name.startsWith("com.payu.samsungpay.")) {
                throw new ClassNotFoundException(name);
            }
            if (!name.startsWith(SamsungPayWrapper.class.getName())) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) {
                    return loaded;
                }
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
    }
}
