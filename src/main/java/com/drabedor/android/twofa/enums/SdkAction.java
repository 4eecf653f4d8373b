package com.drabedor.android.twofa.enums;

/**
 * The operations a merchant app starts through the SDK ("action" extra).
 */
public enum SdkAction {
    CHANGE_PAYPIN, ENABLE_BIOMETRICS, DISABLE_BIOMETRICS;

    /** The action of this name, or null when unknown. */
    public static SdkAction fromString(String name) {
        for (SdkAction action : values()) {
            if (action.name().equalsIgnoreCase(name)) {
                return action;
            }
        }
        return null;
    }
}
