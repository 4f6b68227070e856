/*
 * Stand-in for the studio's event-log server at services.studio.example (a game's server, not
 * reachable here): a small HTTPS server that records each request (method, path, headers, body)
 * and answers with the status, headers and body its caller set, 200 with "{}" by default. Its
 * certificate comes from the JVM's javax.net.ssl.keyStore; the build makes one for
 * services.studio.example, and the test JVM resolves that name to this machine (stubs/hosts).
 * Under Robolectric, start it inside a test (or @Before), once Robolectric has put its security
 * provider first, so that it and the app's HTTPS client share one default TLS context.
 */
package example.studio.services;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public final class EventLogServer {

    public static final class Request {
        public final String method;
        public final String path;
        public final Headers headers;
        public final String body;

        Request(HttpExchange exchange, String body) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            headers = exchange.getRequestHeaders();
            this.body = body;
        }
    }

    private static final class Answer {
        final int status;
        final Map<String, String> headers;
        final String body;

        Answer(int status, Map<String, String> headers, String body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpsServer server;
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final ConcurrentLinkedQueue<Answer> answers = new ConcurrentLinkedQueue<>();

    public EventLogServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Queues the answer to the next request that has none; later ones get 200 "{}". */
    public void answerNext(int status, Map<String, String> headers, String body) {
        answers.add(new Answer(status, headers, body));
    }

    /** The next request received, waiting up to the timeout; null when none came. */
    public Request takeRequest(long timeoutSeconds) throws InterruptedException {
        return requests.poll(timeoutSeconds, TimeUnit.SECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(exchange, body));
        Answer answer = answers.poll();
        if (answer == null) answer = new Answer(200, Map.of(), "{}");
        answer.headers.forEach(exchange.getResponseHeaders()::add);
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
