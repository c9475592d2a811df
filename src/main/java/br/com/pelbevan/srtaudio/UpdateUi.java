/*
 * Checks a remote JSON manifest for a newer app build and offers it to the user. install schedules
 * one automatic check per process. check fetches the manifest on a daemon thread, validates it,
 * and switches to the activity's UI thread to show a dialog or a toast. A shared busy flag keeps
 * checks from overlapping, and shownBuild stops automatic checks from offering the same build
 * again.
 */
package br.com.pelbevan.srtaudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class UpdateUi {
    private static final String MANIFEST = "https://downloads.example/updates.json";
    /**
     * Set for the length of one check and cleared in finally, so a failed check does not block
     * later ones.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();
    private static boolean started;
    /**
     * Last build offered in a dialog; it is read and written only on the UI thread.
     */
    private static int shownBuild;

    /**
     * synchronized together with started means repeated calls schedule just one automatic check,
     * 2.5 seconds later on the main thread.
     */
    public static synchronized void install(Activity activity) {
        if (started) return;
        started = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> check(activity, false), 2500);
    }

    /**
     * Accepts only https on the manifest's host with the default port, no user info, query or
     * fragment, and a path under /releases/.
     */
    private static boolean validDownload(String value) {
        Uri uri = Uri.parse(value);
        return "https".equals(uri.getScheme()) && "downloads.example".equals(uri.getHost())
                && uri.getPort() == -1 && uri.getUserInfo() == null && uri.getPath() != null
                && uri.getPath().startsWith("/releases/") && uri.getQuery() == null
                && uri.getFragment() == null;
    }

    public static void check(Activity activity, boolean manual) {
        // If a check is already running, this call returns with no feedback, even for a manual
        // check.
        if (!busy.compareAndSet(false, true)) return;
        Thread thread = new Thread(() -> {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(MANIFEST).openConnection();
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(7000);
                // Redirects are not followed, so a redirect response fails the HTTP_OK test.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Cache-Control", "no-cache");
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IllegalStateException();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] part = new byte[4096];
                    int read;
                    while ((read = in.read(part)) != -1) {
                        // A body over 64 KiB aborts the check.
                        if (buffer.size() + read > 65536) throw new IllegalStateException();
                        buffer.write(part, 0, read);
                    }
                }
                JSONObject root = new JSONObject(buffer.toString("UTF-8"));
                // A wrong schema, a missing field or a wrong field type throws and falls to the
                // catch below.
                if (root.getInt("schema") != 1) throw new IllegalStateException();
                JSONObject info = root.getJSONObject("android");
                int build = info.getInt("build");
                String version = info.getString("version");
                String url = info.getString("url");
                String hash = info.getString("sha256");
                // sha256 must be 64 hex digits, and version may have at most 40 characters.
                if (!validDownload(url) || !hash.matches("[0-9a-fA-F]{64}") || version.length() > 40) {
                    throw new IllegalStateException();
                }
                String notes = info.optString("notes", "");
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    // A build no newer than the installed BUILD only shows a toast, and only on
                    // manual checks.
                    if (build <= UpdateVersion.BUILD) {
                        if (manual) Toast.makeText(activity, "Você está usando a versão mais recente: " + UpdateVersion.NAME, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Automatic checks offer a given build once per process; manual checks offer
                    // it every time.
                    if (!manual && shownBuild == build) return;
                    shownBuild = build;
                    new AlertDialog.Builder(activity)
                        .setTitle("Nova versão disponível: " + version)
                        .setMessage("Versão instalada: " + UpdateVersion.NAME + "\n\n" + notes
                            + "\n\nBaixe a atualização pelo navegador. Depois abra o APK e confirme a instalação no Android. Suas configurações serão mantidas.")
                        .setNegativeButton("Depois", null)
                        .setPositiveButton("Baixar atualização", (d, w) -> {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } catch (Exception unavailable) {
                                Toast.makeText(activity, "Abra downloads.example para baixar a atualização.", Toast.LENGTH_LONG).show();
                            }
                        }).show();
                });
            } catch (Exception ignored) {
                // Failures stay silent on automatic checks.
                if (manual) activity.runOnUiThread(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        Toast.makeText(activity, "Não foi possível consultar as atualizações. Tente novamente mais tarde.", Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                if (connection != null) connection.disconnect();
                busy.set(false);
            }
        }, "update-check");
        thread.setDaemon(true);
        thread.start();
    }
}
