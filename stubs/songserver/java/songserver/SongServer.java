package songserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's song server and for the internet check, neither of which can be reached
 * from here. One HTTPS server on this machine answers on the port it is started on: /icheck with
 * "OK", /mp3/N.mp3 and /png/l/N.png from the folder of the "songserver.files" property (404 for
 * what the folder lacks), and /generate_204 with an empty 204. Its certificate is the key store of
 * the "songserver.keystore" property; the hosts file that build/android.sh writes points the app's
 * host names at 127.0.0.1. Tests and the start run it in-process: port 15678 for the song server,
 * 443 for the internet check.
 */
public final class SongServer {
    public static final int SONG_PORT = 15678;
    public static final int CHECK_PORT = 443;

    private SongServer() {
    }

    public static HttpsServer start(int port) throws Exception {
        Path folder = Path.of(System.getProperty("songserver.files")).toAbsolutePath().normalize();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("songserver.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        exchange.getRequestBody().readAllBytes();
        Path file = folder.resolve(path.substring(1)).normalize();
        if (path.equals("/generate_204")) {
            // The JDK server sends no length with a 204 unless it is set here.
            exchange.getResponseHeaders().set("Content-Length", "0");
            exchange.sendResponseHeaders(204, -1);
        } else if (path.equals("/icheck")) {
            send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
        } else if ((path.startsWith("/mp3/") || path.startsWith("/png/l/")) && file.startsWith(folder)
                && Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file));
        } else {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
        }
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
