package branotia;

import java.util.Locale;

/**
 * SDK settings chosen at start by the target server (SANDBOX or production).
 * targetServerUrl is the 2FA server URL; the system property "twofa.server", when set, takes its place
 * (a host or test points the SDK at another server that way).
 */
public class AppConfig {
    public static volatile String targetServerUrl;
    public static CurrencyCode defaultCurrency = CurrencyCode.INR;
    public static Locale defaultLocale = Locale.ENGLISH;
    public static boolean enabled;
    public static boolean debug;
    public static boolean verbose;

    /** The server URL: the "twofa.server" system property when set, else the given one. */
    public static String serverUrl(String url) {
        String server = System.getProperty("twofa.server");
        return server != null && !server.isEmpty() ? server : url;
    }
}
