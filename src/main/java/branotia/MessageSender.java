package branotia;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

/**
 * Sends the SDK's results to the bank page in the merchant's WebView. A page that listens for
 * messages (session enabled) gets them as window messages carrying its code; otherwise the page's
 * callback function is called, or the WebView loads (or posts to) the result URL.
 */
public final class MessageSender {
    private static final MessageSender INSTANCE = new MessageSender();
    private WeakReference<WebView> webViewRef = new WeakReference<>(null);

    public static MessageSender getInstance() {
        return INSTANCE;
    }

    /** Binds the sender to the page's WebView. */
    public void bind(WebView webView) {
        webViewRef = new WeakReference<>(webView);
    }

    /** The page's result as JSON: action, error code and name, message. */
    public static JSONObject toJson(SessionInfo info) {
        JSONObject json = new JSONObject();
        try {
            if (info != null) {
                json.put("action", info.getAction() != null ? info.getAction().getActionCode() : null);
                if (info.getErrorCode() != null) {
                    json.put("error_code", info.getErrorCode().getCode());
                    json.put("error", info.getErrorCode().name());
                } else {
                    json.put("auth_id", info.getAuthId());
                }
                json.put("message", info.getMessage());
            }
        } catch (JSONException e) {
            DrabedorHelper.logException("MessageSender", e);
        }
        return json;
    }

    public void sendRequest(String jsCallback, SessionInfo info) {
        evaluate(jsCallback + "(" + toJson(info) + ");");
    }

    public void sendRequestWithCode(String jsCallback, SessionInfo info, int code) {
        postMessage(code, "callback", jsCallback, "result", toJson(info));
    }

    public void openUrl(String url) {
        run(webView -> webView.loadUrl(url));
    }

    public void openUrlWithCode(String url, int code) {
        postMessage(code, "redirect_url", url, null, null);
    }

    public void sendRedirectBody(String body, int code) {
        postMessage(code, "redirect_body", body, null, null);
    }

    public void postUrl(String url, String body) {
        run(webView -> webView.postUrl(url, body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0]));
    }

    public void sendRedirectUrl(String url) {
        openUrl(url);
    }

    private void postMessage(int code, String key1, Object value1, String key2, Object value2) {
        JSONObject message = new JSONObject();
        try {
            message.put("code", code);
            message.put(key1, value1);
            if (key2 != null) {
                message.put(key2, value2);
            }
        } catch (JSONException e) {
            DrabedorHelper.logException("MessageSender", e);
        }
        evaluate("window.postMessage(" + message + ", '*');");
    }

    private void evaluate(String script) {
        run(webView -> webView.evaluateJavascript(script, null));
    }

    private void run(java.util.function.Consumer<WebView> action) {
        final WebView webView = webViewRef.get();
        if (webView == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.accept(webView);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> action.accept(webView));
        }
    }
}
