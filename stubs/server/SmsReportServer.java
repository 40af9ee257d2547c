// Stand-in for the maker's SMS report server, which BadBatterySmsService asks for the numbers to
// text a battery error to (GET <sms_url>/smscode?ver=<numbers version>) and whether its SMS arrived
// (GET <sms_url>/feedback/<imei>?model=<model>&ver=<build>). It listens on the loopback address
// at a free port; a run starts the service with the extra sms_url=url(). What it serves is what a
// run gives it: setNumbers(version, numbers) and arrived(model). Answers, as JSON:
//  - /smscode: no numbers {"code":404}; the caller's version {"code":204}; else {"code":200,
//    "data":{"codes":[...],"ver":...,"sign":MD5 of the numbers joined with ","}}.
//  - /feedback: {"code":200} once an SMS from that model has arrived, else {"code":404}; a sign
//    header that is not MD5("imei=<imei>model=<model>ver=<build>timestamp=<timestamp header>")
//    gets HTTP 403.
// Every request path with its query is kept in requests.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmsReportServer {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Set<String> arrivedModels = ConcurrentHashMap.newKeySet();
    private final HttpServer server;
    private volatile String version;
    private volatile String[] numbers;

    public SmsReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void setNumbers(String version, String... numbers) {
        this.version = version;
        this.numbers = numbers;
    }

    /** Records that an SMS from a device of this model has reached the server. */
    public void arrived(String model) {
        arrivedModels.add(model);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        requests.add(path + (rawQuery == null ? "" : "?" + rawQuery));
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String body;
        if (path.equals("/smscode")) {
            String[] served = numbers;
            if (served == null) {
                body = "{\"code\":404}";
            } else if (version.equals(query.get("ver"))) {
                body = "{\"code\":204}";
            } else {
                String joined = String.join(",", served);
                body = "{\"code\":200,\"data\":{\"codes\":[\"" + String.join("\",\"", served) + "\"],\"ver\":\""
                        + version + "\",\"sign\":\"" + md5(joined) + "\"}}";
            }
        } else if (path.startsWith("/feedback/")) {
            String imei = path.substring("/feedback/".length());
            String model = query.getOrDefault("model", "");
            String expected = md5("imei=" + imei + "model=" + model + "ver=" + query.getOrDefault("ver", "")
                    + "timestamp=" + exchange.getRequestHeaders().getFirst("timestamp"));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("sign"))) {
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
                return;
            }
            body = arrivedModels.contains(model) ? "{\"code\":200}" : "{\"code\":404}";
        } else {
            body = "{\"code\":404}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
