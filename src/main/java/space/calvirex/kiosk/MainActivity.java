/*
 * The launcher activity. It shows the exam server's page in a WebView and registers
 * CalvirexNativeBridge under the name CalvirexNative, through which the page drives the kiosk.
 * With no saved exam URL the launcher card asks for one; once saved, the app opens it at every
 * start. Bridge calls arrive off the main thread: the members they call directly only read or
 * store volatile fields, and a one-second tick on the main thread shows the stored values.
 * The page's file input opens ScannerActivity in upload mode "scanner", else the system's picker.
 */
package space.calvirex.kiosk;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputType;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /** The PIN that the proctor types to end the kiosk lock. */
    static final String KIOSK_PIN = "246810";

    private static final String PREFS_NAME = "calvirex_kiosk";
    private static final String KEY_EXAM_URL = "exam_target_url";
    private static final long TICK_MS = 1000;
    private static final String UPLOAD_MODE_SCANNER = "scanner";
    private static final int REQUEST_SCAN = 1;
    private static final int REQUEST_FILE = 2;
    private static final int REQUEST_CAMERA_PERMISSION = 3;

    private WebView webView;
    private View launcherCard;
    private TextView tvNativeClock;
    private TextView statusCenterPill;
    private TextView tvNativeTimer;
    private final Handler ticker = new Handler(Looper.getMainLooper());

    /**
     * The URL of the page last started in the WebView, written on the main thread by the
     * WebViewClient and read by isTrustedControlPage on the bridge's thread.
     */
    private volatile String currentPageUrl = null;
    private volatile boolean kioskActive = false;
    private volatile String uploadMode = UPLOAD_MODE_SCANNER;
    /** The page's file input waiting for its files; the WebView opens no other until answered. */
    private ValueCallback<Uri[]> pendingFileCallback = null;
    /** Composed in one write so the tick never shows half of an update. */
    private volatile String studentLabel = null;
    /** SystemClock.elapsedRealtime() at which the exam ends; -1 while no duration is set. */
    private volatile long examEndsAtElapsedMs = -1;
    private volatile long serverClockOffsetMs = 0;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            renderStatusStrip();
            ticker.postDelayed(this, TICK_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        launcherCard = findViewById(R.id.launcherCard);
        tvNativeClock = findViewById(R.id.tvNativeClock);
        statusCenterPill = findViewById(R.id.statusCenterPill);
        tvNativeTimer = findViewById(R.id.tvNativeTimer);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Halaman ujian menyimpan jawaban sementara di localStorage
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded at start, so a page from another origin loses trust before its
                // scripts run.
                currentPageUrl = url;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                pendingFileCallback = callback;
                if (!UPLOAD_MODE_SCANNER.equals(uploadMode)) {
                    startActivityForResult(params.createIntent(), REQUEST_FILE);
                } else if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    startScanner();
                } else {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                }
                return true;
            }
        });
        webView.addJavascriptInterface(new CalvirexNativeBridge(this), "CalvirexNative");

        findViewById(R.id.btnInputUrl).setOnClickListener(v -> askExamUrl());

        String savedUrl = getSavedTargetExamUrl();
        if (savedUrl == null) {
            launcherCard.setVisibility(View.VISIBLE);
        } else {
            // Already saved, and the layout keeps the launcher hidden: only the page is opened.
            webView.loadUrl(savedUrl);
        }
        ticker.post(tick);
    }

    @Override
    protected void onDestroy() {
        ticker.removeCallbacks(tick);
        super.onDestroy();
    }

    // Dialog input URL ujian dari tombol di kartu peluncur
    private void askExamUrl() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint("https://");
        new AlertDialog.Builder(this)
                .setTitle("URL Ujian")
                .setView(input)
                .setPositiveButton("Buka", (dialog, which) -> {
                    String url = input.getText().toString().trim();
                    if (url.isEmpty()) {
                        Toast.makeText(this, "URL ujian belum diisi", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    setExamTargetUrl(url);
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    private void startScanner() {
        startActivityForResult(new Intent(this, ScannerActivity.class), REQUEST_SCAN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScanner();
        } else {
            // Tanpa izin kamera halaman tidak menerima berkas
            deliverFiles(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN) {
            String scanUri = resultCode == RESULT_OK && data != null
                    ? data.getStringExtra(ScannerActivity.EXTRA_SCAN_URI) : null;
            deliverFiles(scanUri == null ? null : new Uri[] {Uri.parse(scanUri)});
        } else if (requestCode == REQUEST_FILE) {
            deliverFiles(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        }
    }

    private void deliverFiles(Uri[] files) {
        if (pendingFileCallback == null) return;
        pendingFileCallback.onReceiveValue(files);
        pendingFileCallback = null;
    }

    public String getSavedTargetExamUrl() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_EXAM_URL, null);
    }

    public void setExamTargetUrl(String url) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putString(KEY_EXAM_URL, url).apply();
        launcherCard.setVisibility(View.GONE);
        webView.loadUrl(url);
    }

    /**
     * True only while the page shown comes from the saved exam URL's origin: same scheme, host
     * and port. Any other page, a redirect elsewhere included, may not change the exam or kiosk.
     */
    public boolean isTrustedControlPage() {
        String saved = getSavedTargetExamUrl();
        String page = currentPageUrl;
        if (saved == null || page == null) return false;
        Uri exam = Uri.parse(saved);
        Uri shown = Uri.parse(page);
        return exam.getScheme() != null && exam.getScheme().equalsIgnoreCase(shown.getScheme())
                && exam.getHost() != null && exam.getHost().equalsIgnoreCase(shown.getHost())
                && exam.getPort() == shown.getPort();
    }

    public void startKioskLock() {
        startLockTask();
        kioskActive = true;
    }

    public boolean isKioskActive() {
        return kioskActive;
    }

    /** Called on the bridge's thread; only the lock task itself must end on the main thread. */
    public boolean unlockWithPin(String pin) {
        if (!KIOSK_PIN.equals(pin)) return false;
        kioskActive = false;
        runOnUiThread(this::stopLockTask);
        return true;
    }

    public void vibratePhone(long durationMs) {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(durationMs);
        }
    }

    // Sirine darurat lewat stream alarm, tetap terdengar walau mode senyap
    public void playEmergencySiren() {
        ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        tone.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 3000);
        // The generator holds a native audio track, so it is released once the tone has ended.
        ticker.postDelayed(tone::release, 3500);
    }

    public void handleWebViolation(String reason) {
        new AlertDialog.Builder(this)
                .setTitle("Peringatan Pelanggaran")
                .setMessage(reason)
                .setPositiveButton("Mengerti", null)
                .show();
    }

    public void showExamFinishedDialog(String detail) {
        new AlertDialog.Builder(this)
                .setTitle("Ujian Selesai")
                .setMessage(detail)
                .setPositiveButton("OK", null)
                .show();
    }

    public void setUploadMode(String mode) {
        uploadMode = mode;
    }

    public void setStudentContext(String roomCode, String name, String nis, String desk) {
        studentLabel = name + " • NIS " + nis + " • Ruang " + roomCode + " • Meja " + desk;
    }

    public void setExamDurationMinutes(int minutes) {
        // elapsedRealtime, unlike the wall clock, can't be moved back by changing the device time.
        examEndsAtElapsedMs = SystemClock.elapsedRealtime() + minutes * 60_000L;
    }

    public void setServerClockOffsetMs(long offsetMs) {
        serverClockOffsetMs = offsetMs;
    }

    public String getConnectedWifiBssid() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info == null ? null : info.getBSSID();
    }

    private void renderStatusStrip() {
        tvNativeClock.setText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() + serverClockOffsetMs)));
        String student = studentLabel;
        if (student != null) statusCenterPill.setText(student);
        long endsAt = examEndsAtElapsedMs;
        if (endsAt >= 0) {
            long leftSec = Math.max(0, endsAt - SystemClock.elapsedRealtime()) / 1000;
            tvNativeTimer.setText(String.format(Locale.US, "Sisa %02d:%02d:%02d",
                    leftSec / 3600, leftSec / 60 % 60, leftSec % 60));
        }
    }
}
