/*
 * Robolectric tests for ScannerActivity, run both on its own and as it is reached from
 * MainActivity's WebView file input. setUp resets the static state of ShadowCaptureCamera, because
 * static fields carry over from one test to the next. startScanner builds the activity and then
 * fires surfaceCreated on the fake holder itself, so the camera opens and the preview starts. The
 * find, click and shown helpers search the live view tree, and each test presses the labelled
 * buttons. The page tests (openFileInput, scanFromThePage, answerCameraPermission) call
 * onShowFileChooser with pageReceived::add and send the started activity's result back through
 * receiveResult, so every answer the page gets ends up in pageReceived.
 */
package space.calvirex.kiosk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The upload from the exam page, and the answer-sheet scanner. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCaptureCamera.class, ShadowFileChooserParams.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerActivityTest {

    /** A reddish landscape page, so both the rotation and the grey filter show. */
    private static final int PAGE_COLOR = Color.rgb(200, 60, 40);

    // Set by startScanner and used by every helper that searches views, so startScanner or
    // scanFromThePage must run first.
    private ScannerActivity scanner;
    private ShadowSurfaceView.FakeSurfaceHolder holder;

    @Before
    public void setUp() {
        // A 1800x900 landscape capture. The review test expects it as 800x1600, which is portrait
        // with the same 1:2 ratio.
        ShadowCaptureCamera.jpeg = jpeg(1800, 900);
        ShadowCaptureCamera.noCamera = false;
    }

    private static byte[] jpeg(int width, int height) {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(PAGE_COLOR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A single flat colour at quality 95 keeps the decoded pixels close to (200, 60, 40), so
        // the colour checks in the review test can rely on it.
        page.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private void startScanner(Intent intent) {
        scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        // The first SurfaceView found is the camera preview, and its shadow supplies the holder
        // that the activity registered its callbacks on.
        holder = shadowOf(find(SurfaceView.class, null)).getFakeSurfaceHolder();
        // The fake holder does not report a surface by itself, so surfaceCreated is fired here to
        // reach the activity's camera-opening callback.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }

    private void startScanner() {
        startScanner(new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class));
    }

    private Camera camera() {
        // Set by ShadowCaptureCamera.open, so it is null when noCamera is set and stale before any
        // scanner has started.
        return ShadowCaptureCamera.lastOpened;
    }

    // Breadth-first search from the decor view that returns the first match. A null text matches
    // any view of the type. A non-null text casts to TextView, so it must only be used with
    // TextView types such as Button.
    private <T extends View> T find(Class<T> type, String text) {
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(scanner.getWindow().getDecorView());
        while (!queue.isEmpty()) {
            View view = queue.poll();
            if (type.isInstance(view)
                    && (text == null || text.equals(((TextView) view).getText().toString()))) {
                return type.cast(view);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    queue.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        // An AssertionError makes a missing view fail the test instead of returning null.
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    private void click(String buttonText) {
        find(Button.class, buttonText).performClick();
    }

    private boolean shown(String buttonText) {
        // Checks the button's parent, not the button, so it reports whether the container holding
        // that group of buttons is visible.
        return ((View) find(Button.class, buttonText).getParent()).getVisibility() == View.VISIBLE;
    }

    private Bitmap reviewed() {
        // The first ImageView is the review preview, and it must be visible before its bitmap is
        // read.
        ImageView preview = find(ImageView.class, null);
        assertEquals(View.VISIBLE, preview.getVisibility());
        return ((BitmapDrawable) preview.getDrawable()).getBitmap();
    }

    private static boolean grey(int pixel) {
        // The tolerance of 8 lets RGB_565 rounding through while still rejecting colour.
        // PAGE_COLOR has r - g = 140, so it fails.
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        // RGB_565 keeps 5 bits of red and blue but 6 of green.
        return Math.abs(r - g) <= 8 && Math.abs(g - b) <= 8;
    }

    // The page's file input, through the real ScannerActivity, to the URI the page gets.
    private MainActivity main;
    // Each file-chooser answer is appended here. A null entry means the page got no file.
    private final List<Uri[]> pageReceived = new ArrayList<>();

    private void openFileInput(String uploadMode) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sets the exam target and then reports that URL as started, before the file chooser is
        // asked for.
        main.setExamTargetUrl("https://ujian.example.sch.id/");
        WebView webView = main.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://ujian.example.sch.id/", null);
        // A null mode leaves the default, which the scanner tests show opens ScannerActivity. Any
        // other mode is set through the page's bridge object.
        if (uploadMode != null) {
            ((CalvirexNativeBridge) shadowOf(webView).getJavascriptInterface("CalvirexNative")).setUploadMode(uploadMode);
        }
        // pageReceived::add is the ValueCallback that MainActivity must answer exactly once.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, pageReceived::add, new PickerParams());
    }

    /** What the WebView hands in for an <input type="file">. */
    private static class PickerParams extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * The intent that the "file" upload mode test expects MainActivity to start, with
         * ACTION_GET_CONTENT.
         */
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
    }

    private ShadowActivity.IntentForResult scannerStartedByMain() {
        // Takes the next started activity off the queue, so a second call sees only later starts.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** In scanner mode with the camera allowed: the scanner that the page opens, its buttons pressed. */
    private void scanFromThePage(String... buttons) {
        // With the permission already granted, MainActivity should start the scanner at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openFileInput(null);
        ShadowActivity.IntentForResult started = scannerStartedByMain();
        startScanner(started.intent);
        for (String button : buttons) click(button);
        assertTrue(scanner.isFinishing());
        // Returns the scanner's result code and intent to MainActivity under the original request,
        // the way the system would.
        shadowOf(main).receiveResult(started.intent, shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
        assertEquals(1, pageReceived.size());
    }

    @Test
    public void scannerModeHandsTheScanToThePage() {
        scanFromThePage("Jepret", "Gunakan Foto");
        // The scanner puts the URI in the extra as a string, and the page must get exactly that
        // URI as a one-element array.
        Uri scan = Uri.parse(shadowOf(scanner).getResultIntent().getStringExtra(ScannerActivity.EXTRA_SCAN_URI));
        assertArrayEquals(new Uri[] {scan}, pageReceived.get(0));
    }

    @Test
    public void batalGivesThePageNothing() {
        scanFromThePage("Batal");
        assertNull(pageReceived.get(0));
    }

    /**
     * Opens the file input without the camera permission: MainActivity must ask for it before
     * starting anything else, and then gets the user's answer.
     */
    private void answerCameraPermission(int answer) {
        openFileInput(null);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        // Robolectric records a permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS. The following null check proves that nothing else was
        // started before the answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Feeds back the user's answer under the same request code that MainActivity used.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {answer});
    }

    @Test
    public void theCameraPermissionIsAskedFirst() {
        answerCameraPermission(PackageManager.PERMISSION_GRANTED);
        scannerStartedByMain();
    }

    @Test
    public void aRefusedCameraPermissionGivesThePageNothing() {
        answerCameraPermission(PackageManager.PERMISSION_DENIED);
        // A refusal starts no scanner and still answers the page once, with null.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(1, pageReceived.size());
        assertNull(pageReceived.get(0));
    }

    // Another upload mode opens the system's file picker.
    @Test
    public void anotherUploadModeOpensTheFilePicker() {
        openFileInput("file");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // ShadowFileChooserParams turns a RESULT_OK result carrying data into that single URI.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, pageReceived.get(0));
    }

    @Test
    public void theCameraOpensWithContinuousFocusWhereSupported() {
        // Goes through ShadowCaptureCamera.open, and adds continuous-picture to the supported
        // focus modes before the scanner starts.
        shadowOf(Camera.open().getParameters()).setSupportedFocusModes(
                Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        startScanner();
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(holder, shadowOf(camera()).getPreviewDisplay());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera().getParameters().getFocusMode());
    }

    @Test
    public void noCameraShowsAToastAndCloses() {
        // Makes Camera.open return null, the device-without-a-back-camera case.
        ShadowCaptureCamera.noCamera = true;
        startScanner();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kamera tidak tersedia"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void tappingThePreviewFocuses() {
        startScanner();
        find(SurfaceView.class, null).performClick();
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
    }

    @Test
    public void flashTogglesTheTorchWhereSupported() {
        startScanner();
        String modeBefore = camera().getParameters().getFlashMode();
        // Torch is not among the supported flash modes yet, so the click must leave the label and
        // the flash mode as they were.
        click("Flash: Off");
        find(Button.class, "Flash: Off");
        assertEquals(modeBefore, camera().getParameters().getFlashMode());

        // Torch support is added on the live camera's parameters, so the same button now switches
        // between torch and off.
        shadowOf(camera().getParameters()).setSupportedFlashModes(
                Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        click("Flash: Off");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        click("Flash: On");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        find(Button.class, "Flash: Off");
    }

    @Test
    public void aLandscapeCaptureIsReviewedPortraitInDocumentModeAndAsli() {
        startScanner();
        click("Jepret");
        assertTrue(shown("Gunakan Foto"));
        Bitmap document = reviewed();
        // 1800x900 is rotated to portrait and shown as 800x1600. Pixel (400, 800) is its centre.
        assertEquals(800, document.getWidth());
        assertEquals(1600, document.getHeight());
        assertTrue(grey(document.getPixel(400, 800)));

        // The mode button shows the current mode. Clicking it moves to the next mode, whose centre
        // keeps the red: 200 - 40 = 160 > 100.
        click("Mode: Dokumen Tajam");
        Bitmap original = reviewed();
        assertEquals(800, original.getWidth());
        int pixel = original.getPixel(400, 800);
        assertTrue(Color.red(pixel) - Color.blue(pixel) > 100);

        click("Mode: Asli");
        // One more click brings back a grey result.
        assertTrue(grey(reviewed().getPixel(400, 800)));
    }

    @Test
    public void undecodableBytesGoBackToThePreview() {
        // Three bytes that do not decode as an image, which sends the scanner back to the live
        // preview.
        ShadowCaptureCamera.jpeg = new byte[] {1, 2, 3};
        startScanner();
        click("Jepret");
        assertEquals("Gagal memproses foto", ShadowToast.getTextOfLatestToast());
        assertTrue(shown("Jepret"));
        assertEquals(View.GONE, find(ImageView.class, null).getVisibility());
    }

    @Test
    public void fotoUlangGoesBackToTheLivePreview() {
        startScanner();
        click("Jepret");
        click("Foto Ulang");
        assertTrue(shown("Jepret"));
        assertEquals(View.GONE, ((View) find(Button.class, "Gunakan Foto").getParent()).getVisibility());
        assertEquals(View.GONE, find(ImageView.class, null).getVisibility());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void gunakanFotoSavesTheJpegAndReturnsItsUri() {
        startScanner();
        click("Jepret");
        click("Gunakan Foto");
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Uri scan = Uri.parse(shadowOf(scanner).getResultIntent().getStringExtra(ScannerActivity.EXTRA_SCAN_URI));
        // The returned URI's path is a file directly in the activity's cache directory.
        File saved = new File(scan.getPath());
        assertEquals(scanner.getCacheDir(), saved.getParentFile());
        assertTrue(saved.length() > 0);
    }

    @Test
    public void batalReturnsCanceled() {
        startScanner();
        click("Batal");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void aDestroyedSurfaceReleasesTheCamera() {
        startScanner();
        // Fires surfaceDestroyed on every callback the activity registered.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
        assertTrue(shadowOf(camera()).isReleased());
    }
}
