/*
 * Builds the choices for an audio input or output picker and turns a chosen id back into a device.
 * list always puts a system-default entry with id 0 first, then adds each device the AudioManager
 * reports for the requested direction, labelled by friendly plus the product name. byId treats 0
 * as "no preference" and returns null, so callers keep the default routing.
 */
package br.com.pelbevan.srtaudio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

final class AudioDevices {
    static List<Entry> list(Context context, boolean input) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        List<Entry> entries = new ArrayList<>();
        entries.add(new Entry("Padrão do sistema", 0));
        // The same direction flag selects both the AudioManager query and the source/sink check
        // below, so only devices matching the requested direction are listed.
        for (AudioDeviceInfo device : audio.getDevices(input ? AudioManager.GET_DEVICES_INPUTS : AudioManager.GET_DEVICES_OUTPUTS)) {
            boolean valid = input ? device.isSource() : device.isSink();
            if (!valid) continue;
            CharSequence product = device.getProductName();
            String model = product == null ? "" : product.toString().trim();
            String name = friendly(device.getType(), input);
            // A generic "built-in" product name in any letter case adds nothing and is dropped.
            // Any other model is appended, for example a USB headset becomes the USB label
            // followed by " · " and its product name.
            if (!model.isEmpty() && !model.equalsIgnoreCase("built-in")) name += " · " + model;
            entries.add(new Entry(name, device.getId()));
        }
        return entries;
    }

    /**
     * Returns null both for id 0 and for an id no longer reported, for example after the device is
     * unplugged, so callers cannot tell the two apart and both fall back to the default device.
     */
    static AudioDeviceInfo byId(Context context, boolean input, int id) {
        if (id == 0) return null;
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for (AudioDeviceInfo device : audio.getDevices(input ? AudioManager.GET_DEVICES_INPUTS : AudioManager.GET_DEVICES_OUTPUTS))
            if (device.getId() == id) return device;
        return null;
    }

    /**
     * Unknown types fall through to a generic input or output label. USB device and USB headset
     * share one label, and only the headset, SCO and USB cases differ by direction.
     */
    static String friendly(int type, boolean input) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "Microfone interno";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "Alto-falante do celular";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return input ? "Microfone do fone" : "Fone com fio";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "Fone de ouvido";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return input ? "Microfone Bluetooth" : "Áudio Bluetooth (chamada)";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "Fone Bluetooth";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_HEADSET: return input ? "Interface de áudio USB" : "Saída de áudio USB";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY: return "Acessório USB";
            case AudioDeviceInfo.TYPE_HDMI: return "Áudio HDMI";
            case AudioDeviceInfo.TYPE_TELEPHONY: return "Áudio de telefonia";
            default: return input ? "Entrada de áudio" : "Saída de áudio";
        }
    }

    static final class Entry {
        final String label;
        final int id;

        Entry(String label, int id) {
            this.label = label;
            this.id = id;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
