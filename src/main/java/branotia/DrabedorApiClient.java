/*
 * Sends the checkout and two-factor requests of a payment flow as JSON over HttpURLConnection and
 * packs each result into a ValueHolder. Each endpoint method builds its URL with buildPath, may
 * add the access-token header through authHeaders, and passes a request-type number that
 * sendRequest hands only to PayloadBuilder.parseResponse when the reply is 200. sendRequest opens
 * the connection through openConnection, which for HTTPS completes the handshake and checks the
 * server's public-key pins before any body is written. It then streams the body, optionally
 * splicing PIN characters into it, and lets handleResponse read the reply. All of this is blocking
 * I/O on the calling thread.
 */
package branotia;

import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DrabedorApiClient {

    /**
     * Evaluates to "DrabedorApiClient-Drabedor" and serves as the tag for every log line and
     * exception report in this class.
     */
    public static final String LOG_TAG = DrabedorApiClient.class.getSimpleName() + "-Drabedor";

    public DrabedorApiClient() {
    }

    /**
     * Uses the holder idiom: MY_INSTANCE is created when this nested class is first loaded, which
     * the JVM does once and thread-safely, so getInstance needs no locking. The public constructor
     * still allows separate instances to be made.
     */
    public static final class InstanceHolder {

        public static final DrabedorApiClient MY_INSTANCE = new DrabedorApiClient();

        public static DrabedorApiClient get() {
            return MY_INSTANCE;
        }
    }

    public static DrabedorApiClient getInstance() {
        return InstanceHolder.get();
    }

    /**
     * Shorthand for sendRequest with no PIN arrays. A null jsonObject turns the request into a GET
     * with no body.
     */
    public final ValueHolder post(int requestType, String url, Map<String, String> headers, org.json.JSONObject jsonObject) {
        return sendRequest(requestType, url, headers, jsonObject, null, null);
    }

    public ValueHolder getCustomerId(String url, org.json.JSONObject jsonObject, String customerEndpoint) {
        // Posts to <url>/customer/v1/<customerEndpoint> with request type 1 and no token header.
        return post(1, buildPath(url, "customer", "v1", customerEndpoint), null, jsonObject);
    }

    public ValueHolder generalMetrics(String url, org.json.JSONObject jsonObject) {
        return post(9, buildPath(url, "v1", "general-metrics"), null, jsonObject);
    }

    public ValueHolder twoFaMetrics(String url, org.json.JSONObject jsonObject, String customerEndPoint, String token) {
        return post(9, buildPath(url, "customer", "v1", customerEndPoint, "drabedor-2fa-metrics"), authHeaders(token), jsonObject);
    }

    public ValueHolder auth(String url, org.json.JSONObject jsonObject, String customerEndPoint, String token) {
        return post(4, buildPath(url, "customer", "v2", customerEndPoint, "auth"), authHeaders(token), jsonObject);
    }

    /**
     * sendRequest writes the PIN arrays into the body and then zeroes them, so the caller's arrays
     * are blank once this returns. jsonObject must already hold an empty "customer_pin" string
     * value for the splice to land in the right place.
     */
    public ValueHolder verifyPin(String url, org.json.JSONObject jsonObject, char[] customerPin, char[] newPin, String customerEndPoint, String token) {
        return sendRequest(6, buildPath(url, "customer", "v1", customerEndPoint, "verify-pin"), authHeaders(token), jsonObject,
                customerPin, newPin);
    }

    public ValueHolder changePrimaryPhone(String url, org.json.JSONObject jsonObject, String customerEndpoint, String token) {
        return post(8, buildPath(url, "customer", "v1", customerEndpoint, "drabedor", "change-primary-number"), authHeaders(token), jsonObject);
    }

    /**
     * The global session id passes through trimOrDefault with a null default, while session_id is
     * put as given. With org.json, putting a null value removes the key, so a null result leaves
     * that field out. A JSONException is only logged, and the request is still posted with
     * whatever fields were added.
     */
    public ValueHolder forgotPin(String url, String globalSessionId, String customerEndpoint, String sessionId, String token) {
        String endpoint = buildPath(url, "customer", "v1", customerEndpoint, "forgot-pin");
        org.json.JSONObject jsonObject = new org.json.JSONObject();
        try {
            jsonObject.put("global_session_id", DrabedorHelper.trimOrDefault(globalSessionId, null));
            jsonObject.put("session_id", sessionId);
        } catch (org.json.JSONException e) {
            DrabedorHelper.logException(LOG_TAG, e);
        }
        return post(7, endpoint, authHeaders(token), jsonObject);
    }

    public ValueHolder accountBalance(String url, String customerEndpoint, String token, String accountRef, String bankId, String accountAlias,
            boolean omitBankTxnId, String screenName, String bankTxnId, String netBankingAccountId) {
        String endpoint = buildPath(url, "customer", "v1", customerEndpoint, "account-balance");
        org.json.JSONObject jsonObject = new org.json.JSONObject();
        try {
            // the bank transaction id is not sent from the OTP screen
            if (!omitBankTxnId && !screenName.equalsIgnoreCase("OTP_SCREEN")) {
                jsonObject.put("bank_txn_id", bankTxnId);
            }
            if (DrabedorHelper.isNotEmpty(netBankingAccountId)) {
                jsonObject.put("net_banking_acct_id", netBankingAccountId);
            }
            jsonObject.put("bank_id", bankId);
            jsonObject.put("netbanking_account_ref", DrabedorHelper.trimOrDefault(accountRef, null));
            jsonObject.put("netbanking_acct_alias", DrabedorHelper.trimOrDefault(accountAlias, null));
        } catch (org.json.JSONException e) {
            DrabedorHelper.logException(LOG_TAG, e);
        }
        return post(10, endpoint, authHeaders(token), jsonObject);
    }

    /**
     * Returns a new mutable map on each call. With a null token the map is empty, so setHeaders
     * adds nothing beyond the defaults set in openConnection.
     */
    public final Map<String, String> authHeaders(String token) {
        Map<String, String> map = new HashMap<>();
        if (token != null)
            map.put("minkasuaccesstoken", token);
        return map;
    }

    /**
     * Runs after openConnection has set its default Accept, Content-type and User-Agent values. A
     * caller header with one of those names therefore replaces the default, because
     * setRequestProperty overwrites.
     */
    public final void setHeaders(URLConnection connection, Map<String, String> properties) {
        if (properties != null) {
            for (String key : properties.keySet()) {
                connection.setRequestProperty(key, properties.get(key));
            }
        }
    }

    //Call below method inside new Thread.
    public String downloadFile(String url, String filename) {
        // filePath stays null unless the whole body was written. It is returned as null for a
        // non-200 reply, a reported length of zero, a file that cannot be created, or any
        // IOException.
        String filePath = null;
        HttpURLConnection urlConnection = null;
        OutputStream outputStream = null;
        try {
            URL fileURL = new URL(url);
            boolean isHttps = URLUtil.isHttpsUrl(url);
            if (isHttps)
                urlConnection = (HttpsURLConnection) fileURL.openConnection();
            else urlConnection = (HttpURLConnection) fileURL.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(60000);
            urlConnection.setUseCaches(false);
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                int contentLength = urlConnection.getContentLength();
                // getContentLength returns -1 when the length is unknown, which passes this check.
                // Only an explicit zero skips the write.
                if (contentLength != 0) {
                    File file = new File(filename);
                    // Deleting first lets createNewFile succeed on an existing path. If creation
                    // still fails, nothing is written and null is returned.
                    if (file.exists()) file.delete();
                    boolean canCreate = file.createNewFile();
                    if (canCreate) {
                        outputStream = new FileOutputStream(filename);
                        // The body is copied in chunks of up to 1024 bytes until read returns -1,
                        // writing only the count actually read each time.
                        byte[] buffer = new byte[1024];
                        int numberOfBytesRead = 0;
                        while ((numberOfBytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, numberOfBytesRead);
                        }
                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();
                        filePath = file.getAbsolutePath();
                    }
                }
            }
        } catch (IOException e) {
            DrabedorHelper.logException(LOG_TAG, e);
        } finally {
            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                DrabedorHelper.logException(LOG_TAG, e);
            }
            // also releases the socket the input stream reads from
            if (urlConnection != null) urlConnection.disconnect();
        }
        return filePath;
    }

    /**
     * The holder starts with kind -1. This method sets kind 5 when opening or writing throws an
     * IOException. handleResponse sets 2, 3 or 5 on failures and leaves a 200 reply to
     * PayloadBuilder.parseResponse. The finally block zeroes both PIN arrays on every path,
     * including thrown exceptions, so this call consumes them.
     */
    public final ValueHolder sendRequest(int requestType, String url, Map<String, String> headers, org.json.JSONObject query, char[] customerPin, char[] newCustomerPin) {
        ValueHolder holder = new ValueHolder(-1);
        try {
            boolean isGet = query == null;
            HttpURLConnection connection = null;
            try {
                connection = openConnection(url, isGet, headers);
                if (query != null) {

                    // Called before toString, so whatever it adds to query is included in the
                    // body.
                    PayloadBuilder.addMerchantAppVersion(query);


                    // For this branch, openConnection has already enabled output and set POST, so
                    // the body can be streamed directly.
                    OutputStream out = connection.getOutputStream();
                    OutputStreamWriter wr = new OutputStreamWriter(out, "UTF-8");
                    if (customerPin == null) {
                        wr.write(query.toString());
                    } else {
                        // the PIN characters are written in place of the empty customer_pin value
                        String queryStr = query.toString();
                        // 16 is the length of "customer_pin":" (quote, 12 letters, quote, colon,
                        // quote). For {"customer_pin":"","session_id":"s"}, beforePin ends with
                        // the opening quote of the value and restOfString starts with its closing
                        // quote, so the PIN characters land between them. The query must contain
                        // that key with an empty string value, as completeVerify sets it.
                        String beforePin = queryStr.substring(0, queryStr.indexOf("\"customer_pin\":\"") + 16);
                        String restOfString = queryStr.substring(queryStr.indexOf("\"customer_pin\":\"") + 16);
                        wr.write(beforePin);
                        // Array.getChar reads each character in turn, so no String is built from
                        // the PIN.
                        for (int i = 0; i < customerPin.length; i++)
                            wr.write(Array.getChar(customerPin, i));
                        // When a new PIN is present, this closes the current value and opens a
                        // new_customer_pin key. The leading quote of restOfString then closes the
                        // new value instead, giving for example
                        // "customer_pin":"1234","new_customer_pin":"5678","session_id":"s".
                        if (DrabedorHelper.isPinFilled(newCustomerPin)) {
                            wr.write("\",\"new_customer_pin\":\"");
                            for (int i = 0; i < newCustomerPin.length; i++)
                                wr.write(Array.getChar(newCustomerPin, i));
                        }
                        wr.write(restOfString);
                    }
                    wr.flush();
                    wr.close();
                }
                handleResponse(connection, holder, requestType);
            } catch (IOException e) {
                DrabedorHelper.logException(LOG_TAG, e);
                // A failure while opening or writing marks kind 5 and releases the connection.
                // handleResponse is not reached in that case.
                holder.setKind(5);
                if (connection != null) connection.disconnect();
            }
        } finally {
            if (customerPin != null) Arrays.fill(customerPin, '\0');
            if (newCustomerPin != null) Arrays.fill(newCustomerPin, '\0');

        }
        return holder;
    }

    /**
     * Sets a 30-second connect timeout, disables caches and fixes the JSON Accept and Content-type
     * headers before the caller's headers are applied. Any IOException, including a pin mismatch,
     * disconnects the connection and is rethrown to sendRequest.
     */
    public final HttpURLConnection openConnection(String urlString, boolean isGet, Map<String, String> headers) throws IOException {
        boolean isHttps = URLUtil.isHttpsUrl(urlString);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setConnectTimeout(30000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-type", "application/json");
            connection.setRequestProperty("User-Agent", "BranoTia Android App v3.0.0 / WS 1.0");
            setHeaders(connection, headers);
            // A GET sends no body, so output is left disabled. For POST, input and output are both
            // enabled before the method is set.
            if (isGet) {
                connection.setRequestMethod("GET");
            } else {
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
            }
            // The cast holds because isHttps was derived from the same URL string. pinCertificate
            // connects, and request properties cannot be changed after connecting, so every header
            // must already be set above.
            if (isHttps) {
                pinCertificate((HttpsURLConnection) connection);
            }
            return connection;
        } catch (IOException e) {
            if (connection != null)
                connection.disconnect();
            throw e;
        }
    }

    /**
     * Records the status code on the holder first, so it is available even if reading the body
     * fails. A 200 body is read whole and parsed according to requestType. Any other status stores
     * the error body text in an ErrorInfo.
     */
    public final void handleResponse(HttpURLConnection connection, ValueHolder holder, int requestType) {
        InputStream inputStream = null;
        InputStream errorStream = null;
        try {
            int responseCode = connection.getResponseCode();
            holder.setResponseCode(responseCode);
            Log.d(LOG_TAG, " **ResponseCode** " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                Log.d(LOG_TAG, " **OK**");
                PayloadBuilder.parseResponse(requestType, readStream(inputStream), holder);
            } else {
                // 403, 503, 500 and 504 keep kind 2. Every other non-200 code, including other 2xx
                // codes such as 201, falls to the default branch and becomes kind 3.
                holder.setKind(2);
                switch (responseCode) {
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        Log.e(LOG_TAG, " **Forbidden**");
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        Log.e(LOG_TAG, "**Service Unavailable**");
                        break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        Log.e(LOG_TAG, "**Internal Server Error**");
                        break;
                    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                        Log.e(LOG_TAG, " **gateway timeout**");
                        break;
                    default:
                        holder.setKind(3);
                        Log.e(LOG_TAG, " **unknown response code**.");
                }
                // getErrorStream returns null when the server sent no body, and readStream then
                // gives an empty message.
                errorStream = connection.getErrorStream();
                String errorMsg = readStream(errorStream);
                Log.e(LOG_TAG, " **Error** " + errorMsg);

                ErrorInfo errorInfo=new ErrorInfo();
                errorInfo.setMessage(errorMsg);
                holder.setError(errorInfo);
            }
            // The connection is disconnected after reading, and the finally block below closes
            // whichever streams were opened, on both the success and the exception path.
            connection.disconnect();
        } catch (IOException e) {
            DrabedorHelper.logException(LOG_TAG, e);
            holder.setKind(5);
            connection.disconnect();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (errorStream != null)
                    errorStream.close();
            } catch (IOException e) {
                DrabedorHelper.logException(LOG_TAG, e);
            }
        }
    }

    /**
     * Like generalMetrics, checkoutMetrics and bankCheckoutCredentials, this posts under <url>/v1/
     * with no token header. The OTP and PIN calls instead go under customer/v1/<endpoint> with the
     * token header.
     */
    public ValueHolder drabedorInit(String url, org.json.JSONObject jsonObject) {
        return post(13, buildPath(url, "v1", "drabedor-init"), null, jsonObject);
    }

    public ValueHolder resendOtp(String url, org.json.JSONObject jsonObject, String customerEndPoint, String token) {
        return post(5, buildPath(url, "customer", "v1", customerEndPoint, "drabedor", "init-verify"), authHeaders(token), jsonObject);
    }

    public ValueHolder verifyOtp(String url, org.json.JSONObject jsonObject, String customerEndPoint, String token) {
        return post(2, buildPath(url, "customer", "v1", customerEndPoint, "drabedor", "otp-verify"), authHeaders(token), jsonObject);
    }

    public ValueHolder checkoutMetrics(String url, org.json.JSONObject jsonObject) {
        return post(12, buildPath(url, "v1", "bank-app-checkout-metrics"), null, jsonObject);
    }

    public ValueHolder bankCheckoutCredentials(String url, org.json.JSONObject jsonObject) {
        return post(11, buildPath(url, "v1", "bank-app-checkout-credentials"), null, jsonObject);
    }

    /**
     * The empty customer_pin value is the marker that sendRequest searches for to write the PIN
     * characters, so the PIN never becomes a string inside the JSONObject. sendRequest zeroes
     * customerPin afterwards.
     */
    public ValueHolder completeVerify(String url, String globalSessionId, String customerEndpoint, String sessionId, String token, char[] customerPin) {
        org.json.JSONObject jsonObject = new org.json.JSONObject();
        try {
            jsonObject.put("global_session_id", DrabedorHelper.trimOrDefault(globalSessionId, null));
            jsonObject.put("session_id", DrabedorHelper.trimOrDefault(sessionId, null));
            jsonObject.put("customer_pin", "");
        } catch (org.json.JSONException e) {
            DrabedorHelper.logException(LOG_TAG, e);
        }
        String endpoint = buildPath(url, "customer", "v1", customerEndpoint, "drabedor", "complete-verify");
        return sendRequest(3, endpoint, authHeaders(token), jsonObject, customerPin, null);
    }

    //Call below method inside new Thread.
    public final boolean pinCertificate(HttpsURLConnection connection) throws IOException {
        // Returns true at the first certificate in the validated chain whose public-key hash
        // matches a pin, and otherwise throws, so it never returns false. certInfo collects each
        // checked certificate's hash and subject, so a failure message lists the whole chain.
        StringBuilder certInfo = new StringBuilder();
        try {
            // init with a null KeyStore loads the platform's default trust store. A
            // KeyStoreException there is only logged.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            try {
                trustManagerFactory.init((KeyStore) null);
            } catch (KeyStoreException e) {
                DrabedorHelper.logException(LOG_TAG, e);
            }
            X509TrustManager x509TrustManager = null;
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    x509TrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
            // X509TrustManagerExtensions provides a checkServerTrusted that takes a host name and
            // returns the validated chain, which is what the loop below walks.
            X509TrustManagerExtensions x509Util = new X509TrustManagerExtensions(x509TrustManager);
            // The handshake must finish before getServerCertificates can return the chain, so the
            // connection is made here.
            connection.connect();
            Set<String> pins = new HashSet<>();
            // Both accepted pins are decoded by PayloadBuilder.decodeSplitBase64 and turned into
            // strings, and the byte arrays are zeroed once they have been copied.
            byte[] bytes1 = PayloadBuilder.decodeSplitBase64("Vp8IR+FW/Nh4ucxfarZfm4KZRDjnFBWqcmyGEreeKeOfDQ2APM3n8j0LkiN6bP/zhOIvXjgWZQ+fRWn36bvYtjwnQl7MlvSEYwheTBB47Co8kYDTtcZXGg==");
            byte[] bytes2 = PayloadBuilder.decodeSplitBase64("vXJVWA2QWr9L7APlqKXL9brIlCQaDt8+BhRE3RyHPIRGhMzA85L0rfdCK1cTwqkal4FFdv66Yp/M7YrR5i2GUZ5cUozZc+HyNCa49gzunbfoi9Bc5GmqYQ==");
            pins.add(new String(bytes1, "UTF-8"));
            pins.add(new String(bytes2, "UTF-8"));
            Arrays.fill(bytes1, (byte) 0);
            Arrays.fill(bytes2, (byte) 0);
            pins = Collections.unmodifiableSet(pins);
            // digest() resets the MessageDigest, so reusing one instance across the loop gives an
            // independent hash for each certificate.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (X509Certificate x509Certificate : getTrustedCertificates(x509Util, connection)) {
                byte[] publicKey = x509Certificate.getPublicKey().getEncoded();
                digest.update(publicKey, 0, publicKey.length);
                // Each pin is the SHA-256 of the certificate's encoded public key, written as
                // Base64 without line breaks, and is compared as a string against the set.
                String pin = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
                certInfo.append("    sha256/").append(pin).append(" : ").append(x509Certificate.getSubjectDN().toString()).append("\n");
                if (pins.contains(pin)) {
                    return true;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-256 implementation becomes an SSLException, which is an IOException,
            // so callers see it like any other connection failure.
            throw new SSLException(e);
        }
        // Reached when no certificate matched. SSLPeerUnverifiedException is also an IOException,
        // so openConnection disconnects and sendRequest marks kind 5.
        throw new SSLPeerUnverifiedException("Certificate pinning failure\n" + "  Peer certificate chain:\n" + certInfo);
    }

    public final List<X509Certificate> getTrustedCertificates(X509TrustManagerExtensions trustManagerExt, HttpsURLConnection connection) throws SSLException {
        List<X509Certificate> certificates = null;
        try {
            Certificate[] serverCertificates = connection.getServerCertificates();
            // Copies the Certificate[] into the X509Certificate[] that checkServerTrusted takes,
            // passing "RSA" as the auth type and the URL's host as the host. A chain the default
            // trust store rejects raises CertificateException, which is rethrown as SSLException.
            X509Certificate[] x509Certificates = Arrays.copyOf(serverCertificates, serverCertificates.length, X509Certificate[].class);
            certificates = trustManagerExt.checkServerTrusted(x509Certificates, "RSA", connection.getURL().getHost());
        } catch (CertificateException e) {
            throw new SSLException(e);
        }
        return certificates;
    }

    public static String buildPath(String host, String... paths) {
        StringBuilder builder = new StringBuilder();
        builder.append(host);
        for (String path : paths) {
            if (DrabedorHelper.isNotEmpty(path)) {
                builder.append("/");
                builder.append(path);
            }
        }
        return builder.toString();
    }

    /**
     * Decodes as UTF-8 and joins lines with their terminators dropped, so "a\nb" comes back as
     * "ab". A null stream yields an empty string.
     */
    public final String readStream(InputStream in) throws IOException {
        BufferedReader reader = null;
        StringBuilder response = new StringBuilder();
        if (in != null) {
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
        }
        return response.toString();
    }
}
