package com.payu.threeDS2.network;

import java.util.HashMap;

/**
 * Holds the parts of a network request.
 */
public final class NetworkRequest {

    public String url;
    public String method;
    public HashMap<String, String> headers;
    public HashMap<String, Object> body;
}
