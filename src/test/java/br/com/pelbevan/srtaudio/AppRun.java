package br.com.pelbevan.srtaudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in its host here (not a test; surefire leaves it out unless named): Robolectric
 * launches MainActivity with Host's microphone, codecs and service start-up, writes the settings
 * given as -Dsend_id, -Drecv_id and -Daudio_codec, presses Conectar on the cards named in
 * -Dstart (send, recv), and prints the cards, the monitor and any dialog or toast once a second
 * for -Dseconds (30). Run with: mvn test -Dtest=AppRun -D...
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        Host.install(app);
        SharedPreferences.Editor settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        for (String key : new String[] {"send_id", "recv_id", "audio_codec"})
            if (System.getProperty(key) != null) settings.putString(key, System.getProperty(key));
        settings.commit();
        LinearLayout root = Host.root(Robolectric.buildActivity(MainActivity.class).setup().get());
        String start = System.getProperty("start", "");
        if (start.contains("send")) Host.press(root, true, "Conectar");
        if (start.contains("recv")) Host.press(root, false, "Conectar");
        for (long second = 1; second <= Long.getLong("seconds", 30); second++) {
            Host.until(app, 1000, () -> false);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println(second + " s | ENVIO: " + Host.status(root, true) + " | RETORNO: " + Host.status(root, false)
                    + " | " + root.getChildAt(2).getContentDescription()
                    + (dialog != null && dialog.isShowing() ? " | diálogo: " + shadowOf(dialog).getTitle() : "")
                    + (ShadowToast.getTextOfLatestToast() != null ? " | aviso: " + ShadowToast.getTextOfLatestToast() : ""));
        }
        Host.shutDown();
    }
}
