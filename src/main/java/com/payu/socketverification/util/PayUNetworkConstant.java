package com.payu.socketverification.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PayUNetworkConstant {

    private PayUNetworkConstant() {
    }

    // Results of the verify / finish calls while the payer has not yet approved or declined
    public static final List<String> PENDING_STATUS_LIST = Collections.unmodifiableList(Arrays.asList("pending", "in progress", "initiated"));
}
