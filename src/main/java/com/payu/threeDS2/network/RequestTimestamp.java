package com.payu.threeDS2.network;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds the time at which a request was created.
 */

public final class RequestTimestamp {

    public final ThreeDSDataSource config;

    /** Creation time, formatted as yyyy-MM-dd HH:mm:ss. */
    public String timestamp;

    public RequestTimestamp(ThreeDSDataSource config) {
        this.config = config;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.timestamp = sdf.format(new Date());
    }
}
