package com.payu.checkoutpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.payu.base.models.CardScheme;
import com.payu.base.models.CardType;
import com.payu.base.models.CustomNote;
import com.payu.base.models.PaymentType;
import com.payu.base.models.SavedCardOption;
import com.payu.base.models.UPIOption;
import com.payu.checkoutpro.RECoverter.SavedCardConverter;
import com.payu.checkoutpro.RECoverter.UpiConverter;
import com.payu.checkoutpro.handlers.PaymentFilters;
import com.payu.checkoutpro.parser.utils.CustomNoteParser;
import com.payu.india.Model.PaymentOption;
import com.payu.india.Model.PaymentProductDetails;
import com.payu.india.Model.QuickPay.QuickPayData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CheckoutHelpersTest {

    private static QuickPayData quickPay(String bankAndNumber, boolean bankStatus, String token) {
        QuickPayData data = new QuickPayData();
        data.setBankAndNumber(bankAndNumber);
        data.setBankStatus(bankStatus);
        data.setToken(token);
        return data;
    }

    @Test
    public void savedCardConverterBuildsTheCardOption() {
        QuickPayData data = quickPay("HDFC-4012XXXXXXXX1881", true, "tok_81");
        data.setCardType("dc");
        data.setCardScheme("visa");
        data.setTokenTxn(true);
        data.setUserCredential("merchant:user");
        SavedCardOption card = (SavedCardOption) SavedCardConverter.instance.toSavedCardOptions(data).get(0);
        assertEquals("4012XXXXXXXX1881", card.getCardNumber());
        assertEquals("HDFC", card.getBankName());
        assertTrue(card.isBankDown());
        assertEquals(CardType.DC, card.getCardBinInfo().getCardType());
        assertEquals(CardScheme.VISA, card.getCardBinInfo().getCardScheme());
        assertEquals("tok_81", card.getCardToken());
        assertEquals(Boolean.TRUE, card.getTokenTxn());
        assertEquals("merchant:user", card.getUserCredential());
        assertEquals(PaymentType.CARD, card.getPaymentType());
        assertEquals("cc", card.getOtherParams().get("pg"));
        assertEquals("HDFC", card.getOtherParams().get("bankCode"));
        data.setCardScheme("diners club");
        data.setBankAndNumber("4012XXXXXXXX1881");
        card = (SavedCardOption) SavedCardConverter.instance.toSavedCardOptions(data).get(0);
        assertEquals(CardScheme.UNKNOWN, card.getCardBinInfo().getCardScheme());
        assertEquals(null, card.getCardNumber());
    }

    @Test
    public void upiConverterBuildsTheUpiOption() {
        UPIOption upi = (UPIOption) UpiConverter.instance.toUpiOptions(quickPay("ICICI-anita", true, "anita@okicici")).get(0);
        assertEquals("ICICI", upi.getBankName());
        assertFalse(upi.isBankDown());
        assertEquals("anita@okicici", upi.getVpa());
        assertEquals(PaymentType.UPI, upi.getPaymentType());
        assertEquals("upi", upi.getOtherParams().get("pg"));
        assertEquals("ICICI", upi.getOtherParams().get("bankCode"));
        assertTrue(((UPIOption) UpiConverter.instance.toUpiOptions(quickPay(null, false, "a@b")).get(0)).isBankDown());
    }

    @Test
    public void filtersKeepListedCodesAndSupportedStates() {
        ArrayList<PaymentProductDetails> list = new ArrayList<>(Arrays.asList(
                new PaymentProductDetails("HDFC"), new PaymentProductDetails("SBIN"), new PaymentProductDetails(null)));
        PaymentFilters.INSTANCE.retainByCodes(list, new String[]{"SBIN", "AXIB"});
        assertEquals(1, list.size());
        assertEquals("SBIN", list.get(0).getCode());
        assertTrue(PaymentFilters.INSTANCE.isSupportedState(new PaymentOption("VPAEligibility")));
        assertFalse(PaymentFilters.INSTANCE.isSupportedState(new PaymentOption("default")));
        assertFalse(PaymentFilters.INSTANCE.isSupportedState(new PaymentOption(null)));
    }

    private static HashMap<String, Object> note(String text, String... categories) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("custom_note", text);
        map.put("custom_note_category", new ArrayList<Object>(Arrays.asList(categories)));
        return map;
    }

    @Test
    public void customNotesMapTheirCategories() {
        ArrayList<HashMap<String, Object>> notes = new ArrayList<>();
        notes.add(note("No fee on UPI", "UPI", "NB"));
        notes.add(null);
        notes.add(new HashMap<>());
        List<CustomNote> parsed = CustomNoteParser.instance.parseCustomNotes(notes);
        assertEquals(1, parsed.size());
        assertEquals("No fee on UPI", parsed.get(0).getCustomNote());
        assertEquals(Arrays.asList(PaymentType.UPI, PaymentType.NB), parsed.get(0).getCustomNoteCategory());
        notes.add(note("Cash", "CASH"));
        try {
            CustomNoteParser.instance.parseCustomNotes(notes);
            throw new AssertionError("unknown category accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("CASH"));
        }
    }
}
