package br.com.pelbevan.srtaudio;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int pelbevan_symbol = 2130771968;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2130837504;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_PelbeVan = 2130903040;
    }
}
