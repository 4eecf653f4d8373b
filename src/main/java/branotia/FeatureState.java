/*
 * Enumerates four states a feature can be in, including lacking permission and an unknown state.
 */
package branotia;

public enum FeatureState {
    DISABLED,
    ENABLED,
    NO_PERMISSION,
    UNKNOWN
}
