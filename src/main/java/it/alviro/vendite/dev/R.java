package it.alviro.vendite.dev;

public final class R {
    private R() {}

    public static final class drawable {
        public static int alviro_back_arrow = 0x7f040013;
        public static int alviro_brand = 0x7f040014;
        private drawable() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;
        public static int newcard_photo_paths = 0x7f0d0002;
        public static int alviro_update_paths = 0x7f0d0003;
        private xml() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        private string() {}
    }

    public static final class style {
        public static int AlviroColorTheme = 0x7f0b0000;
        public static int AlviroMonoTheme = 0x7f0b0001;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_background = 0x7f080001;
        public static int ic_launcher_foreground = 0x7f080002;
        public static int ic_launcher_monochrome = 0x7f080003;
        public static int ic_launcher_round = 0x7f080004;
        private mipmap() {}
    }

    public static final class layout {
        public static int pt_capture_qr = 0x7f070009;
        private layout() {}
    }

    public static final class id {
        public static int inventory_state_collection = 0x7f050033;
        public static int inventory_state_sale = 0x7f050034;
        public static int zxing_barcode_scanner = 0x7f050051;
        private id() {}
    }
}
