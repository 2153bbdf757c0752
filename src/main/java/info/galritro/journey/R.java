package info.galritro.journey;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f050004;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_folder = 0x7f070006;
        public static int ic_fullscreen = 0x7f070007;
        public static int ic_fullscreen_exit = 0x7f070008;
        public static int ic_launcher_background = 0x7f070009;
        public static int ic_launcher_foreground = 0x7f07000a;
        public static int ic_launcher_monochrome = 0x7f07000b;
        public static int ic_stat_journey = 0x7f07000c;
        public static int ic_my_location = 0x7f07000d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
        public static int ic_stat_journey = 0x7f0b0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c0001;
        public static int notif_channel_recording = 0x7f0c0052;
        public static int notif_channel_updates = 0x7f0c0053;
        public static int notif_recording_title = 0x7f0c0054;
    }

    public static final class style {
        private style() {}

        public static int Theme_Journey = 0x7f0d000a;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0f0000;
    }
}
