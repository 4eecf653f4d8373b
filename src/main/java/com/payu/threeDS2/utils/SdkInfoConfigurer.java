package com.payu.threeDS2.utils;

import com.payu.paymentparamhelper.PaymentParams;

import java.util.Arrays;

public final class SdkInfoConfigurer {
    /**
     * Configures the SdkInfo parameters in the PaymentParamHelper using the values
     * from EncryptionData.
     *
     * @param paymentParamHelper The PaymentParamHelper instance to be configured.
     * @param encryptionData     The EncryptionData containing the SdkInfo values.
     */

    public final void configureSdkInfo(com.payu.threedsbase.data.EncryptionData encryptionData, PaymentParams paymentParamHelper) {
        // Create an instance of SdkInfo and set its values from EncryptionData
        com.payu.paymentparamhelper.threeDS2Params.SdkInfo sdkInfo = new com.payu.paymentparamhelper.threeDS2Params.SdkInfo();
        sdkInfo.setSdkEncData(encryptionData.getSdkEncData());
        sdkInfo.setSdkAppId(encryptionData.getSdkAppId());
        sdkInfo.setSdkReferenceNumber(encryptionData.getSdkReferenceNumber());
        sdkInfo.setSdkTransId(encryptionData.getSdkTransId());
        sdkInfo.setSdkMaxTimeout("05");

        // Create the SDK ephemeral public key and set its values from EncryptionData
        com.payu.paymentparamhelper.threeDS2Params.SdkEphemPubKey appInfo = new com.payu.paymentparamhelper.threeDS2Params.SdkEphemPubKey();
        appInfo.setCrv(encryptionData.getCrv());
        appInfo.setKty(encryptionData.getKty());
        appInfo.setX(encryptionData.getX());
        appInfo.setY(encryptionData.getY());
        sdkInfo.setSdkEphemPubKey(appInfo);

        // Create and set the device render options
        com.payu.paymentparamhelper.threeDS2Params.DeviceRenderOptions acceptInfo = new com.payu.paymentparamhelper.threeDS2Params.DeviceRenderOptions();
        acceptInfo.setSdkInterface("03");
        acceptInfo.setSdkUiType(Arrays.asList("05", "01", "02", "03", "04"));
        sdkInfo.setDeviceRenderOptions(acceptInfo);

        // Set the sdkInfo in the PaymentParamHelper
        paymentParamHelper.setSdkInfo(sdkInfo);

        // Configure the SDK platform data in the PaymentParamHelper
        String currentPlatformData = paymentParamHelper.getSdkPlatformData();
        org.json.JSONArray paymentPlatformData = new org.json.JSONArray();
        org.json.JSONObject sdkPlatformDataObject = new org.json.JSONObject();

        try {
            // Handle the case when the current platform data is null
            paymentPlatformData = currentPlatformData == null ? new org.json.JSONArray() : new org.json.JSONArray(currentPlatformData);
            sdkPlatformDataObject.put("platform", "android");
            sdkPlatformDataObject.put("name", "ThreeDS");
            sdkPlatformDataObject.put("version", "1.0.7");
            paymentPlatformData.put(sdkPlatformDataObject);
        } catch (org.json.JSONException jsonException) {
        }

        // Set the updated sdkPlatformData in the PaymentParamHelper
        paymentParamHelper.setSdkPlatformData(paymentPlatformData.toString());
    }

}
