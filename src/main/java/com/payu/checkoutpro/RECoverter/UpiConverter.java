/*
 * Turns one QuickPayData record for a UPI handle into a one-item list holding a UPIOption. The
 * record's token becomes the VPA, and the bank name goes into the extra parameters.
 */
package com.payu.checkoutpro.RECoverter;

import com.payu.base.models.PaymentOption;
import com.payu.base.models.PaymentType;
import com.payu.base.models.UPIOption;
import com.payu.india.Model.QuickPay.QuickPayData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.text.StringsKt;

public final class UpiConverter {

    public static final UpiConverter instance = new UpiConverter();

    public final ArrayList<PaymentOption> toUpiOptions(QuickPayData quickPayData) {
        UPIOption upiOptions = new UPIOption();
        ArrayList<PaymentOption> paymentOptions = new ArrayList<PaymentOption>();

        String bankAndNumber = quickPayData.getBankAndNumber();
        List<String> params1 = bankAndNumber == null ? null : StringsKt.split(bankAndNumber, new String[]{"-"}, false, 0);

        boolean result = params1 != null && params1.size() == 2;

        // Only the first of exactly two hyphen-separated parts is kept: for "BANK-xyz" the bank
        // name becomes "BANK" and "xyz" is ignored.
        if (result) {
            upiOptions.setBankName(params1.get(0));
        }

        String bankName = upiOptions.getBankName();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("pg", "upi");
        // The entry is stored even when the split did not give two parts, so bankCode then holds
        // the option's unset bank name.
        map.put("bankCode", bankName);
        upiOptions.setOtherParams(map);
        upiOptions.setBankDown(!quickPayData.getBankStatus());
        upiOptions.setPaymentType(PaymentType.UPI);
        upiOptions.setVpa(quickPayData.getToken());

        paymentOptions.add(upiOptions);
        return paymentOptions;
    }
}
