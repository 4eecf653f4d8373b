/*
 * Checks that a parameter map has the entries CustomBrowserConfigParser needs before it builds a
 * config. validate tests, in order, key, transaction_id, cb_config and then post_data and url
 * inside cb_config. It stops at the first failure, recording valid as false and one error message.
 */
package com.payu.custombrowser.parser;

import android.text.TextUtils;

import com.payu.custombrowser.util.ValueUtils;

import java.util.HashMap;

public class CustomBrowserParamValidator {

    public final HashMap<String, Object> params;

    /**
     * Starts true and only ever changes to false, so a validator that was never run reports valid.
     */
    public boolean valid = true;
    public String errorMessage;


    public CustomBrowserParamValidator(HashMap<String, Object> params) {
        this.params = params;
    }

    public CustomBrowserParamValidator validate(){

        if(!params.containsKey("key")) {
            valid = false;
            errorMessage = "Mandatory param key is missing";
            return this;
        } else if(TextUtils.isEmpty(ValueUtils.getString(params.get("key")))){
            valid = false;
            errorMessage = "Mandatory param key is missing";
            return this;
        }

        if(!params.containsKey("transaction_id")) {
            valid = false;
            errorMessage = "Mandatory param transaction_id is missing";
            return this;
        } else if(TextUtils.isEmpty(ValueUtils.getString(params.get("transaction_id")))){
            valid = false;
            errorMessage = "Mandatory param transaction_id is missing";
            return this;
        }

        // A missing key, a null value or a value that is not a HashMap all give the same error; a
        // subclass such as LinkedHashMap passes the instanceof test.
        if(!params.containsKey("cb_config") || params.get("cb_config") == null || !(params.get("cb_config") instanceof HashMap)) {
            valid = false;
            errorMessage = "Invalid param cb_config";
            return this;
        }

        try{
            HashMap<String, Object> cbConfig = (HashMap<String, Object>) params.get("cb_config");
            if(cbConfig != null){
                //Now validation is done for mandatory params of cb_config
                if(!cbConfig.containsKey("post_data")){
                    valid = false;
                    errorMessage = "Mandatory param post_data is missing";
                    return this;
                }
                if(!cbConfig.containsKey("url")){
                    valid = false;
                    errorMessage = "Mandatory param url is missing";
                    return this;
                }
            }

        } catch (ClassCastException cce){
            valid = false;
            errorMessage = "Invalid param cb_config";
            return this;
        }

        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isValid() {
        return valid;
    }

}
