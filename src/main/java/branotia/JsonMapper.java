package branotia;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the stored net-banking accounts: a JSON object of bank code name to a list of accounts.
 */
public final class JsonMapper {
    public static final String TAG = JsonMapper.class.getSimpleName() + "-Drabedor";

    public static Map<BankCode, List<NetBankingEntry>> parseMap(String json) {
        Map<BankCode, List<NetBankingEntry>> map = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(json);
            for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                BankCode bankCode = BankCode.valueOf(key);
                JSONArray array = obj.getJSONArray(key);
                List<NetBankingEntry> entries = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    NetBankingEntry entry = new NetBankingEntry();
                    entry.setBankCode(bankCode);
                    entry.setId(item.optString("id", null));
                    entry.setValue(item.optString("value", null));
                    entry.setAccountAlias(item.optString("country_code", null));
                    entry.setReference(item.optString("reference", null));
                    entry.setEncrypted(item.optBoolean("encrypted"));
                    entries.add(entry);
                }
                map.put(bankCode, entries);
            }
        } catch (JSONException | IllegalArgumentException e) {
            DrabedorHelper.logException(TAG, e);
        }
        return map;
    }

    public static String toJsonString(Map<BankCode, List<NetBankingEntry>> map) {
        JSONObject obj = new JSONObject();
        try {
            for (Map.Entry<BankCode, List<NetBankingEntry>> bank : map.entrySet()) {
                JSONArray array = new JSONArray();
                for (NetBankingEntry entry : bank.getValue()) {
                    array.put(new JSONObject().put("id", entry.getId()).put("value", entry.getValue())
                            .put("country_code", entry.getAccountAlias()).put("reference", entry.getReference())
                            .put("encrypted", entry.isEncrypted()));
                }
                obj.put(bank.getKey().name(), array);
            }
        } catch (JSONException e) {
            DrabedorHelper.logException(TAG, e);
        }
        return obj.toString();
    }
}
