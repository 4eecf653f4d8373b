/*
 * Pairs a ThreeDSDataSource with a mutable version string that starts as "1".
 */
package com.payu.threeDS2.network;

public final class RequestConfig {

    public final ThreeDSDataSource config;

    public String version;

    public RequestConfig(ThreeDSDataSource config) {
        this.config = config;
        this.version = "1";
    }
}
