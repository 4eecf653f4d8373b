/*
 * Turns a loosely typed parameter map into a CustomBrowserConfig. parse first runs
 * CustomBrowserParamValidator over the same map, and on failure copies its message and stops
 * without building a config. Otherwise it builds the config from key and transaction_id and copies
 * each recognised entry of the nested cb_config map onto it. Callers should call parse before
 * reading getConfig, isValid or getErrorMessage; parse returns this so the calls can be chained.
 */
package com.payu.custombrowser.parser;

import com.payu.custombrowser.bean.CustomBrowserConfig;
import com.payu.custombrowser.util.ValueUtils;

import java.util.HashMap;

public class CustomBrowserConfigParser {

    /**
     * Caller's map, kept by reference and read by both the validator and parse.
     */
    public final HashMap<String , Object> params;

    /**
     * Starts true, so isValid reports true until parse finds a validation failure.
     */
    public boolean valid = true;
    public String errorMessage;
    /**
     * Stays null when validation fails; set only at the end of a successful parse.
     */
    public CustomBrowserConfig config;


    public CustomBrowserConfigParser(HashMap<String, Object> params) {
        this.params = params;
    }


    /**
     * Returns this in both outcomes, so the caller must check isValid before trusting getConfig.
     */
    public CustomBrowserConfigParser parse(){

        //Validate
        CustomBrowserParamValidator validator = new CustomBrowserParamValidator(params).validate();
        // On failure the validator's first error is copied and parse returns early, leaving config
        // null.
        if(!validator.isValid()){
            valid = false;
            errorMessage = validator.getErrorMessage();
            return this;
        }

        String key; //Mandatory
        String transactionId; //Mandatory

        // The validator has already rejected a missing or empty key or transaction_id, so these
        // reads always have entries behind them.
        key = ValueUtils.getString(params.get("key"));
        transactionId = ValueUtils.getString(params.get("transaction_id"));

        CustomBrowserConfig browserConfig = new CustomBrowserConfig(key, transactionId);

        // The validator already required cb_config to be a HashMap instance, so this cast relies
        // on validate running first.
        HashMap<String, Object> cbConfig = (HashMap<String, Object>) params.get("cb_config");
        if (cbConfig != null) {
            // Each optional setting is applied only when its key is present; absent keys leave the
            // config's own defaults. A key that is present but maps to null still reaches the
            // setter.
            if (cbConfig.containsKey("post_data"))
                browserConfig.setPayuPostData(ValueUtils.getString(cbConfig.get("post_data")));

            if (cbConfig.containsKey("url"))
                browserConfig.setPostURL(ValueUtils.getString(cbConfig.get("url")));

            // Boolean.parseBoolean yields true only for the text "true" in any letter case, so
            // "TRUE" gives true while "yes", "1" or null give false.
            if (cbConfig.containsKey("view_port_wide_enable"))
                browserConfig.setViewPortWideEnable(Boolean.parseBoolean(ValueUtils.getString(cbConfig.get("view_port_wide_enable"))));

            if (cbConfig.containsKey("auto_approve"))
                browserConfig.setAutoApprove(Boolean.parseBoolean(ValueUtils.getString(cbConfig.get("auto_approve"))));

            if (cbConfig.containsKey("auto_select_otp"))
                browserConfig.setAutoSelectOTP(Boolean.parseBoolean(ValueUtils.getString(cbConfig.get("auto_select_otp"))));

            if (cbConfig.containsKey("internet_restored_window_ttl"))
                browserConfig.setInternetRestoredWindowTTL(ValueUtils.parse(ValueUtils.getString(cbConfig.get("internet_restored_window_ttl"))));

            if (cbConfig.containsKey("sdk_version_name"))
                browserConfig.setSdkVersionName(ValueUtils.getString(cbConfig.get("sdk_version_name")));

            if (cbConfig.containsKey("merchant_checkout_activity_path"))
                browserConfig.setMerchantCheckoutActivityPath(ValueUtils.getString(cbConfig.get("merchant_checkout_activity_path")));

            if (cbConfig.containsKey("html_data"))
               browserConfig.setHtmlData(ValueUtils.getString(cbConfig.get("html_data")));

            if (cbConfig.containsKey("cbdrawer_custom_menu"))
                browserConfig.setCbDrawerCustomMenu(ValueUtils.parse(ValueUtils.getString(cbConfig.get("cbdrawer_custom_menu"))));

            if (cbConfig.containsKey("gms_provider_updated_status"))
                browserConfig.setGmsProviderUpdatedStatus(ValueUtils.parse(ValueUtils.getString(cbConfig.get("gms_provider_updated_status"))));

            if (cbConfig.containsKey("react_version"))
                browserConfig.setReactVersion(ValueUtils.getString(cbConfig.get("react_version")));

            if (cbConfig.containsKey("disable_intentseamless_failure"))
                browserConfig.setDisableIntentSeamlessFailure(ValueUtils.parse(ValueUtils.getString(cbConfig.get("disable_intentseamless_failure"))));

            if (cbConfig.containsKey("disable_backbutton_dialog"))
                browserConfig.setDisableBackButtonDialog(Boolean.parseBoolean(ValueUtils.getString(cbConfig.get("disable_backbutton_dialog"))));

            if (cbConfig.containsKey("enable_ssl_dialog"))
                browserConfig.setEnableSslDialog(Boolean.parseBoolean(ValueUtils.getString(cbConfig.get("enable_ssl_dialog"))));

            if (cbConfig.containsKey("email"))
                browserConfig.setEmail(ValueUtils.getString(cbConfig.get("email")));

            if (cbConfig.containsKey("first_name"))
                browserConfig.setFirstName(ValueUtils.getString(cbConfig.get("first_name")));

            if (cbConfig.containsKey("last_name"))
                browserConfig.setLastName(ValueUtils.getString(cbConfig.get("last_name")));

            if (cbConfig.containsKey("sms_permission"))
                browserConfig.setMerchantSMSPermission(Boolean.parseBoolean(ValueUtils.getString(cbConfig.get("sms_permission"))));

            if (cbConfig.containsKey("package_name_for_specific_app"))
                browserConfig.setPackageNameForSpecificApp(ValueUtils.getString(cbConfig.get("package_name_for_specific_app")));

            if (cbConfig.containsKey("payment_type"))
                browserConfig.setPaymentType(ValueUtils.getString(cbConfig.get("payment_type")));

            if (cbConfig.containsKey("phone_pe_user_cache_enabled"))
                browserConfig.setIsPhonePeUserCacheEnabled(ValueUtils.parse(ValueUtils.getString(cbConfig.get("phone_pe_user_cache_enabled"))));

            if (cbConfig.containsKey("sdk_version_name"))
                browserConfig.setSdkVersionName(ValueUtils.getString(cbConfig.get("sdk_version_name")));

            if (cbConfig.containsKey("merchant_response_timeout"))
                browserConfig.setMerchantResponseTimeout(ValueUtils.parse(ValueUtils.getString(cbConfig.get("merchant_response_timeout"))));

        }

        // Published only after every entry is copied, so getConfig never returns a partly filled
        // config.
        this.config = browserConfig;

        return this;
    }

    public CustomBrowserConfig getConfig() {
        return config;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isValid() {
        return valid;
    }

}
