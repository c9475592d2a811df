package br.com.pelbevan.srtaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String FAILURE = "Falha ao conectar, entre em contato com o suporte.";

    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Test
    public void opensTheWholeScreen() {
        settings().edit().putString("send_id", "estudio-a").putString("recv_id", "estudio-b").commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("state", Context.MODE_PRIVATE)
                .edit().putString("send", "ERRO: link caiu").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout root = Host.root(activity);
        LinearLayout header = (LinearLayout) root.getChildAt(0);
        ImageView logo = (ImageView) header.getChildAt(0);
        assertEquals(R.drawable.pelbevan_symbol, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals("pelbevan_stream_settings", header.getChildAt(2).getTag());
        assertEquals(MonitorUi.class, root.getChildAt(2).getClass().getEnclosingClass());

        List<View> views = views(root);
        List<String> texts = new ArrayList<>();
        for (View view : views) if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        EditText sendIn = (EditText) views.stream().filter(v -> v instanceof EditText).findFirst().get();
        assertEquals("estudio-a", sendIn.getText().toString());
        assertEquals(View.GONE, sendIn.getVisibility());
        assertTrue(texts.contains("estudio-b"));
        assertTrue(texts.contains(FAILURE));
        assertTrue(texts.contains("Parado"));
        assertEquals(2, texts.stream().filter("Conectar"::equals).count());
        assertEquals(2, texts.stream().filter("Parar"::equals).count());
        assertEquals(2, views.stream().filter(v -> v instanceof Spinner).count());
        assertTrue(((TextView) root.getChildAt(root.getChildCount() - 1)).getText().toString()
                .startsWith("Desenvolvido por Exemplo Software"));
    }

    @Test
    public void settingsDialogSavesIdsCodecBitrateAndLatency() {
        AlertDialog dialog = openSettings();
        fill(dialog, "estudio-a", "estudio-b", "500");
        List<View> views = views(dialog.getWindow().getDecorView());
        spinner(views, 0).setSelection(1);
        spinner(views, 1).setSelection(3);
        save(dialog);

        assertFalse(dialog.isShowing());
        SharedPreferences saved = settings();
        assertEquals("estudio-a", saved.getString("send_id", null));
        assertEquals("estudio-b", saved.getString("recv_id", null));
        assertEquals("Opus", SettingsUi.codec(RuntimeEnvironment.getApplication()));
        assertEquals(128000, SettingsUi.bitrate(RuntimeEnvironment.getApplication()));
        assertEquals(500, SettingsUi.latency(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void settingsDialogStaysOpenOnBadInput() {
        String[][] cases = {{"estudio a", "estudio-b", "300"}, {"mesmo", "mesmo", "300"}, {"estudio-a", "estudio-b", "0"}};
        for (String[] values : cases) {
            AlertDialog dialog = openSettings();
            fill(dialog, values[0], values[1], values[2]);
            save(dialog);
            assertTrue(String.join(",", values), dialog.isShowing());
            assertFalse(settings().contains("send_id"));
            dialog.dismiss();
        }
    }

    @Test
    public void chosenInputDeviceGoesToTheServiceAndIsKept() {
        // A USB interface plugged in: Robolectric's builder gives no role or id, so they are set here.
        AudioDeviceInfo usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build();
        Object port = ReflectionHelpers.getField(usb, "mPort");
        ReflectionHelpers.setField(port, "mRole", 1);
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", 7);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setInputDevices(List.of(usb));
        settings().edit().putString("send_id", "estudio-a").commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner input = spinner(views(activity.getWindow().getDecorView()), 0);
        assertEquals("Interface de áudio USB · robolectric", input.getItemAtPosition(1).toString());
        input.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        Host.press(Host.root(activity), true, "Conectar");
        assertEquals(7, shadowOf(app).getNextStartedService().getIntExtra("device", 0));

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner again = spinner(views(activity.getWindow().getDecorView()), 0);
        assertEquals(7, ((AudioDevices.Entry) again.getSelectedItem()).id);
    }

    private static AlertDialog openSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsUi.open(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void fill(AlertDialog dialog, String send, String receive, String latency) {
        List<EditText> edits = new ArrayList<>();
        for (View view : views(dialog.getWindow().getDecorView())) if (view instanceof EditText) edits.add((EditText) view);
        edits.get(0).setText(send);
        edits.get(1).setText(receive);
        edits.get(2).setText(latency);
    }

    private static void save(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Spinner spinner(List<View> views, int index) {
        return (Spinner) views.stream().filter(v -> v instanceof Spinner).skip(index).findFirst().get();
    }

    private static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        return views;
    }

    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                collect(((ViewGroup) view).getChildAt(index), into);
    }
}
