// Stand-in for the config server, a static HTTPS host: it serves the files of a folder, one
// sub-folder a host name (<folder>/<host>/<path>), and answers 404 for a file that is not there.
// The app reaches it on this machine through -Djdk.net.hosts.file=stubs/server/hosts, and trusts
// its self-signed certificate (target/config.p12, made by the build) through javax.net.ssl.trustStore.
package configserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConfigServer {

    /** Each request as "host/path user-agent", in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpsServer server;

    public ConfigServer(File folder) throws Exception {

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);

        // Robolectric installs Conscrypt first, beside which the JDK's own TLS fails
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            requests.add(host + path + " " + exchange.getRequestHeaders().getFirst("User-Agent"));

            File file = new File(new File(folder, host), path);
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public void stop() {

        server.stop(0);
    }
}
