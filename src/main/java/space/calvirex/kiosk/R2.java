/*
 * Holds integer identifiers for the kiosk's own resources, one nested class per kind. Each class
 * has a private constructor and public static non-final int fields, so the values are not
 * compile-time constants.
 */
package space.calvirex.kiosk;

public final class R2 {
    private R2() {}

    public static final class color {
        private color() {}
        /**
         * Values rise with the alphabetical field order but jump between neighbours, from
         * background 2131034142 to danger 2131034159, so none can be derived from another.
         */
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int danger = 2131034159;
        public static int primary = 2131034861;
        public static int primary_dark = 2131034862;
        public static int surface = 2131034877;
        public static int text_primary = 2131034884;
        public static int text_secondary = 2131034885;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_kiosk_logo = 2131165322;
        public static int ic_launcher = 2131165323;
    }

    /**
     * btnInputUrl, launcherCard and webView carry the same names that MainActivity looks up
     * through R.id.
     */
    public static final class id {
        private id() {}
        /**
         * The four btnDock fields are consecutive, 2131230818 to 2131230821, and btnInputUrl
         * follows at 2131230822.
         */
        public static int btnDockBack = 2131230818;
        public static int btnDockExam = 2131230819;
        public static int btnDockLock = 2131230820;
        public static int btnDockRefresh = 2131230821;
        public static int btnInputUrl = 2131230822;
        public static int btnRoomCode = 2131230823;
        public static int btnScanQr = 2131230824;
        public static int floatingExamDock = 2131230921;
        public static int ivBrandLogo = 2131230954;
        public static int launcherCard = 2131230958;
        public static int rootContainer = 2131231092;
        public static int secretGestureZone = 2131231115;
        public static int tvBrandTitle = 2131231203;
        public static int tvDeviceInfo = 2131231204;
        public static int webView = 2131231219;
    }

    public static final class layout {
        private layout() {}
        /**
         * activity_main is the name MainActivity passes to setContentView through R.layout.
         */
        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int btn_cancel = 2131689509;
        public static int btn_unlock = 2131689510;
        public static int device_admin_description = 2131689516;
        public static int device_admin_label = 2131689517;
        /**
         * These string fields are ids only; the dialog titles, buttons and toast text MainActivity
         * shows are written inline there, not read through them.
         */
        public static int error_invalid_pin = 2131689520;
        public static int exit_prompt_message = 2131689521;
        public static int exit_prompt_title = 2131689522;
        public static int kiosk_locked_notice = 2131689529;
        public static int scan_qr_prompt = 2131689644;
    }

    public static final class style {
        private style() {}
        public static int Theme_CalvirexKiosk_Fullscreen = 2131755633;
    }

    public static final class xml {
        private xml() {}
        public static int device_admin_sample = 2131886080;
    }
}
