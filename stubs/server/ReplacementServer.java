// Replacement for the app's web service (not the real one), written for this project: an HTTPS
// server answering for www.service.example and www.vendor.example on <server.bind>:443.
// It speaks HTTP/1.1 on a plain JDK SSLServerSocket because com.sun.net.httpserver sends header
// names as "Set-cookie", and the JDK client's header map that the app reads is case-sensitive.
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {
    static final String STORE_PASSWORD = "changeit";

    static final class Request {
        String method;
        String path;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class Response {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            headers.put("Content-Type", contentType);
        }
    }

    private static ServerSocket socket;
    private static ExecutorService pool;

    private ReplacementServer() {
    }

    /** Starts the server in this JVM (no-op if it is already running). */
    public static synchronized void start() throws Exception {
        if (socket != null) return;
        Path data = Paths.get(System.getProperty("server.data", "stubs/server-data"));
        Path state = Paths.get(System.getProperty("server.state", "target/server-state"));
        String bind = System.getProperty("server.bind", "127.0.0.1");
        Api api = new Api(data, state);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data.resolve("tls/server.p12"))) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        ServerSocket s = tls.getServerSocketFactory().createServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(bind, 443), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        socket = s;
        pool.execute(() -> {
            while (!s.isClosed()) {
                try {
                    Socket c = s.accept();
                    try {
                        pool.execute(() -> serve(c, api));
                    } catch (RejectedExecutionException e) {
                        c.close();
                    }
                } catch (IOException e) {
                    // closed by stop(), or a failed accept
                }
            }
        });
    }

    public static synchronized void stop() throws IOException {
        if (socket == null) return;
        socket.close();
        pool.shutdownNow();
        socket = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("replacement server on " + System.getProperty("server.bind", "127.0.0.1") + ":443");
        Thread.currentThread().join();
    }

    private static void serve(Socket c, Api api) {
        try (Socket conn = c) {
            conn.setSoTimeout(60000);
            Request r = read(new BufferedInputStream(conn.getInputStream()));
            if (r == null) return;
            Response resp = api.handle(r);
            System.err.println("server: " + r.method + " " + r.path + " -> " + resp.status);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + resp.status + " " + reason(resp.status) + "\r\n");
            for (Map.Entry<String, String> h : resp.headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            head.append("Content-Length: ").append(resp.body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = conn.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(resp.body);
            out.flush();
        } catch (IOException e) {
            // client went away or TLS handshake failed
        }
    }

    private static Request read(InputStream in) throws IOException {
        String line = line(in);
        if (line == null || line.isEmpty()) return null;
        String[] parts = line.split(" ");
        if (parts.length < 2) return null;
        Request r = new Request();
        r.method = parts[0];
        int q = parts[1].indexOf('?');
        r.path = q < 0 ? parts[1] : parts[1].substring(0, q);
        while ((line = line(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) r.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        String length = r.header("Content-Length");
        if (length != null) r.body = in.readNBytes(Integer.parseInt(length));
        return r;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1 && ch != '\n') {
            if (ch != '\r') b.write(ch);
        }
        return ch == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            default: return "Internal Server Error";
        }
    }
}
