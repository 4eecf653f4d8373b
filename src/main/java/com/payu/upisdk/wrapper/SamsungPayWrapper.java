/*
 * Connects the SDK to an optional Samsung Pay class that is loaded by name at runtime and driven
 * only through reflection. checkAvailability builds that class with this wrapper's
 * InvocationHandler and asks it to check availability. startPayment then calls makePayment on the
 * instance stored by that step, so checkAvailability must run first. Results come back through the
 * handler, which forwards them to the shared PayUUPICallback and updates UpiSdkState's available
 * options and active wrapper.
 */
package com.payu.upisdk.wrapper;

import android.app.Activity;
import android.content.Context;

import com.payu.upisdk.PaymentOption;
import com.payu.upisdk.UpiSdkState;
import com.payu.upisdk.bean.UpiConfig;
import com.payu.upisdk.callbacks.PayUUPICallback;
import com.payu.upisdk.util.Debugger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;

public class SamsungPayWrapper extends BasePaymentWrapper {
    /**
     * Set only in checkAvailability; while it is null, startPayment throws inside its try and
     * reports a payment failure.
     */
    public Object samsungWrapper;
    /**
     * Within this class it is only written, rebuilt on each startPayment from the post data.
     */
    public UpiConfig upiConfig;

    @Override
    public void startPayment(Activity activity, String postDataString) {

        try {
            // reassign the callback if its passed
            PayUUPICallback callback = UpiSdkState.SINGLETON.payUUPICallback;
            if (callback != null)
                this.callback = callback;

            upiConfig = new UpiConfig();
            upiConfig.setPayuPostData(postDataString);

            // The signature must match makePayment(Activity, String) exactly, or
            // NoSuchMethodException sends control to the catch block.
            Method method = samsungWrapper.getClass().getMethod("makePayment",
                    new Class[]{Activity.class, String.class});
            Debugger.log("Class Name: " + getClass().getCanonicalName() + "Sampay Methods" + Arrays.toString(samsungWrapper.getClass().getMethods()));
            Debugger.log("Class Name: " + getClass().getCanonicalName() + "Sampay Methods Length" + samsungWrapper.getClass().getMethods().length);
            // An exception thrown inside makePayment arrives wrapped in InvocationTargetException,
            // and that wrapper's string becomes the failure message.
            method.invoke(samsungWrapper, activity, postDataString);

        } catch (Exception exception) {
            exception.printStackTrace();
            if (this.callback != null)
                this.callback.onPaymentFailure(String.valueOf(exception), null);
        }
    }

    // Receives the Samsung Pay wrapper's callbacks by method name
    public final InvocationHandler invocationHandler = new InvocationHandler() {
        // Callback names are compared ignoring case, and unmatched names fall through to return
        // null. Concatenating with an empty string turns a null args[0] into the text "null".
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {

            if (method.getName().equalsIgnoreCase("onSamsungPaySuccess")) {
                Debugger.log("Class Name: " + SamsungPayWrapper.class.getCanonicalName() + "Sampay PAYMENT_OPTION_SUCCESS");
                if (callback != null)
                    callback.onPaymentSuccess("" + args[0], null);
            } else if (method.getName().equalsIgnoreCase("onSamsungPayFailure")) {

                if (callback != null)
                    callback.onPaymentFailure("" + args[0], null);

            } else if (method.getName().equalsIgnoreCase("onSamsungPayInitialisationSuccess")) {

                Debugger.log("Class Name: " + SamsungPayWrapper.class.getCanonicalName() + "Sampay ispaymentoption available init sucess upidk samsung");
                UpiSdkState.SINGLETON.availablePaymentOptions.add(PaymentOption.SAMSUNGPAY.getPaymentName());

                // Makes this instance the SDK-wide active wrapper, so the callback reached through
                // activeWrapper is this object's own callback.
                UpiSdkState.SINGLETON.activeWrapper = SamsungPayWrapper.this;
                if (callback != null)
                    UpiSdkState.SINGLETON.activeWrapper.callback.isPaymentOptionAvailable(true, PaymentOption.SAMSUNGPAY);

            } else if (method.getName().equalsIgnoreCase("onSamsungPayInitialisationFailure")) {

                // Reads args[1], so this callback needs at least two arguments.
                Debugger.log("Class Name: " + SamsungPayWrapper.class.getCanonicalName() + "Sampay ispaymentoption available init failure upidk sam wrapper 0: " + args[0] + "  1:" + args[1]);

                if (callback != null)
                    callback.isPaymentOptionAvailable(false, PaymentOption.SAMSUNGPAY);
                UpiSdkState.SINGLETON.availablePaymentOptions.remove(PaymentOption.SAMSUNGPAY.getPaymentName());
            }
            return null;
        }
    };

    @Override
    public void checkAvailability(Context context, String txnAmount, String phoneNumber, String gatewayMerchantId) {

        // reassign the callback if its passed
        PayUUPICallback callback = UpiSdkState.SINGLETON.payUUPICallback;
        if (callback != null)
            this.callback = callback;


        try {
            // Loading by name lets the SDK run without the Samsung Pay module; a missing class
            // lands in the catch and reports the option as unavailable.
            Constructor constructor = SamsungPayWrapper.class.getClassLoader().
                    loadClass("com.payu.samsungpay.SamsungWrapper").getDeclaredConstructor(InvocationHandler.class);

            // Allows the constructor to be called even when it is not public.
            constructor.setAccessible(true);

            // Passing invocationHandler is how the loaded class delivers its results to invoke
            // above. Each call replaces any earlier instance.
            samsungWrapper = constructor.newInstance(invocationHandler);

            Method method = samsungWrapper.getClass().getMethod("checkSamsungPayAvailability",
                    new Class[]{String.class, String.class, String.class, Context.class});
            // The loaded method takes Context last, unlike this method's parameter order.
            method.invoke(samsungWrapper, txnAmount, phoneNumber, gatewayMerchantId, context);

        } catch (Exception exception) {
            Debugger.log("Class Name: " + SamsungPayWrapper.class.getCanonicalName() + "Sampay ca exception " + exception.getMessage());
            exception.printStackTrace();
            if (this.callback != null)
                this.callback.isPaymentOptionAvailable(false, PaymentOption.SAMSUNGPAY);
        }
    }


}
