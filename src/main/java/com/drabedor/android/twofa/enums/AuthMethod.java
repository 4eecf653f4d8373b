package com.drabedor.android.twofa.enums;

/**
 * The card network of a card payment; its lower-case name names the card image (mk_{name}.png).
 */
public enum AuthMethod {
    VISA, MASTERCARD, RUPAY, AMEX;

    /** The network of this name, or null when unknown. */
    public static AuthMethod fromString(String name) {
        for (AuthMethod method : values()) {
            if (method.name().equalsIgnoreCase(name)) {
                return method;
            }
        }
        return null;
    }
}
