/*
 * Gives four auth actions fixed integer codes and builds two maps, filled once at class load, to
 * turn codes into actions and back.
 */
package branotia;

import java.util.HashMap;
import java.util.Map;

public enum AuthAction {
    DRABEDOR_AUTH(0), BANK_LOGIN_DRABEDOR_ENABLED(1), BANK_LOGIN_DRABEDOR_DISABLED(2), BANK_AUTH(3);

    /**
     * A get on a code outside 0 to 3 returns null.
     */
    public static final Map<Integer, AuthAction> map = new HashMap<>();

    public static final Map<AuthAction, Integer> mapStr = new HashMap<>();

    static {
        for (AuthAction v : values()) {
            // The codes must stay distinct, or a later constant would overwrite an earlier one
            // here.
            map.put(v.actionCode, v);
            mapStr.put(v, v.actionCode);
        }
    }

    public final int actionCode;

    AuthAction(int actionCode) {
        this.actionCode = actionCode;
    }

    public int getActionCode() {
        return actionCode;
    }
}
