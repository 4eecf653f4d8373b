/*
 * Builds one CustomNote for each input map that carries a String under custom_note, pairing it
 * with the PaymentType values named in custom_note_category. The output keeps the input order.
 */
package com.payu.checkoutpro.parser.utils;

import com.payu.base.models.CustomNote;
import com.payu.base.models.PaymentType;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.collections.CollectionsKt;

public final class CustomNoteParser {

    public static final CustomNoteParser instance = new CustomNoteParser();

    public final ArrayList<CustomNote> parseCustomNotes(ArrayList<HashMap<String, Object>> customNoteObject) {
        ArrayList<CustomNote> customNotes = new ArrayList();

        // Null maps in the list are skipped by filterNotNull.
        for (HashMap<String, Object> map : CollectionsKt.filterNotNull(customNoteObject)) {
            Object object = map.get("custom_note");
            String customNote = object instanceof String ? (String) object : null;
            // An entry whose note is absent or not a String is dropped entirely, its categories
            // included.
            if (customNote != null) {
                ArrayList<PaymentType> arrayList = new ArrayList();
                Object object2 = map.get("custom_note_category");
                ArrayList<Object> arrayList2 = object2 instanceof ArrayList ? (ArrayList<Object>) object2 : null;
                if (arrayList2 != null) {
                    for (Object obj : arrayList2) {
                        // Each category must be a String that exactly names a PaymentType
                        // constant. Otherwise the cast or valueOf throws, and the method returns
                        // no list at all.
                        arrayList.add(PaymentType.valueOf((String) obj));
                    }
                }
                customNotes.add(new CustomNote(customNote, arrayList));
            }
        }
        return customNotes;
    }
}
