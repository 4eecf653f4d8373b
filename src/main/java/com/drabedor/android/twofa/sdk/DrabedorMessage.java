package com.drabedor.android.twofa.sdk;

import org.json.JSONObject;

/**
 * A message to the merchant app: type 1 status (reference_id, status, source, code, message),
 * type 2 event (reference_id, screen, event).
 */
public class DrabedorMessage {
    public final int type;
    public final JSONObject data;

    public DrabedorMessage(int type, JSONObject data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public JSONObject getData() {
        return data;
    }

    @Override
    public String toString() {
        return type + " " + data;
    }
}
