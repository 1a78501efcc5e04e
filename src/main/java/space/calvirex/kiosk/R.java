package space.calvirex.kiosk;

public final class R {
    private R() {}

    public static final class color {
        public static int primary = 2131034861;
        public static int primary_dark = 2131034862;
        public static int accent = 2131034137;
        public static int surface = 2131034877;
        public static int background = 2131034142;
        public static int text_primary = 2131034884;
        public static int text_secondary = 2131034885;
        public static int danger = 2131034159;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2131165323;
        public static int ic_kiosk_logo = 2131165322;

        private drawable() {}
    }

    public static final class id {
        public static int ivBrandLogo = 2131230960;
        public static int tvBrandTitle = 2131231214;
        public static int btnScanQr = 2131230827;
        public static int btnRoomCode = 2131230826;
        public static int btnInputUrl = 2131230824;
        public static int launcherCard = 2131230964;
        public static int btnDockBack = 2131230819;
        public static int btnDockRefresh = 2131230822;
        public static int btnDockLock = 2131230821;
        public static int btnDockExam = 2131230820;
        public static int statusCenterPill = 2131231161;
        public static int tvNativeClock = 2131231217;
        public static int tvNativeNetwork = 2131231218;
        public static int tvNativeTimer = 2131231219;
        public static int btnPanelSwitchNetwork = 2131230825;
        public static int btnCloseQuickPanel = 2131230818;
        public static int btnEnableDnd = 2131230823;
        public static int seekBrightness = 2131231124;
        public static int btnShowTutorial = 2131230828;
        public static int tutorialOverlay = 2131231213;
        public static int btnTutorialSkip = 2131230830;
        public static int btnTutorialNext = 2131230829;
        public static int nativeStatusStrip = 2131231034;
        public static int rootContainer = 2131231100;
        public static int secretGestureZone = 2131231123;
        public static int examWorkspaceContainer = 2131230911;
        public static int floatingExamDock = 2131230921;
        public static int quickControlPanel = 2131231090;
        public static int tvPanelClock = 2131231220;
        public static int tvPanelNetwork = 2131231221;
        public static int tvPanelTimer = 2131231222;
        public static int tvBrightnessPct = 2131231215;
        public static int tvTutorialStep = 2131231224;
        public static int tvTutorialTitle = 2131231225;
        public static int tvTutorialBody = 2131231223;
        public static int webView = 2131231240;
        public static int tvDeviceInfo = 2131231216;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int kiosk_locked_notice = 2131689529;
        public static int error_invalid_pin = 2131689520;
        public static int btn_unlock = 2131689510;
        public static int btn_cancel = 2131689509;
        public static int exit_prompt_title = 2131689522;
        public static int exit_prompt_message = 2131689521;
        public static int device_admin_description = 2131689516;
        public static int device_admin_label = 2131689517;
        public static int scan_qr_prompt = 2131689644;

        private string() {}
    }

    public static final class style {
        public static int Theme_CalvirexKiosk_Fullscreen = 2131755633;

        private style() {}
    }

    public static final class xml {
        public static int device_admin_sample = 2131886080;

        private xml() {}
    }
}
