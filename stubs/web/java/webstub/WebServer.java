package webstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's remote web hosts (announcements, links, events feed, calendar, orbital
 * elements, store downloads, the data file). It serves plain files from stubs/web/files/HOST/PATH
 * over http (port 80) and https (port 443) on 127.0.0.1, and files from elsewhere given with put();
 * the query part of a URL is not used, but for a file put() under a URL with its query. The host
 * names reach it through the JVM's hosts file (-Djdk.net.hosts.file), and its certificate, made at
 * build time, is trusted through javax.net.ssl.trustStore (see pom.xml). Tests start and stop it.
 */
public class WebServer {

    private final File root;
    private final Map<String, File> extraFiles = new HashMap<>();
    private HttpServer http;
    private HttpsServer https;

    /** A server for the files under root, where each host has its own folder. */
    public WebServer(File root) {
        this.root = root;
    }

    /** The files of stubs/web/files, as the build names it (system property webstub.files). */
    public static WebServer standard() {
        return new WebServer(new File(System.getProperty("webstub.files")));
    }

    /** Serves file for the URL "https://host/path" or "http://host/path", or only for "...path?query". */
    public WebServer put(String url, File file) {
        extraFiles.put(url.replaceFirst("^https?://", ""), file);
        return this;
    }

    public WebServer start() throws Exception {
        InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        // another run on this machine may hold the ports for a while
        for (int tries = 0; http == null; tries++) {
            try {
                http = HttpServer.create(new InetSocketAddress(local, 80), 16);
            } catch (java.net.BindException e) {
                if (tries == 600)
                    throw e;
                Thread.sleep(200);
            }
        }
        http.createContext("/", this::handle);
        http.start();

        char[] password = System.getProperty("webstub.keystorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(System.getProperty("webstub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(local, 443), 16);  // free while this run holds 80
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.start();
        return this;
    }

    public void stop() {
        // 443 first: another run waits on 80 and then takes 443 at once
        if (https != null)
            https.stop(0);
        if (http != null)
            http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        File file = extraFiles.get(host + path + "?" + query);
        if (file == null)
            file = extraFiles.get(host + path);
        if (file == null)
            file = new File(new File(root, host), path);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.transferTo(out);
        }
    }
}
