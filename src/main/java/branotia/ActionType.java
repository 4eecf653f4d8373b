/*
 * Defines three constant action kinds, carrying no fields or methods.
 */
package branotia;

public enum ActionType {
    CHANGE_PIN,ENABLE_DISABLE_BIOMETRICS,AUTH_PAY
}
