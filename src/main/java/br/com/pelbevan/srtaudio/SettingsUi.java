/*
 * Replaces the two stream ID fields on the main screen with a gear button that opens a settings
 * dialog, and exposes the saved audio settings to the rest of the app. Settings live in the
 * private "settings" preferences, and the read methods fall back to defaults whenever a stored
 * value is missing or outside the allowed set. install hides the original fields, rewrites status
 * texts, adds the button and then runs the responsive, monitor and update setup. show builds the
 * dialog, validates input and, on Save, writes the preferences and copies the IDs back into the
 * hidden fields. status maps raw connection messages to the texts shown on screen.
 */
package br.com.pelbevan.srtaudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Camada visual das configurações dos links. Os campos antigos ficam ocultos e
 * recebem os Stream IDs salvos.
 */
public final class SettingsUi {
    /**
     * Links the button created in install to the lookup in open.
     */
    private static final String SETTINGS_TAG = "pelbevan_stream_settings";
    private static final String FAILURE = "Falha ao conectar, entre em contato com o suporte.";
    static final int CYAN = 0xFF42DFFF;
    static final int TEXT = 0xFFEFF9FF;
    /**
     * Allowed send bitrates in kb/s. Their order must match the labels of the bitrate spinner in
     * show, since the selected position indexes this array.
     */
    private static final int[] BITRATES = {32, 64, 96, 128, 192, 256};

    /**
     * Only a stored "opus" yields "Opus"; a missing key or any other value yields "AAC".
     */
    public static String codec(Context context) {
        return "opus".equals(context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("audio_codec", "aac"))
                ? "Opus" : "AAC";
    }

    /**
     * Returns bits per second. A stored 128 gives 128000, while a value outside the list, such as
     * 100, or a missing key gives 96000.
     */
    public static int bitrate(Context context) {
        int value = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getInt("audio_kbps", 96);
        for (int option : BITRATES) {
            if (option == value) {
                return value * 1000;
            }
        }
        return 96000;
    }

    /**
     * A value outside 1 to 10000 ms, or a missing key, gives 300 ms.
     */
    public static int latency(Context context) {
        int value = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getInt("latency_ms", 300);
        return value >= 1 && value <= 10000 ? value : 300;
    }

    /**
     * Produces a fragment such as "&latency=300", to be appended to a URL that already has a
     * query.
     */
    public static String latencyQuery(Context context) {
        return "&latency=" + latency(context);
    }

    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Errors are checked first: any text starting with "ERRO:" or containing "SRT" in any case,
     * such as "srt timeout", becomes the fixed failure message. Two exact connection messages get
     * friendly texts, and anything else, including null, is returned unchanged.
     */
    public static String status(String value) {
        if (value != null && (value.startsWith("ERRO:")
                || value.toUpperCase(Locale.ROOT).contains("SRT"))) {
            return FAILURE;
        }
        if (value != null && value.equals("Link conectado enviando ip")) {
            return MonitorUi.connectedSend();
        }
        if (value != null && value.equals("Link conectado recebendo audio ip")) {
            return "IP CODEC CONECTADO";
        }
        return value;
    }

