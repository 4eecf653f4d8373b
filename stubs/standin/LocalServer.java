package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in base for the outside HTTP servers (2FA back end, 3DS server, checkout, UPI, report
 * endpoints): a plain HTTP server on 127.0.0.1 at a free port. Each server routes by path in
 * {@link #answer}; every request it got is kept in {@link #received} so a run can show it.
 */
public abstract class LocalServer implements AutoCloseable {

    /** One request as the server got it. */
    public static final class Request {
        public final String method, path, query, body;
        public final Map<String, List<String>> headers;

        Request(String method, String path, String query, String body, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        /** The fields of a form text (k=v&...; null: none), the values URL-decoded when {@code decode}. */
        public static Map<String, String> form(String text, boolean decode) {
            Map<String, String> map = new HashMap<>();
            if (text != null) {
                for (String pair : text.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        String value = pair.substring(eq + 1);
                        map.put(pair.substring(0, eq), decode ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
                    }
                }
            }
            return map;
        }
    }

    /** An answer: status, content type and body. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, String json) {
            return new Response(status, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }

        /** 200 with the object as its JSON body. */
        public static Response json(JSONObject json) {
            return json(200, json.toString());
        }
    }

    public final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    protected LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base URL of this server, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Computes the answer to one request. */
    protected abstract Response answer(Request request) throws Exception;

    private void handle(HttpExchange ex) throws IOException {
        Response response;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request request = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    ex.getRequestURI().getRawQuery(), body, ex.getRequestHeaders());
            received.add(request);
            response = answer(request);
        } catch (Exception e) {
            response = Response.json(500, "{\"error\":\"" + e + "\"}");
        }
        ex.getResponseHeaders().add("Content-Type", response.contentType);
        // zip files go out chunked (no content length), as file servers send them
        ex.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : "application/zip".equals(response.contentType) ? 0 : response.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(response.body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
