package standin.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's cloud server and its fixed web hosts (not the real services), a small
 * working program on this machine:
 * <ul>
 * <li>the REST API (CloudApi) over HTTP on getPort(), at getUrl(), which Config's server setting
 * (system property nutapp.server.url) points at;</li>
 * <li>the app's fixed https hosts (FixedHosts), chosen by the Host header, over TLS with the
 * self-signed certificate of standin-hosts.p12 (system property standin.keystore, default
 * stubs/standin/server/standin-hosts.p12);</li>
 * <li>an HTTP CONNECT proxy on getProxyPort() that tunnels to the TLS listener, through which
 * StandInNetwork routes those host names.</li>
 * </ul>
 * Captchas it would text or mail are logged ("[standin.server] captcha for ...") and returned by
 * getCaptcha. The MQTT-token call answers with the broker at system properties standin.mqtt.host
 * and standin.mqtt.port (default 127.0.0.1:1883) or setMqttBroker.
 * <p>
 * In-process: {@code new StandInServer(0).start()} (0 = any free port). As a program:
 * {@code java standin.server.StandInServer [port [proxyPort]]}, with firmware files named
 * {@code <productId>-<version>.<ext>} loaded from the directory in system property
 * standin.firmware.
 */
public class StandInServer {
    static final String KEYSTORE_PASSWORD = "standin";

    private final int mPort;
    private final int mProxyPort;
    private final FixedHosts mFixedHosts = new FixedHosts();
    private final CloudApi mApi = new CloudApi(mFixedHosts);
    private HttpServer mHttp;
    private HttpsServer mHttps;
    private ServerSocket mProxy;
    private ExecutorService mExecutor;

    public StandInServer(int port) {
        this(port, 0);
    }

    public StandInServer(int port, int proxyPort) {
        mPort = port;
        mProxyPort = proxyPort;
    }

    public StandInServer start() throws Exception {
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mHttp = HttpServer.create(new InetSocketAddress(loopback, mPort), 0);
        mHttps = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(loadKeyStore(), KEYSTORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[]{mHttp, mHttps}) {
            server.createContext("/", this::serve);
            server.setExecutor(mExecutor);
            server.start();
        }
        mProxy = new ServerSocket(mProxyPort, 50, loopback);
        mExecutor.execute(() -> {
            while (!mProxy.isClosed()) {
                try {
                    Socket client = mProxy.accept();
                    mExecutor.execute(() -> tunnel(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        log("REST API at " + getUrl() + ", fixed hosts " + FixedHosts.HOSTS
                + " through the proxy at 127.0.0.1:" + getProxyPort());
        return this;
    }

    public void stop() {
        mHttp.stop(0);
        mHttps.stop(0);
        try {
            mProxy.close();
        } catch (IOException e) {
            // already closed
        }
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    public int getProxyPort() {
        return mProxy.getLocalPort();
    }

    /** The REST base URL, for Config's server setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The latest captcha texted (or mailed) for a phone number, or null. */
    public String getCaptcha(String phoneNumber) {
        return mApi.captchaFor(phoneNumber);
    }

    public void setMqttBroker(String host, int port) {
        mApi.mMqttHost = host;
        mApi.mMqttPort = port;
    }

    /** Ends every session: the next authenticated call answers 202 (token expired). */
    public void expireTokens() {
        mApi.expireTokens();
    }

    /** Shares the tracker articleUuid with the user userUuid, as an accepted invitation would. */
    public void addShare(String articleUuid, String userUuid) {
        mApi.addShare(articleUuid, userUuid);
    }

    /** Makes file the latest firmware of productId, served on the firmware host. */
    public void putFirmware(int productId, String version, String description, byte[] file) {
        String url = mFixedHosts.putFirmware(productId + "-" + version + ".zip", file);
        mApi.putFirmware(productId, version, description, url);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            String path = exchange.getRequestURI().getPath();
            if (FixedHosts.HOSTS.contains(host.replaceFirst(":\\d+$", ""))) {
                send(exchange, "application/octet-stream", mFixedHosts.get(host.replaceFirst(":\\d+$", ""), path));
            } else if (path.startsWith("/files/")) {
                Object[] file = mApi.file(Integer.parseInt(path.substring(7)));
                send(exchange, file == null ? null : (String) file[0], file == null ? null : (byte[]) file[1]);
            } else {
                CloudApi.Request r = new CloudApi.Request();
                r.method = exchange.getRequestMethod();
                r.path = path.substring(1);
                r.host = host;
                r.authorization = exchange.getRequestHeaders().getFirst("Authorization");
                r.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                r.query = parseQuery(exchange.getRequestURI().getRawQuery());
                r.body = readAll(exchange.getRequestBody());
                JsonObject answer;
                try {
                    answer = mApi.handle(r);
                } catch (CloudApi.ApiException e) {
                    answer = CloudApi.error(e.ret, e.getMessage());
                } catch (RuntimeException e) {
                    log(r.method + " " + path + ": " + e);
                    answer = CloudApi.error(500, String.valueOf(e));
                }
                log(r.method + " " + path + " -> " + answer.get("ret"));
                send(exchange, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Answers "CONNECT host:port" and pipes the connection to the TLS listener. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket tls = new Socket(InetAddress.getLoopbackAddress(), mHttps.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            String request = readLine(in);
            while (!readLine(in).isEmpty()) {
                // headers are not needed
            }
            OutputStream out = c.getOutputStream();
            if (!request.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            mExecutor.execute(() -> pipe(in, tls));
            pipe(tls.getInputStream(), c);
        } catch (IOException e) {
            // either side went away
        }
    }

    private static void pipe(InputStream in, Socket to) {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                to.getOutputStream().write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // either side went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) throw new IOException("connection closed");
            if (b != '\r') line.append((char) b);
        }
        return line.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        try {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    static KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        String path = System.getProperty("standin.keystore", "stubs/standin/server/standin-hosts.p12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        return keyStore;
    }

    static void log(String message) {
        System.out.println("[standin.server] " + message);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        File[] firmware = new File(System.getProperty("standin.firmware", "-")).listFiles();
        for (File f : firmware == null ? new File[0] : firmware) {
            String[] name = f.getName().replaceFirst("\\.[^.]*$", "").split("-", 2);
            server.putFirmware(Integer.parseInt(name[0]), name[1], f.getName(), Files.readAllBytes(f.toPath()));
        }
        server.start();
    }
}
