package branotia;

import java.io.Serializable;

/**
 * The bank-app checkout credentials: the aggregator id handed to the bank's app and the key of the checkout vector.
 */
public class CheckoutData implements Serializable {
    public final String aggregatorId;
    public final String encKey;

    public CheckoutData(String aggregatorId, String encKey) {
        this.aggregatorId = aggregatorId;
        this.encKey = encKey;
    }

    public String getAggregatorId() {
        return aggregatorId;
    }

    public String getEncKey() {
        return encKey;
    }
}
