// Stand-in for the CRM REST API used by tests and tries; not the real service.
// Transport: one local port that works as an HTTP proxy. Clients send "CONNECT www.zohoapis.com:443", get
// "200 Connection established", then speak TLS (certificate made at start with the JDK's keytool) and HTTP/1.1
// inside the tunnel. Plain absolute-URI requests ("GET https://www.zohoapis.com/crm/v8/Leads HTTP/1.1") and direct
// TLS connections (first byte 0x16, host from the Host header) are served on the same port too.
package crmstub;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The CRM stand-in server.
 * <pre>
 *   CrmStandIn server = CrmStandIn.start(0);      // seeded from stubs/crm-data.json
 *   int port = server.getPort();                  // ProxyServer=127.0.0.1;ProxyPort=port;SSLServerCert=*
 *   server.store().insert("Leads", "{\"Last_Name\":\"X\"}");
 *   server.stop();
 * </pre>
 * Standalone: {@code java -cp target/test-classes:<jackson jars> crmstub.CrmStandIn [port [data-file]]}.
 */
public final class CrmStandIn implements AutoCloseable {

    /** Domains of the CRM's data centres; the certificate names every host under them. */
    static final String[] DOMAINS = {"com", "eu", "in", "com.au", "jp", "com.cn", "ca", "sa", "uk"};
    static final String[] API_PREFIXES = {"www", "sandbox", "developer", "content", "download"};

    /**
     * One SSLContext is shared by the whole JVM and built over a self-signed certificate, so
     * clients must be set to accept any server certificate; the real CRM hosts present
     * certificates that ordinary trust stores accept.
     */
    private static SSLContext sslContext;

    private final ServerSocket serverSocket;
    private final CrmStore store;
    private final CrmApi api;
    private final ExecutorService pool;
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;

