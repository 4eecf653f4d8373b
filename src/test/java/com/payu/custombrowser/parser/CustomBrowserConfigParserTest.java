package com.payu.custombrowser.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.payu.custombrowser.bean.CustomBrowserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CustomBrowserConfigParserTest {

    private static HashMap<String, Object> params() {
        HashMap<String, Object> cbConfig = new HashMap<>();
        cbConfig.put("post_data", "key=smsplus&txnid=txn-5&amount=10.00");
        cbConfig.put("url", "https://bank.example/pay");
        cbConfig.put("auto_approve", "true");
        cbConfig.put("merchant_response_timeout", "30");
        cbConfig.put("cbdrawer_custom_menu", "x1");
        cbConfig.put("react_version", 72);
        HashMap<String, Object> params = new HashMap<>();
        params.put("key", "smsplus");
        params.put("transaction_id", "txn-5");
        params.put("cb_config", cbConfig);
        return params;
    }

    @Test
    public void completeMapGivesConfig() {
        CustomBrowserConfigParser parser = new CustomBrowserConfigParser(params()).parse();
        assertTrue(parser.isValid());
        CustomBrowserConfig config = parser.getConfig();
        assertEquals("smsplus", config.getMerchantKey());
        assertEquals("txn-5", config.getTransactionId());
        assertEquals("key=smsplus&txnid=txn-5&amount=10.00", config.getPayuPostData());
        assertEquals("https://bank.example/pay", config.getPostURL());
        assertTrue(config.isAutoApprove());
        assertFalse(config.isAutoSelectOTP());
        assertEquals(30, config.getMerchantResponseTimeout());
        assertEquals(0, config.getCbDrawerCustomMenu());
        assertEquals("72", config.getReactVersion());
    }

    @Test
    public void missingOrWrongFieldsGiveTheirMessage() {
        String[][] cases = {
                {"key", null, "Mandatory param key is missing"},
                {"key", "", "Mandatory param key is missing"},
                {"transaction_id", null, "Mandatory param transaction_id is missing"},
                {"cb_config", "not a map", "Invalid param cb_config"},
                {"cb_config", null, "Invalid param cb_config"},
                {"post_data", null, "Mandatory param post_data is missing"},
                {"url", null, "Mandatory param url is missing"},
        };
        for (String[] c : cases) {
            HashMap<String, Object> params = params();
            HashMap<String, Object> target = params.containsKey(c[0]) ? params : (HashMap<String, Object>) params.get("cb_config");
            if (c[1] == null) {
                target.remove(c[0]);
            } else {
                target.put(c[0], c[1]);
            }
            CustomBrowserConfigParser parser = new CustomBrowserConfigParser(params).parse();
            assertFalse(c[0], parser.isValid());
            assertEquals(c[2], parser.getErrorMessage());
            assertNull(parser.getConfig());
        }
    }
}
