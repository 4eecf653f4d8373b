package branotia;

import java.util.HashMap;
import java.util.Map;

public enum  PaymentMode2 {
    CREDIT(3),
    DEBIT(2),
    NET_BANKING(1);


    public final int type;

    public static final Map<Integer, PaymentMode2> map = new HashMap<>();
    public static final Map<PaymentMode2,Integer> mapStr = new HashMap<>();

    // Index the constants by type, in both directions
    static {
        for (PaymentMode2 p : values()) {
            map.put(p.type, p);
            mapStr.put(p,p.type);
        }
    }

    private PaymentMode2(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static PaymentMode2  fromType(int ordinal) {
        return map.get(ordinal);
    }

}
