package standin.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Host-side helper for the stand-in server (not part of the app; the start command and the tests
 * call it before the app makes its HTTP clients): does for this JVM what a device's network would.
 * It points Config's server setting (system property nutapp.server.url) at the stand-in's REST
 * API, routes the app's fixed https host names to the stand-in through its CONNECT proxy (a
 * default ProxySelector, which HttpURLConnection and OkHttp consult; the app's URLs stay as they
 * are), and trusts the stand-in's self-signed certificate beside the JDK's usual roots (default
 * SSLContext, HttpsURLConnection's default factory and javax.net.ssl.trustStore, which
 * TrustManagerFactory.init(null) reads).
 */
public final class StandInNetwork {
    private static final String TRUST_PASSWORD = "changeit";

    private StandInNetwork() {
    }

    public static void install(StandInServer server) throws Exception {
        install(server.getUrl(), server.getProxyPort());
    }

    /** For a stand-in in another process: its REST URL and proxy port. */
    public static void install(String serverUrl, int proxyPort) throws Exception {
        System.setProperty("nutapp.server.url", serverUrl);

        final ProxySelector system = ProxySelector.getDefault();
        final List<Proxy> standIn = Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(InetAddress.getLoopbackAddress(), proxyPort)));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (FixedHosts.HOSTS.contains(uri.getHost())) return standIn;
                return system != null ? system.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });

        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
        try (InputStream in = cacerts.exists() ? new FileInputStream(cacerts) : null) {
            trust.load(in, TRUST_PASSWORD.toCharArray());
        }
        trust.setCertificateEntry("standin", StandInServer.loadKeyStore().getCertificate("standin"));
        File file = File.createTempFile("standin-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, TRUST_PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }
}