    private CrmStandIn(int port, CrmStore store) throws IOException {
        this.store = store;
        this.api = new CrmApi(store);
        sslContext();
        this.serverSocket = new ServerSocket();
        this.serverSocket.setReuseAddress(true);
        // Listens on the loopback address only, so only processes on this machine can connect; the
        // real service is reached over the network.
        this.serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "crm-standin");
            t.setDaemon(true);
            return t;
        });
        pool.execute(this::acceptLoop);
    }

    /** Starts on the given port (0 = a free one), seeded from stubs/crm-data.json. */
    public static CrmStandIn start(int port) throws IOException {
        return start(port, defaultDataFile());
    }

    /** Starts on the given port (0 = a free one), seeded from the given data file. */
    public static CrmStandIn start(int port, Path dataFile) throws IOException {
        return new CrmStandIn(port, CrmStore.load(dataFile));
    }

    /** Finds stubs/crm-data.json from the working directory or one of its parents (or -Dcrmstub.data). */
    public static Path defaultDataFile() {
        String prop = System.getProperty("crmstub.data");
        if (prop != null && !prop.isEmpty()) return Path.of(prop);
        Path dir = Path.of(System.getProperty("user.dir")).toAbsolutePath();
        for (Path d = dir; d != null; d = d.getParent()) {
            Path p = d.resolve("stubs").resolve("crm-data.json");
            if (Files.isRegularFile(p)) return p;
        }
        return dir.resolve("stubs").resolve("crm-data.json");
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The in-memory data: tests may read and change it while the server runs. */
    public CrmStore store() {
        return store;
    }

    /**
     * Makes the next authorised /crm/ request fail with this status and JSON error body, e.g.
     * {@code failNext(429, "TOO_MANY_REQUESTS", "Many requests fired", Map.of("x-ratelimit-reset", "" + epochMs))}.
     * Calls queue up, one answer per request.
     */
    public void failNext(int status, String code, String message, Map<String, String> headers) {
        api.failNext(status, code, message, headers);
    }

    /** Makes the next bulk read job end in the FAILED state. */
    public void failNextJob() {
        api.failNextJob = true;
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket s : openSockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        pool.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path data = args.length > 1 ? Path.of(args[1]) : defaultDataFile();
        CrmStandIn server = start(port, data);
        System.out.println("CRM stand-in (not the real service) listening on 127.0.0.1:" + server.getPort());
        System.out.println("data: " + data.toAbsolutePath());
        System.out.println("driver URL properties: ProxyServer=127.0.0.1;ProxyPort=" + server.getPort()
                + ";SSLServerCert=*;OAuthAccessToken=anything;InitiateOAuth=OFF");
        System.out.flush();
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------------------------------------ TLS

    /** Makes (once per JVM) a self-signed certificate for the CRM hosts with keytool and an SSLContext over it. */
    static synchronized SSLContext sslContext() throws IOException {
        if (sslContext != null) return sslContext;
        Path dir = Files.createTempDirectory("crmstub");
        Path ks = dir.resolve("standin.p12");
        char[] pass = "crmstub-pass".toCharArray();
        StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
        for (String d : DOMAINS) {
            for (String p : API_PREFIXES) san.append(",dns:").append(p).append(".zohoapis.").append(d);
            san.append(",dns:accounts.zoho.").append(d);
        }
        List<String> cmd = List.of(keytool(), "-genkeypair", "-alias", "crmstub", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=www.zohoapis.com, OU=CRM stand-in, O=crmstub",
                "-ext", san.toString(), "-keystore", ks.toString(), "-storetype", "PKCS12",
                "-storepass", new String(pass), "-keypass", new String(pass), "-noprompt");
        Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (proc.waitFor() != 0) throw new IOException("keytool failed: " + out);
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(ks)) {
                store.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            sslContext = ctx;
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot make the stand-in certificate: " + e, e);
        } finally {
            Files.deleteIfExists(ks);
            Files.deleteIfExists(dir);
        }
    }

    private static String keytool() {
        String exe = File.separatorChar == '\\' ? "keytool.exe" : "keytool";
        Path p = Path.of(System.getProperty("java.home"), "bin", exe);
        if (Files.isExecutable(p)) return p.toString();
        String jh = System.getenv("JAVA_HOME");
        if (jh != null) {
            p = Path.of(jh, "bin", exe);
            if (Files.isExecutable(p)) return p.toString();
        }
        return "keytool";
    }

    // ------------------------------------------------------------------------------------------------ sockets

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = serverSocket.accept();
                openSockets.add(s);
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (!running) return;
            } catch (RuntimeException e) {
                if (!running) return; // pool shut down
            }
        }
    }

    private void serve(Socket raw) {
        Socket sock = raw;
        try {
            raw.setSoTimeout(300_000);
            raw.setTcpNoDelay(true);
            InputStream rin = raw.getInputStream();
            int first = rin.read();
            if (first < 0) return;
            if (first == 0x16) { // a TLS ClientHello straight away (hosts-file setups)
                SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory()
                        .createSocket(raw, new ByteArrayInputStream(new byte[]{(byte) first}), true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                sock = ssl;
                openSockets.add(ssl);
                serveHttp(new BufferedInputStream(ssl.getInputStream()), ssl.getOutputStream(), null, true, null);
                return;
            }
            Head head = readHead(rin, first);
            if (head == null) return;
            // Any CONNECT target is accepted without a check, and the tunnel always ends in this
            // process; the real API hosts are plain HTTPS servers that do not act as proxies.
            if ("CONNECT".equalsIgnoreCase(head.method)) {
                String authority = head.target;
                String host = authority;
                int port = 443;
                int c = authority.lastIndexOf(':');
                if (c > 0) {
                    host = authority.substring(0, c);
                    try {
                        port = Integer.parseInt(authority.substring(c + 1));
                    } catch (NumberFormatException ignored) {
                    }
                }
                OutputStream out = raw.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(raw, host, port, true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                sock = ssl;
                openSockets.add(ssl);
                serveHttp(new BufferedInputStream(ssl.getInputStream()), ssl.getOutputStream(), host, true, null);
            } else {
                serveHttp(new BufferedInputStream(rin), raw.getOutputStream(), null, false, head);
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or spoke nonsense; nothing to report
        } finally {
            try {
                sock.close();
            } catch (IOException ignored) {
            }
            openSockets.remove(raw);
            openSockets.remove(sock);
        }
    }

    private void serveHttp(InputStream in, OutputStream out, String tunnelHost, boolean tls, Head first)
            throws IOException {
        Head head = first;
        while (running) {
            if (head == null) {
                int b = in.read();
                if (b < 0) return;
                head = readHead(in, b);
                if (head == null) return;
            }
            String expect = head.header("expect");
            if (expect != null && expect.equalsIgnoreCase("100-continue")) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body = readBody(in, head);
            CrmApi.Request req = toRequest(head, body, tunnelHost, tls);
            CrmApi.Response resp;
            try {
                resp = api.handle(req);
            } catch (RuntimeException e) {
                resp = CrmApi.error(500, "INTERNAL_ERROR", "stand-in failure: " + e, null);
            }
            String conn = head.header("connection");
            boolean close = conn != null ? conn.equalsIgnoreCase("close")
                    : head.version.equalsIgnoreCase("HTTP/1.0");
            writeResponse(out, resp, close, "HEAD".equalsIgnoreCase(head.method));
            if (close) return;
            head = null;
        }
    }

    private static CrmApi.Request toRequest(Head head, byte[] body, String tunnelHost, boolean tls) {
        String target = head.target;
        String host = tunnelHost;
        String pathAndQuery = target;
        if (target.regionMatches(true, 0, "http://", 0, 7) || target.regionMatches(true, 0, "https://", 0, 8)) {
            URI u = URI.create(target);
            host = u.getHost();
            pathAndQuery = u.getRawPath() + (u.getRawQuery() != null ? "?" + u.getRawQuery() : "");
        }
        if (host == null) {
            String h = head.header("host");
            if (h != null) host = h.replaceFirst(":\\d+$", "");
        }
        String path = pathAndQuery;
        String query = null;
        int q = pathAndQuery.indexOf('?');
        if (q >= 0) {
            path = pathAndQuery.substring(0, q);
            query = pathAndQuery.substring(q + 1);
        }
        return new CrmApi.Request(head.method.toUpperCase(Locale.ROOT), host == null ? "" : host.toLowerCase(Locale.ROOT),
                CrmApi.decode(path), CrmApi.parseQuery(query), head.headers, body);
    }

    private static void writeResponse(OutputStream out, CrmApi.Response resp, boolean close, boolean headOnly)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(resp.status).append(' ').append(reason(resp.status)).append("\r\n");
        boolean noBody = resp.status == 204 || resp.status == 304;
        if (!noBody) {
            sb.append("Content-Type: ").append(resp.contentType).append("\r\n");
            sb.append("Content-Length: ").append(resp.body.length).append("\r\n");
        }
        for (Map.Entry<String, String> h : resp.headers.entrySet()) {
            sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        sb.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!noBody && !headOnly) out.write(resp.body);
        out.flush();
    }

    static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 202: return "Accepted";
            case 204: return "No Content";
            case 207: return "Multi-Status";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 429: return "Too Many Requests";
            // Status codes that are not listed get made-up phrases: "Internal Server Error" for
            // every code from 500 up, and "Status" for any other. A real HTTP server sends the
            // standard phrase for each code, such as "Service Unavailable" for 503.
            default: return status >= 500 ? "Internal Server Error" : "Status";
        }
    }

    // ------------------------------------------------------------------------------------------------ HTTP parsing

    static final class Head {
        String method;
        String target;
        String version = "HTTP/1.1";
        final Map<String, String> headers = new LinkedHashMap<>();

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** Reads the request line and headers byte by byte (so nothing past them is consumed). */
    private static Head readHead(InputStream in, int firstByte) throws IOException {
        String line = readLine(in, firstByte);
        while (line != null && line.isEmpty()) line = readLine(in, -1); // stray CRLF between requests
        if (line == null) return null;
        String[] parts = line.split(" ");
        if (parts.length < 2) throw new IOException("bad request line: " + line);
        Head h = new Head();
        h.method = parts[0];
        h.target = parts[1];
        if (parts.length > 2) h.version = parts[2];
        String l;
        while ((l = readLine(in, -1)) != null && !l.isEmpty()) {
            int c = l.indexOf(':');
            if (c > 0) h.headers.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
        }
        return h;
    }

    private static String readLine(InputStream in, int firstByte) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b = firstByte >= 0 ? firstByte : in.read();
        if (b < 0) return null;
        while (b >= 0 && b != '\n') {
            if (b != '\r') buf.write(b);
            if (buf.size() > 65536) throw new IOException("header line too long");
            b = in.read();
        }
        return buf.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBody(InputStream in, Head h) throws IOException {
        String te = h.header("transfer-encoding");
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                String sizeLine = readLine(in, -1);
                if (sizeLine == null) break;
                int semi = sizeLine.indexOf(';');
                if (semi >= 0) sizeLine = sizeLine.substring(0, semi);
                int size = Integer.parseInt(sizeLine.trim(), 16);
                if (size == 0) {
                    String trailer;
                    while ((trailer = readLine(in, -1)) != null && !trailer.isEmpty()) { /* skip */ }
                    break;
                }
                out.write(in.readNBytes(size));
                readLine(in, -1);
            }
            return out.toByteArray();
        }
        String cl = h.header("content-length");
        if (cl == null) return new byte[0];
        int len = Integer.parseInt(cl.trim());
        byte[] body = in.readNBytes(len);
        if (body.length < len) throw new SocketException("body cut short");
        return body;
    }
}
