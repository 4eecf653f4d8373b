/*
 * Turns one QuickPayData record for a stored card into a one-item list holding a SavedCardOption.
 * The option carries bank name and number, token, bank status, card type and scheme, and extra
 * parameters built by PaymentUtils.
 */
package com.payu.checkoutpro.RECoverter;

import com.payu.base.models.CardBinInfo;
import com.payu.base.models.CardType;
import com.payu.base.models.PaymentOption;
import com.payu.base.models.PaymentType;
import com.payu.base.models.SavedCardOption;
import com.payu.checkoutpro.utils.PaymentUtils;
import com.payu.india.Model.QuickPay.QuickPayData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.text.StringsKt;

public final class SavedCardConverter {

    public static final SavedCardConverter instance = new SavedCardConverter();

    /**
     * This method takes in QuickPayData and gives PaymentOptions
     */
    public final ArrayList<PaymentOption> toSavedCardOptions(QuickPayData quickPayData) {
        SavedCardOption savedCardOption = new SavedCardOption();
        ArrayList<PaymentOption> paymentOptions = new ArrayList<PaymentOption>();

        String bankAndNumber = quickPayData.getBankAndNumber();
        // Splits on every hyphen with no limit: "HDFC-1234" gives ["HDFC", "1234"], while "A-B-C"
        // gives three parts.
        List<String> params1 = bankAndNumber == null ? null : StringsKt.split(bankAndNumber, new String[]{"-"}, false, 0);
        // Only a two-part result is used. With a null input or any other part count, bank name and
        // number stay unset, and that unset bank name is what buildOtherParams later receives.
        boolean result = params1 != null && params1.size() == 2;

        if (result) {
            savedCardOption.setCardNumber(params1.get(1));
            savedCardOption.setBankName(params1.get(0));
        }

        savedCardOption.setBankDown(quickPayData.getBankStatus());

        CardBinInfo cardBinInfo = new CardBinInfo();
        // Uppercasing with Locale.ROOT keeps the match independent of the device locale. A card
        // type with no matching CardType constant makes valueOf throw, which aborts the whole
        // conversion.
        cardBinInfo.setCardType(CardType.valueOf(quickPayData.getCardType().toUpperCase(Locale.ROOT)));
        cardBinInfo.setCardScheme(PaymentUtils.instance.toCardScheme(quickPayData.getCardScheme()));
        savedCardOption.setCardBinInfo(cardBinInfo);

        savedCardOption.setCardToken(quickPayData.getToken());
        savedCardOption.setTokenTxn(quickPayData.getTokenTxn());
        savedCardOption.setPaymentType(PaymentType.CARD);
        savedCardOption.setOtherParams(PaymentUtils.instance.buildOtherParams("cc", savedCardOption.getBankName()));
        savedCardOption.setUserCredential(quickPayData.getUserCredential());

        paymentOptions.add(savedCardOption);
        return paymentOptions;
    }

}
