/*
 * Maps each supported hash algorithm to a name string and an integer code, with static tables that
 * turn a code back into its name.
 */
package branotia;

import java.util.HashMap;
import java.util.Map;

public enum HashAlgorithm {
    SHA_256("SHA-256", 1);

    public final String value;
    public final int code;
    /**
     * Filled in the static block below, which runs after every constant is built, so all codes are
     * present.
     */
    public static final Map<Integer, String> map = new HashMap<Integer, String>();
    public static final Map<HashAlgorithm, Integer> mapStr = new HashMap<HashAlgorithm, Integer>();

    static {
        for (HashAlgorithm algorithm : values()) {
            map.put(algorithm.code, algorithm.value);
        }
        for (HashAlgorithm algorithm : HashAlgorithm.values()) {
            mapStr.put(algorithm, algorithm.code);
        }
    }

    HashAlgorithm(String value, int code) {
        this.value = value;
        this.code = code;
    }

    public static String getValueForCode(int code) {
        // A code with no matching constant, such as 2, returns null.
        return map.get(code);
    }
}