    /**
     * Walks the whole tree depth first. Every TextView subclass, including buttons and edit
     * fields, is checked, and its text is replaced only when status changes it.
     */
    private static void updateStoredStatusViews(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String current = textView.getText().toString();
            String friendly = status(current);
            if (!current.equals(friendly)) {
                textView.setText(friendly);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                updateStoredStatusViews(group.getChildAt(index));
            }
        }
    }

    /**
     * The first child of root must be a LinearLayout header. The gear button is appended after the
     * existing header children, so the logo and title column keep the indices 0 and 1 that
     * ResponsiveUi.install reads afterwards.
     */
    public static void install(Activity activity, LinearLayout root,
                               EditText sendIn, EditText recvIn) {
        sendIn.setVisibility(View.GONE);
        recvIn.setVisibility(View.GONE);
        updateStoredStatusViews(root);

        ImageButton button = new ImageButton(activity);
        button.setTag(SETTINGS_TAG);
        button.setContentDescription("Configurações dos Stream IDs");
        button.setTooltipText("Configurações");
        button.setImageDrawable(new GearDrawable());
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(dp(activity, 11), dp(activity, 11),
                dp(activity, 11), dp(activity, 11));

        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF103C57);
        background.setCornerRadius(dp(activity, 10));
        background.setStroke(dp(activity, 1), CYAN);
        button.setBackground(background);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dp(activity, 48), dp(activity, 48));
        params.leftMargin = dp(activity, 8);
        ((LinearLayout) root.getChildAt(0)).addView(button, params);
        // The click captures the hidden fields, so the dialog opens with their current text and
        // writes back into them.
        button.setOnClickListener(v -> show(activity, sendIn, recvIn));

        ResponsiveUi.install(activity, root);
        MonitorUi.install(activity, root);
        UpdateUi.install(activity);
    }

    /**
     * Clicks the tagged button so the dialog opens through the same path; if install has not added
     * the button, nothing happens.
     */
    public static void open(Activity activity) {
        View button = activity.getWindow().getDecorView()
                .findViewWithTag(SETTINGS_TAG);
        if (button != null) {
            button.performClick();
        }
    }

    private static TextView label(Activity activity, String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(CYAN);
        view.setTextSize(15f);
        view.setPadding(0, dp(activity, 14), 0, dp(activity, 6));
        return view;
    }

    /**
     * Creates a single-line text input styled for the dark dialog; callers may override the input
     * type, as the latency field does.
     */
    private static EditText field(Activity activity, String value, String hint) {
        EditText edit = new EditText(activity);
        edit.setSingleLine(true);
        edit.setTextColor(TEXT);
        edit.setHintTextColor(0xFF9DBBC9);
        edit.setTextSize(16f);
        edit.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        edit.setHint(hint);
        edit.setText(value);
        return edit;
    }

    /**
     * Trims first. An empty value passes; anything else must be 1 to 100 letters, digits,
     * underscores, dots or hyphens. "my id" fails on the space, which sets an error on the field
     * and moves focus to it.
     */
    private static boolean valid(EditText edit) {
        String value = edit.getText().toString().trim();
        if (!value.isEmpty() && !value.matches("[a-zA-Z0-9_.-]{1,100}")) {
            edit.setError("Use até 100 letras, números, ponto, hífen ou _");
            edit.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Builds a new form each time from the hidden fields and the stored preferences, so Cancel
     * discards any edits.
     */
    private static void show(Activity activity, EditText sendIn, EditText recvIn) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(activity, 22), dp(activity, 4),
                dp(activity, 22), dp(activity, 12));

        form.addView(label(activity, "Stream ID de envio"));
        EditText send = field(activity, sendIn.getText().toString(), "ID do link de envio");
        send.setMinHeight(dp(activity, 52));
        form.addView(send, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        form.addView(label(activity, "Stream ID de recepção"));
        EditText receive = field(activity, recvIn.getText().toString(), "ID do link de recepção");
        receive.setMinHeight(dp(activity, 52));
        form.addView(receive, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        form.addView(label(activity, "Codec de áudio no envio"));
        Spinner codecSpinner = new Spinner(activity);
        ArrayAdapter<String> codecAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item,
                new String[] {"AAC", "Opus nativo"});
        codecAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        codecSpinner.setAdapter(codecAdapter);
        // Position 1 is "Opus nativo", matching the "opus" value saved below.
        codecSpinner.setSelection("Opus".equals(codec(activity)) ? 1 : 0);
        codecSpinner.setMinimumHeight(dp(activity, 48));
        form.addView(codecSpinner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        form.addView(label(activity, "Qualidade de áudio no envio"));
        Spinner bitrateSpinner = new Spinner(activity);
        ArrayAdapter<String> bitrateAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item,
                new String[] {
                        "32 kb/s", "64 kb/s", "96 kb/s",
                        "128 kb/s", "192 kb/s", "256 kb/s"});
        bitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bitrateSpinner.setAdapter(bitrateAdapter);
        // bitrate already maps unknown values to 96, so one position always matches and is
        // selected.
        int current = bitrate(activity) / 1000;
        for (int index = 0; index < BITRATES.length; index++) {
            if (BITRATES[index] == current) {
                bitrateSpinner.setSelection(index);
            }
        }
        bitrateSpinner.setMinimumHeight(dp(activity, 48));
        form.addView(bitrateSpinner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        form.addView(label(activity, "Latência (ms): de 1 a 10000"));
        EditText latencyField = field(activity,
                Integer.toString(latency(activity)),
                "Latência em milissegundos");
        // Replaces the input type set by field with a numeric one; the value is still parsed and
        // range-checked on Save.
        latencyField.setInputType(InputType.TYPE_CLASS_NUMBER);
        latencyField.setMinHeight(dp(activity, 52));
        form.addView(latencyField, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView help = label(activity,
                "STREAM IDs\nO ID de envio deste aparelho deve ser igual ao ID de recepção no outro. Use IDs diferentes para envio e retorno.\n\nFORMATO E QUALIDADE\nAAC e Opus nativo são os formatos do áudio enviado. Escolha a qualidade em kbps: valores maiores usam mais internet. O áudio recebido acompanha o formato e a qualidade definidos no outro aparelho.\n\nLATÊNCIA (ms)\nDigite de 1 a 10000 milissegundos. Um valor menor reduz a espera, mas aumenta o risco de cortes em redes instáveis. Um valor maior oferece mais reserva para variações da rede.\nO valor ajusta a proteção do transporte e a reserva local de áudio. O atraso total soma essas etapas, a rede e o processamento e pode ser maior que o número digitado.\n\nCOMO APLICAR\nToque em Salvar. Depois, pare e conecte novamente os links ativos.");
        help.setTextColor(0xFF9DBBC9);
        help.setTextSize(13f);
        form.addView(help);

        ScrollView formScroll = new ScrollView(activity);
        formScroll.addView(form);
        // The buttons get null listeners here; the neutral and positive ones are rewired in the
        // show listener, once the buttons exist.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Configurações dos links")
                .setView(formScroll)
                .setNegativeButton("Cancelar", null)
                .setNeutralButton("Atualizações", null)
                .setPositiveButton("Salvar", null)
                .create();
        dialog.setOnShowListener(dlg -> {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(CYAN);
            // Replacing the button's own click listener keeps the dialog open while the update
            // check runs.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setOnClickListener(v -> UpdateUi.check(activity, true));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(CYAN);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(CYAN);
            // O listener próprio mantém o diálogo aberto enquanto houver erro de validação.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // Both IDs are validated before either is read, so the first invalid field gets
                // the error and the focus.
                if (!valid(send) || !valid(receive)) {
                    return;
                }
                String sendId = send.getText().toString().trim();
                String recvId = receive.getText().toString().trim();
                // Two empty IDs are allowed; only a non-empty send ID equal to the receive ID is
                // rejected.
                if (!sendId.isEmpty() && sendId.equals(recvId)) {
                    receive.setError("Use IDs diferentes para envio e recepção");
                    receive.requestFocus();
                    return;
                }
                int latencyMs;
                try {
                    // Empty or non-numeric text throws here and gets the same message as an
                    // out-of-range number.
                    latencyMs = Integer.parseInt(latencyField.getText().toString().trim());
                } catch (NumberFormatException ignored) {
                    latencyField.setError("Digite de 1 a 10000 ms");
                    latencyField.requestFocus();
                    return;
                }
                if (latencyMs < 1 || latencyMs > 10000) {
                    latencyField.setError("Digite de 1 a 10000 ms");
                    latencyField.requestFocus();
                    return;
                }
                int selectedBitrate = bitrateSpinner.getSelectedItemPosition();
                // Without a valid bitrate selection, nothing is saved and the dialog stays open.
                if (selectedBitrate >= 0 && selectedBitrate < BITRATES.length) {
                    // All five values go into one editor, and apply writes them asynchronously;
                    // the getters above read them back with their own range checks.
                    activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .edit()
                            .putString("send_id", sendId)
                            .putString("recv_id", recvId)
                            .putInt("audio_kbps", BITRATES[selectedBitrate])
                            .putInt("latency_ms", latencyMs)
                            .putString("audio_codec",
                                    codecSpinner.getSelectedItemPosition() == 1
                                            ? "opus" : "aac")
                            .apply();
                    // Copies the saved IDs into the hidden fields and clears their errors, which
                    // keeps the main screen in step with the preferences.
                    sendIn.setText(sendId);
                    recvIn.setText(recvId);
                    sendIn.setError(null);
                    recvIn.setError(null);
                    Toast.makeText(activity, "Configurações salvas", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });
        });
        dialog.show();
        // fitDialog skips sizing while the dialog is not showing, so it is called after show.
        ResponsiveUi.fitDialog(activity, dialog, formScroll, form);
        if (dialog.getWindow() != null) {
            // The transparent resource is set first and then replaced by a rounded, outlined
            // drawable, which gives the dialog that shape and color.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xFF0C2032);
            background.setCornerRadius(dp(activity, 16));
            background.setStroke(dp(activity, 1), 0xFF1C84BD);
            dialog.getWindow().setBackgroundDrawable(background);
        }
    }

    /**
     * Draws a gear in a 32 by 32 unit space centered on the bounds and scaled to the smaller side;
     * bounds of 100 by 80 give a scale of 80 / 32 = 2.5. Eight teeth are drawn 45 degrees apart, a
     * disc of radius 11 covers their inner ends, and a radius 5 disc in the button's background
     * color forms the hole.
     */
    private static final class GearDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            // Restoring to the saved count undoes the translate, the scale and all eight rotations
            // for whatever draws next.
            int save = canvas.save();
            canvas.translate(getBounds().exactCenterX(), getBounds().exactCenterY());
            float scale = Math.min(getBounds().width(), getBounds().height()) / 32f;
            canvas.scale(scale, scale);
            // The color is set on every draw because the same paint ends each draw in the hole
            // color.
            paint.setColor(CYAN);
            for (int tooth = 0; tooth < 8; tooth++) {
                canvas.drawRoundRect(-3f, -15f, 3f, -8f, 1f, 1f, paint);
                canvas.rotate(45f);
            }
            canvas.drawCircle(0f, 0f, 11f, paint);
            paint.setColor(0xFF103C57);
            canvas.drawCircle(0f, 0f, 5f, paint);
            canvas.restoreToCount(save);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because only the gear shape is painted and the rest of the
            // bounds stays clear.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            // The intrinsic size is in pixels and equals the 32 units of the drawing space.
            return 32;
        }

        @Override
        public int getIntrinsicHeight() {
            return 32;
        }
    }
}
