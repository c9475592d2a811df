/*
 * Stand-in for the update server behind downloads.example, for tests and runs on this machine.
 * Serves the manifest file given as third argument (stubs/updates.json) at /updates.json over
 * HTTPS on port 443, with the PKCS12 key store made by stubs/start. Run as
 * java stubs/UpdateServer.java KEYSTORE PASSWORD MANIFEST.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // Read on every request, so an edited manifest is served without a restart.
            boolean manifest = exchange.getRequestURI().getPath().equals("/updates.json");
            byte[] body = manifest ? Files.readAllBytes(Path.of(args[2])) : "not found\n".getBytes();
            exchange.getResponseHeaders().set("Content-Type", manifest ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(manifest ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("serving " + args[2] + " on 443");
    }
}
