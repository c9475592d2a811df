/*
 * Exercises the update check behind the settings dialog against manifests served on this machine.
 * Before each test, an HTTPS server on a loopback port answers /updates.json with whatever the
 * manifest field holds. A small proxy accepts the client's tunnel request and joins it to that
 * server, whatever host it names, and the standard https.proxyHost and https.proxyPort properties
 * direct requests there. check() sets the manifest, opens the settings dialog, presses its neutral
 * button and waits for either a new dialog or a toast. The tests assert on that outcome for newer,
 * current and rejected manifests; afterwards the properties are cleared and both sockets closed.
 */
package br.com.pelbevan.srtaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Serves its own manifests on this machine: an HTTPS server with the certificate that stubs/start
 * made for downloads.example (and that the tests' JVM trusts), reached through a local proxy, so
 * the update stand-in on port 443 can stay up.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateUiTest {
    /**
     * Toast text that every rejected manifest must produce.
     */
    private static final String FAILURE = "Não foi possível consultar as atualizações. Tente novamente mais tarde.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by the test thread and read by the server's handler thread; volatile makes each new
     * value visible to the next request.
     */
    private volatile String manifest;
    private HttpsServer server;
    private ServerSocket proxy;

    @Before
    public void serve() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/.state/update.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given: the server presents its certificate and asks nothing of
        // clients.
        tls.init(managers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, so this server never clashes with the one
        // listening on 443.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/updates.json", exchange -> {
            // The field is read on every request, so each test's manifest is the one served.
            byte[] body = manifest.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        proxy = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        daemon(() -> {
            // The loop ends only when stop() closes the proxy socket: accept then throws, and
            // daemon swallows the IOException.
            while (true) {
                Socket client = proxy.accept();
                InputStream request = client.getInputStream();
                // The CONNECT request ends with a blank line; whatever host it names goes to the server.
                for (int last = 0, next; (next = request.read()) != -1 && !(next == '\n' && last == '\n'); )
                    if (next != '\r') last = next;
                Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
                // The reply goes out only after the request headers are consumed, so the TLS
                // handshake that follows is passed upstream untouched.
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                // Two daemon pumps copy bytes each way until a side closes, while the accept loop
                // moves on to the next client.
                daemon(() -> request.transferTo(upstream.getOutputStream()));
                daemon(() -> upstream.getInputStream().transferTo(client.getOutputStream()));
            }
        });
        // Clients that honor these standard properties send HTTPS through the proxy; stop() clears
        // them so later tests connect directly.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", Integer.toString(proxy.getLocalPort()));
    }

    @After
    public void stop() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        // Closing the proxy ends its accept loop; server.stop(0) closes open exchanges without
        // waiting.
        proxy.close();
        server.stop(0);
    }

    /**
     * Lets the lambdas below throw IOException, which a Runnable cannot.
     */
    private interface Work { void run() throws IOException; }

    private static void daemon(Work work) {
        Thread thread = new Thread(() -> {
            // Any IOException just ends the thread, as when a socket closes under a pump or under
            // the accept loop.
            try { work.run(); } catch (IOException ignored) {}
        });
        // Daemon threads cannot keep the test JVM alive if a pump never ends.
        thread.setDaemon(true);
        thread.start();
    }

    private static String manifest(int build, String url, String sha256) {
        // Builds the JSON by concatenation without escaping, so url and sha256 must not contain
        // quotes or backslashes.
        return "{\"schema\":1,\"android\":{\"build\":" + build + ",\"version\":\"1.2.0\",\"url\":\"" + url
                + "\",\"sha256\":\"" + sha256 + "\",\"notes\":\"Retorno mais estável.\"}}";
    }

    private static final String URL = "https://downloads.example/releases/srtaudio-1.2.0.apk";
    private static final String SHA256 = "5f0c4b1d9e3a7c2b8d6e4f1a0b9c8d7e6f5a4b3c2d1e0f9a8b7c6d5e4f3a2b1c";

    /** Presses "Atualizações" in the settings dialog and waits for the dialog or toast it brings. */
    private AlertDialog check(String json) {
        manifest = json;
        ShadowToast.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsUi.open(activity);
        // Idling the main looper runs the posted work that shows the settings dialog before it is
        // read back.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        settings.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Waits up to the 10000 given to Host.until for a toast or for a dialog other than
        // settings; the assertion fails if neither appears.
        assertTrue(Host.until(app, 10000, () -> ShadowToast.getTextOfLatestToast() != null
                || ShadowAlertDialog.getLatestAlertDialog() != settings));
        // Returns null when the outcome was only a toast, otherwise the dialog that replaced
        // settings.
        return ShadowAlertDialog.getLatestAlertDialog() == settings ? null : ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerBuildOpensTheUpdateDialog() {
        // One build past UpdateVersion.BUILD is newer than the running app, so a dialog is
        // expected rather than a toast.
        AlertDialog dialog = check(manifest(UpdateVersion.BUILD + 1, URL, SHA256));
        assertNotNull(dialog);
        assertEquals("Nova versão disponível: 1.2.0", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Retorno mais estável."));
    }

    @Test
    public void currentBuildSaysSo() {
        assertEquals(null, check(manifest(UpdateVersion.BUILD, URL, SHA256)));
        assertEquals("Você está usando a versão mais recente: " + UpdateVersion.NAME, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badUrlOrDigestFails() {
        // Three rejected manifests: a URL outside /releases/, a digest one character short (63
        // characters), and a digest with non-hex 'g' in place of each 'f'.
        String[] manifests = {
                manifest(UpdateVersion.BUILD + 1, "https://downloads.example/outros/srtaudio.apk", SHA256),
                manifest(UpdateVersion.BUILD + 1, URL, SHA256.substring(1)),
                manifest(UpdateVersion.BUILD + 1, URL, SHA256.replace('f', 'g'))};
        for (String json : manifests) {
            // Passing json as the message names the manifest that failed.
            assertEquals(json, null, check(json));
            assertEquals(json, FAILURE, ShadowToast.getTextOfLatestToast());
        }
    }
}
