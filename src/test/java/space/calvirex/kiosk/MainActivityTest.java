/*
 * Drives MainActivity under Robolectric and calls the CalvirexNativeBridge it registers, the way
 * the exam page would. start() builds an activity and picks up the bridge from the shadow WebView.
 * startOn() also saves EXAM_URL and fires onPageStarted, because tests that change the exam or
 * kiosk need a page from the saved origin. Status-strip checks go through shownText(), which runs
 * the main looper so the one-second tick can paint the latest values. A second start() replaces
 * activity, webView and bridge, while saved preferences remain.
 */
package space.calvirex.kiosk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWifiInfo;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, and the exam page's calls through the bridge that MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String EXAM_URL = "https://ujian.example.sch.id/cbt";

    private MainActivity activity;
    private WebView webView;
    private CalvirexNativeBridge bridge;

    /**
     * setup() takes the activity through creation to resumed, so onCreate has already registered
     * the bridge under CalvirexNative and posted the first tick before the lookup.
     */
    private MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        bridge = (CalvirexNativeBridge) shadowOf(webView).getJavascriptInterface("CalvirexNative");
        return activity;
    }

    /** Starts the app with the exam URL saved and a page from pageUrl shown. */
    private void startOn(String pageUrl) {
        // isTrustedControlPage compares against the URL recorded by onPageStarted, not the loaded
        // one, so the next line sets that URL explicitly.
        start().setExamTargetUrl(EXAM_URL);
        pageStarted(pageUrl);
    }

    private void pageStarted(String url) {
        // Calls the activity's own WebViewClient, which stores url as currentPageUrl; the favicon
        // is unused, so null is passed.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static long vibratedMs() {
        // Reads the duration of the latest vibration from the shadow vibrator, so each assertion
        // sees only the most recent call.
        return shadowOf((android.os.Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    private static CharSequence latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    private String shownText(int id) {
        // Bridge calls only store volatile fields and never touch views. Advancing one second lets
        // the tick posted with TICK_MS 1000 run renderStatusStrip at least once.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void enterUrlInLauncher(String text) {
        activity.findViewById(R.id.btnInputUrl).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog hands the click on through the main looper.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstStartAsksForTheExamUrlThenOpensIt() {
        start();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        View launcherCard = activity.findViewById(R.id.launcherCard);
        assertEquals(View.VISIBLE, launcherCard.getVisibility());

        // The input is padded with spaces; askExamUrl trims it, so exactly EXAM_URL is saved and
        // loaded.
        enterUrlInLauncher("  " + EXAM_URL + " ");

        assertEquals(View.GONE, launcherCard.getVisibility());
        assertEquals(EXAM_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(EXAM_URL, activity.getSavedTargetExamUrl());
    }

    @Test
    public void anEmptyUrlEntryIsRefusedAndNothingIsSaved() {
        start();
        enterUrlInLauncher("   ");
        // Three spaces trim to empty, so askExamUrl shows its toast and returns before
        // setExamTargetUrl. Nothing is saved or loaded, and the card stays visible.
        assertEquals("URL ujian belum diisi", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSavedTargetExamUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.launcherCard).getVisibility());
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aSavedUrlOpensAtOnceOnTheNextStart() {
        start();
        enterUrlInLauncher(EXAM_URL);
        // A new activity reads the URL the first one saved, loads it in onCreate and leaves the
        // launcher card in its layout state.
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.launcherCard).getVisibility());
        assertEquals(EXAM_URL, shadowOf(webView).getLastLoadedUrl());
    }

    // Scheme, host and port must each match the saved URL's.
    @Test
    public void pagesFromAnotherOriginChangeNothing() {
        for (String page : new String[] {"http://ujian.example.sch.id/cbt",
                "https://evil.example.com/cbt", "https://ujian.example.sch.id:8443/cbt"}) {
            // Each page differs from EXAM_URL in one part: scheme http, another host, or port 8443
            // against the saved URL's unspecified port, which Uri reports as -1.
            startOn(page);
            bridge.enterKioskMode();
            bridge.setExamTargetUrl("https://evil.example.com/");
            bridge.setExamDurationMinutes(30);
            assertFalse(page, bridge.isKioskLocked());
            assertFalse(page, shadowOf(activity).isLockTask());
            assertEquals(page, EXAM_URL, activity.getSavedTargetExamUrl());
            // Empty text is expected because the duration call is refused: examEndsAtElapsedMs
            // stays -1, so renderStatusStrip never writes the timer.
            assertEquals(page, "", shownText(R.id.tvNativeTimer));
        }
    }

    @Test
    public void trustFollowsThePageLastStarted() {
        startOn(EXAM_URL + "/soal/3");
        // A later start overwrites currentPageUrl, so trust is lost even though the first page
        // matched the saved origin.
        pageStarted("https://evil.example.com/");
        bridge.enterKioskMode();
        assertFalse(bridge.isKioskLocked());
    }

    @Test
    public void enterKioskModeStartsLockTaskMode() {
        startOn(EXAM_URL);
        assertFalse(bridge.isKioskLocked());
        bridge.enterKioskMode();
        assertTrue(shadowOf(activity).isLockTask());
        assertTrue(bridge.isKioskLocked());
    }

    @Test
    public void onlyTheKioskPinEndsTheLock() {
        startOn(EXAM_URL);
        bridge.enterKioskMode();

        assertFalse(bridge.exitKioskMode("000000"));
        // unlockWithPin checks KIOSK_PIN.equals(pin), so null is refused like a wrong PIN instead
        // of throwing.
        assertFalse(bridge.exitKioskMode(null));
        assertTrue(bridge.isKioskLocked());
        assertTrue(shadowOf(activity).isLockTask());

        assertTrue(bridge.exitKioskMode(MainActivity.KIOSK_PIN));
        assertFalse(bridge.isKioskLocked());
        assertFalse(shadowOf(activity).isLockTask());
    }

    @Test
    public void batteryComesFromTheSystemsStickyStatus() {
        start();
        sendBatteryStatus(50, 200, BatteryManager.BATTERY_STATUS_CHARGING);
        // 50 × 100 / 200 = 25, the whole percent that BatteryHelper computes from level and scale.
        assertEquals(25, bridge.getBatteryLevel());
        assertTrue(bridge.isCharging());

        sendBatteryStatus(100, 100, BatteryManager.BATTERY_STATUS_FULL);
        // BATTERY_STATUS_FULL counts as charging as well.
        assertEquals(100, bridge.getBatteryLevel());
        assertTrue(bridge.isCharging());

        sendBatteryStatus(87, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(87, bridge.getBatteryLevel());
        assertFalse(bridge.isCharging());
    }

    @SuppressWarnings("deprecation")
    private static void sendBatteryStatus(int level, int scale, int status) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
        // registerReceiver(null, ...) returns the sticky broadcast, and each call replaces the one
        // before, so the next read sees these values.
        app().sendStickyBroadcast(battery);
    }

    @Test
    public void hapticFeedbackVibratesTheGivenTimeOr200Ms() {
        start();
        bridge.triggerHapticFeedback(120);
        assertEquals(120, vibratedMs());
        bridge.triggerHapticFeedback(0);
        // A zero duration is expected to fall back to 200 ms.
        assertEquals(200, vibratedMs());
    }

    @Test
    public void sirenPlaysATone() {
        start();
        bridge.playDeviceSiren();
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // 3000 ms matches the duration playEmergencySiren passes to startTone.
        assertEquals(Duration.ofMillis(3000), ShadowToneGenerator.getPlayedTones().get(0).duration());
    }

    @Test
    public void aViolationVibratesThenWarnsWithTheReason() {
        start();
        bridge.onViolationDetected("Keluar dari halaman ujian");
        // Expects a 500 ms vibration first, then a warning dialog whose message is the given
        // reason.
        assertEquals(500, vibratedMs());
        assertEquals("Keluar dari halaman ujian", latestDialogMessage().toString());
    }

    @Test
    public void platformVersionAndSdk() {
        start();
        assertEquals("android-native", bridge.getClientPlatform());
        assertEquals("1.0.0", bridge.getAppVersion());
        assertEquals(Build.VERSION.SDK_INT, bridge.getAndroidSdkVersion());
    }

    @Test
    public void theExamPageSetsANewExamUrlAndBlankIsIgnored() {
        startOn(EXAM_URL);
        // A blank URL is expected to leave the saved one unchanged.
        bridge.setExamTargetUrl("   ");
        assertEquals(EXAM_URL, activity.getSavedTargetExamUrl());

        // Surrounding spaces are trimmed before the URL is saved and loaded.
        bridge.setExamTargetUrl(" https://ujian.example.sch.id/sesi-2 ");
        assertEquals("https://ujian.example.sch.id/sesi-2", activity.getSavedTargetExamUrl());
        assertEquals("https://ujian.example.sch.id/sesi-2", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void examCompletedShowsTheDetail() {
        start();
        bridge.notifyExamCompleted("Nilai: 87");
        assertEquals("Ujian Selesai", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Nilai: 87", latestDialogMessage().toString());
    }

    @Test
    public void studentContextShowsInTheStatusStrip() {
        startOn(EXAM_URL);
        bridge.setStudentContext("R-07", "Siti Aminah", "12345", "14");
        String pill = shownText(R.id.statusCenterPill);
        for (String part : new String[] {"Siti Aminah", "12345", "R-07", "14"}) {
            // Only the parts are checked, not the separators setStudentContext puts between them.
            assertTrue(pill, pill.contains(part));
        }
    }

    @Test
    public void timerCountsDownAndStopsAtZero() {
        startOn(EXAM_URL);
        bridge.setExamDurationMinutes(90);
        // 90 min is 5,400,000 ms; after shownText idles one second, 5399 s remain. That gives 5399
        // / 3600 = 1, 5399 / 60 % 60 = 29 and 5399 % 60 = 59.
        assertEquals("Sisa 01:29:59", shownText(R.id.tvNativeTimer));
        // Two hours go past the end, and Math.max clamps the remainder to 0 rather than letting it
        // go negative.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.HOURS);
        assertEquals("Sisa 00:00:00", shownText(R.id.tvNativeTimer));
    }

    @Test
    public void clockShowsServerTime() {
        startOn(EXAM_URL);
        // 2 h 5 min is 7,500,000 ms, added to System.currentTimeMillis before formatting.
        long offset = 2 * 3600_000L + 5 * 60_000L;
        bridge.setServerClockOffsetMs(offset);
        String shown = shownText(R.id.tvNativeClock);
        // Built with the same pattern and locale as renderStatusStrip, so only the offset decides
        // whether the times match.
        String expected = new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() + offset));
        assertEquals(expected, shown);
    }

    @Test
    public void bssidOfTheConnectedNetwork() {
        start();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // getConnectedWifiBssid returns the BSSID from the shadow's connection info unchanged.
        assertEquals("aa:bb:cc:dd:ee:ff", bridge.getCurrentBssid());
    }

    @Test
    public void multiWindowState() {
        start();
        assertFalse(bridge.isInMultiWindow());
        // The multi-window state is set on the activity's shadow, and the bridge is expected to
        // report it.
        shadowOf(activity).setInMultiWindowMode(true);
        assertTrue(bridge.isInMultiWindow());
    }

    @Test
    public void localNetworkModeFromTheSavedUrl() {
        start();
        // With no saved URL, the mode is expected to be off.
        assertFalse(bridge.isLocalNetworkMode());
        activity.setExamTargetUrl(EXAM_URL);
        assertFalse(bridge.isLocalNetworkMode());
        activity.setExamTargetUrl("http://192.168.1.20/cbt");
        // A private 192.168 address is expected to count as local network mode.
        assertTrue(bridge.isLocalNetworkMode());
        // Public servers: digits in the path or a public address are no private network.
        activity.setExamTargetUrl("https://ujian.example.sch.id/v10.2/cbt");
        assertFalse(bridge.isLocalNetworkMode());
        activity.setExamTargetUrl("http://172.217.1.20/cbt");
        assertFalse(bridge.isLocalNetworkMode());
    }

    @Test
    public void exitAppClosesOnlyWhenUnlocked() {
        startOn(EXAM_URL);
        bridge.enterKioskMode();
        bridge.exitApp();
        // While locked, exitApp is expected not to finish the activity.
        assertFalse(activity.isFinishing());

        bridge.exitKioskMode(MainActivity.KIOSK_PIN);
        bridge.exitApp();
        // Once the PIN has cleared kioskActive, exitApp finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
