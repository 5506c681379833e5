package co.evnovik.app.preview;

public final class R {

    private R() {}

    public static final class color {
            public static int switch_thumb = 0x7F0502FD;
            public static int switch_track = 0x7F050304;
            public static int evnovik_bg = 0x7F050305;
            public static int evnovik_card = 0x7F050306;
            public static int evnovik_line = 0x7F050307;
            public static int evnovik_muted = 0x7F050308;
            public static int evnovik_red = 0x7F050309;
            public static int evnovik_text = 0x7F05030A;

            private color() {}
    }

    public static final class drawable {
            public static int bg_card = 0x7F070079;
            public static int bg_gear = 0x7F07007A;
            public static int bg_header_card = 0x7F07007B;
            public static int bg_logo_mark = 0x7F07007C;
            public static int bg_segment_pill = 0x7F07007D;
            public static int bg_segment_track = 0x7F07007E;
            public static int ic_back = 0x7F07008D;
            public static int ic_check = 0x7F070094;
            public static int ic_launcher_bg = 0x7F070098;
            public static int ic_launcher_fg = 0x7F070099;
            public static int ic_settings = 0x7F0700A2;
            public static int ic_evnovik = 0x7F0700A3;

            private drawable() {}
    }

    public static final class id {
            public static int back = 0x7F080051;
            public static int cutoutBar = 0x7F080078;
            public static int cutoutHint = 0x7F080079;
            public static int gear = 0x7F0800B3;
            public static int keepAwake = 0x7F0800CF;
            public static int pip = 0x7F080141;
            public static int root = 0x7F080150;
            public static int rotationBar = 0x7F080151;
            public static int rotationHint = 0x7F080152;
            public static int settingsRoot = 0x7F08016C;
            public static int showGear = 0x7F08016F;
            public static int updateAction = 0x7F0801C3;
            public static int updateHint = 0x7F0801C4;
            public static int updateRow = 0x7F0801C5;
            public static int version = 0x7F0801C7;
            public static int web = 0x7F0801CF;

            private id() {}
    }

    public static final class layout {
            public static int activity_main = 0x7F0B001C;
            public static int activity_settings = 0x7F0B001D;

            private layout() {}
    }

    public static final class mipmap {
            public static int ic_launcher = 0x7F0D0000;
            public static int ic_launcher_round = 0x7F0D0001;

            private mipmap() {}
    }

    public static final class string {
            public static int app_name = 0x7F0F001C;
            public static int app_version = 0x7F0F001D;
            public static int back = 0x7F0F001F;
            public static int cutout_full = 0x7F0F0031;
            public static int cutout_full_hint = 0x7F0F0032;
            public static int cutout_player = 0x7F0F0033;
            public static int cutout_player_hint = 0x7F0F0034;
            public static int cutout_safe = 0x7F0F0035;
            public static int cutout_safe_hint = 0x7F0F0036;
            public static int cutout_title = 0x7F0F0037;
            public static int header_sub = 0x7F0F003D;
            public static int header_title = 0x7F0F003E;
            public static int keep_awake = 0x7F0F0042;
            public static int keep_awake_hint = 0x7F0F0043;
            public static int pip = 0x7F0F00AD;
            public static int pip_hint = 0x7F0F00AE;
            public static int rotate_app = 0x7F0F00AF;
            public static int rotate_app_hint = 0x7F0F00B0;
            public static int rotate_off = 0x7F0F00B1;
            public static int rotate_off_hint = 0x7F0F00B2;
            public static int rotate_player = 0x7F0F00B3;
            public static int rotate_player_hint = 0x7F0F00B4;
            public static int rotation_title = 0x7F0F00B5;
            public static int section_display = 0x7F0F00BA;
            public static int section_more = 0x7F0F00BB;
            public static int section_watch = 0x7F0F00BC;
            public static int settings_title = 0x7F0F00BD;
            public static int show_gear = 0x7F0F00BE;
            public static int show_gear_hint = 0x7F0F00BF;
            public static int updates_check = 0x7F0F00C3;
            public static int updates_hint = 0x7F0F00C4;
            public static int updates_title = 0x7F0F00C5;

            private string() {}
    }

    public static final class style {
            public static int Theme_EvnovikPreview = 0x7F100274;
            public static int Theme_EvnovikPreview_Splash = 0x7F100275;
            public static int EvnovikCard = 0x7F1002E8;
            public static int EvnovikCheck = 0x7F1002E9;
            public static int EvnovikDivider = 0x7F1002EA;
            public static int EvnovikHint = 0x7F1002EB;
            public static int EvnovikLabel = 0x7F1002EC;
            public static int EvnovikRow = 0x7F1002ED;
            public static int EvnovikRowText = 0x7F1002EE;
            public static int EvnovikSection = 0x7F1002EF;
            public static int EvnovikSwitch = 0x7F1002F0;

            private style() {}
    }

    public static final class xml {
            public static int file_paths = 0x7F120000;

            private xml() {}
    }
}
