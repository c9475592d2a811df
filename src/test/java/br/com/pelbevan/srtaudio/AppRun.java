package br.com.pelbevan.srtaudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        LinearLayout root = (LinearLayout) ((ScrollView) content.getChildAt(0)).getChildAt(0);
        LinearLayout cards = (LinearLayout) root.getChildAt(4);
        String start = System.getProperty("start", "");
        if (start.contains("send")) button(cards, 0).performClick();
        if (start.contains("recv")) button(cards, 1).performClick();
        for (long second = 1; second <= Long.getLong("seconds", 30); second++) {
            Host.until(app, 1000, () -> false);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println(second + " s | ENVIO: " + status(cards, 0) + " | RETORNO: " + status(cards, 1)
                    + " | " + root.getChildAt(2).getContentDescription()
                    + (dialog != null && dialog.isShowing() ? " | diálogo: " + shadowOf(dialog).getTitle() : "")
                    + (ShadowToast.getTextOfLatestToast() != null ? " | aviso: " + ShadowToast.getTextOfLatestToast() : ""));
        }
        Host.shutDown();
    }

    private static TextView button(LinearLayout cards, int card) {
        return (TextView) ((LinearLayout) ((LinearLayout) cards.getChildAt(card)).getChildAt(2)).getChildAt(0);
    }

    private static String status(LinearLayout cards, int card) {
        return ((TextView) ((LinearLayout) cards.getChildAt(card)).getChildAt(1)).getText().toString();
    }
}
