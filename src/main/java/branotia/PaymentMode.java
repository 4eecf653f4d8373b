/*
 * Maps each payment mode to a numeric type and back through static maps filled once at class load.
 */
package branotia;

import java.util.HashMap;
import java.util.Map;

public enum  PaymentMode {
    CREDIT(3),
    DEBIT(2),
    NET_BANKING(1);


    public final int type;

    public static final Map<Integer, PaymentMode> map = new HashMap<>();
    public static final Map<PaymentMode,Integer> mapStr = new HashMap<>();

    // Index the constants by type, in both directions
    static {
        for (PaymentMode p : values()) {
            map.put(p.type, p);
            mapStr.put(p,p.type);
        }
    }

    private PaymentMode(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Looks up by type, not ordinal, so fromType(3) is CREDIT and unknown values give null.
     */
    public static PaymentMode  fromType(int ordinal) {
        return map.get(ordinal);
    }

}
