/*
 * Exposes methods to JavaScript in a WebView, each delegating to the MainActivity passed in. Calls
 * that change exam or kiosk state first check activity.isTrustedControlPage() and quietly return,
 * or return false, when it fails; read-only queries and feedback calls skip that check. Calls that
 * touch the UI are posted with runOnUiThread because bridge calls arrive off the main thread. The
 * context and timing setters call the activity directly on the caller's thread.
 */
package space.calvirex.kiosk;

import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;

import space.calvirex.kiosk.util.BatteryHelper;

@SuppressWarnings("unused")
public class CalvirexNativeBridge {

    private final MainActivity activity;

    public CalvirexNativeBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void enterKioskMode() {
        // A failed check has no effect and raises no error in the script.
        if (!activity.isTrustedControlPage()) return;
        activity.runOnUiThread(() -> activity.startKioskLock());
    }

    @JavascriptInterface
    public boolean exitKioskMode(String pin) {
        if (!activity.isTrustedControlPage()) return false;
        // Runs on the bridge thread so its result can go straight back to the script.
        return activity.unlockWithPin(pin);
    }

    @JavascriptInterface
    public boolean isKioskLocked() {
        return activity.isKioskActive();
    }

    @JavascriptInterface
    public int getBatteryLevel() {
        return BatteryHelper.getBatteryPercentage(activity);
    }

    @JavascriptInterface
    public boolean isCharging() {
        return BatteryHelper.isCharging(activity);
    }

    @JavascriptInterface
    public void triggerHapticFeedback(int durationMs) {
        // A zero or negative duration falls back to 200 ms, so triggerHapticFeedback(0) vibrates
        // for 200 ms.
        activity.runOnUiThread(() -> activity.vibratePhone(durationMs > 0 ? durationMs : 200));
    }

    @JavascriptInterface
    public void playDeviceSiren() {
        activity.runOnUiThread(() -> activity.playEmergencySiren());
    }

    @JavascriptInterface
    public void onViolationDetected(String reason) {
        activity.runOnUiThread(() -> {
            // A fixed 500 ms vibration runs before the activity handles the reported reason.
            activity.vibratePhone(500);
            activity.handleWebViolation(reason);
        });
    }

    @JavascriptInterface
    public String getClientPlatform() {
        return "android-native";
    }

    @JavascriptInterface
    public String getAppVersion() {
        return "1.0.0";
    }

    @JavascriptInterface
    public int getAndroidSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public void setExamTargetUrl(String url) {
        if (!activity.isTrustedControlPage()) return;
        if (url == null || url.trim().isEmpty()) return;
        activity.runOnUiThread(() -> activity.setExamTargetUrl(url.trim()));
    }

    @JavascriptInterface
    public void notifyExamCompleted(String detail) {
        activity.runOnUiThread(() -> activity.showExamFinishedDialog(detail));
    }

    @JavascriptInterface
    public void setUploadMode(String mode) {
        if (!activity.isTrustedControlPage()) return;
        if (mode == null || mode.trim().isEmpty()) return;
        activity.runOnUiThread(() -> activity.setUploadMode(mode.trim()));
    }

    @JavascriptInterface
    public void setStudentContext(String roomCode, String name, String nis, String desk) {
        if (!activity.isTrustedControlPage()) return;
        // Arguments are passed through unchecked, nulls included.
        activity.setStudentContext(roomCode, name, nis, desk);
    }

    @JavascriptInterface
    public void setExamDurationMinutes(int minutes) {
        if (!activity.isTrustedControlPage()) return;
        activity.setExamDurationMinutes(minutes);
    }

    @JavascriptInterface
    public void setServerClockOffsetMs(long offsetMs) {
        if (!activity.isTrustedControlPage()) return;
        activity.setServerClockOffsetMs(offsetMs);
    }

    @JavascriptInterface
    public String getCurrentBssid() {
        return activity.getConnectedWifiBssid();
    }

    @JavascriptInterface
    public boolean isInMultiWindow() {
        // isInMultiWindowMode exists only from API 24 (N), so older devices always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return activity.isInMultiWindowMode();
        }
        return false;
    }

    @JavascriptInterface
    public boolean isLocalNetworkMode() {
        String url = activity.getSavedTargetExamUrl();
        if (url == null) return false;
        // Only the host decides, so digits in a path or in a public address don't count.
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        return host.startsWith("192.168.")
                || host.startsWith("10.")
                || host.startsWith("172.16.")
                || host.startsWith("172.17.")
                || host.startsWith("172.18.")
                || host.startsWith("172.19.")
                || host.matches("172\\.2\\d\\..*")
                || host.startsWith("172.30.")
                || host.startsWith("172.31.")
                || host.equals("localhost")
                || host.endsWith(".local");
    }

    @JavascriptInterface
    public void exitApp() {
        // Exit is refused while the kiosk lock is active, so exitKioskMode must succeed first.
        if (activity.isKioskActive() || !activity.isTrustedControlPage()) return;
        activity.runOnUiThread(activity::finish);
    }
}
