/*
 * Creates TLS sockets from a context using the platform's default key and trust material, and
 * narrows each SSLSocket to TLS 1.3 and TLS 1.2. Every createSocket overload hands its arguments
 * unchanged to the delegate and passes the result through enableTls. Cipher suite queries go
 * straight to the delegate. Setup failures are rethrown unchecked as the original exception.
 */
package com.payu.threeDS2.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends javax.net.ssl.SSLSocketFactory {

    /**
     * Created once in the constructor and shared by every overload.
     */
    public final javax.net.ssl.SSLSocketFactory delegate;

    public TlsSocketFactory() {

        SSLContext sc;
        try {

            sc = SSLContext.getInstance("TLS");

            // Null arguments make the context use the default key managers, trust managers and
            // source of randomness.
            sc.init(null, null, null);

            delegate = sc.getSocketFactory();

        } catch (NoSuchAlgorithmException | KeyManagementException e) {

            // The throw statement lets the compiler treat the final delegate as assigned on every
            // completing path, while sneakyThrow itself throws the original exception.
            throw sneakyThrow(e);

        }
    }


    public Socket enableTls(Socket socket) {

        // Sockets that are not SSLSocket instances are returned untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>();
            // Keeps only the two named versions, in the socket's supported order; for example
            // TLSv1, TLSv1.2, TLSv1.3 becomes TLSv1.2, TLSv1.3.
            for (String protocol : sslSocket.getSupportedProtocols()) {
                if ("TLSv1.3".equals(protocol) || "TLSv1.2".equals(protocol)) {
                    protocols.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTls(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port,
                               boolean autoClose) throws IOException {
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port)
            throws IOException, UnknownHostException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
                               int localPort) throws IOException, UnknownHostException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port)
            throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress,
                localPort));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast a no-op, so the checked exception escapes.
        throw (T) thrown;
    }
}
