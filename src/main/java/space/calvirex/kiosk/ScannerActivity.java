/*
 * Shows a live camera preview, takes one photo, lets the user review it as a high-contrast
 * grayscale page or as the original, and returns it as a JPEG file URI. The camera opens in
 * surfaceCreated and is released in surfaceDestroyed. The Jepret button calls takePicture, whose
 * callback fills rawCapturedBitmap, renders processedBitmap and swaps the capture bar for the
 * review bar. From there, Foto Ulang goes back to the live preview, and Gunakan Foto writes
 * processedBitmap to the cache and finishes with RESULT_OK. All handlers share the camera field,
 * which is null whenever no camera is open.
 */
package space.calvirex.kiosk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * Key under which the result intent carries the saved file's URI as a string. It is set only
     * by saveAndReturn on RESULT_OK.
     */
    public static final String EXTRA_SCAN_URI = "scan_uri";

    /**
     * Non-null only between surfaceCreated and surfaceDestroyed, so every handler checks for null
     * and does nothing outside that window.
     */
    private Camera camera;
    private SurfaceView surfaceView;
    private ImageView previewImageView;
    private LinearLayout captureControls;
    private LinearLayout reviewControls;
    private Button btnFlash;
    private Button btnFilter;

    /**
     * Flipped only when the device supports torch mode, so it always matches the btnFlash label.
     */
    private boolean flashEnabled = false;
    /**
     * Starts true to match the initial btnFilter label.
     */
    private boolean documentFilterEnabled = true;
    /**
     * Holds the rotated, scaled capture unfiltered, so each filter toggle re-renders from the
     * original instead of filtering an already filtered image.
     */
    private Bitmap rawCapturedBitmap = null;
    /**
     * The bitmap shown and saved; with the filter off it is the same object as rawCapturedBitmap.
     */
    private Bitmap processedBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layar tetap menyala dan tidak bisa di-screenshot
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SECURE);

        // Children draw in the order added, so the capture preview covers the live surface when
        // visible. Both control bars sit at the bottom, and the code keeps only one of them
        // visible at a time.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // Layer 1: Preview Camera
        surfaceView = new SurfaceView(this);
        // Ties the camera's lifetime to the surface rather than to onResume and onPause.
        surfaceView.getHolder().addCallback(this);
        surfaceView.setOnClickListener(v -> triggerAutoFocus()); // fitur disentuh untuk fokus
        root.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Layer 2: Bingkai panduan scan (opsional)
        View guideBox = new View(this);
        guideBox.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams guideParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        guideParams.setMargins(48, 120, 48, 200);
        root.addView(guideBox, guideParams);

        // Petunjuk atas
        TextView hintText = new TextView(this);
        hintText.setText("Posisikan kertas jawaban lalu ketuk layar untuk fokus");
        hintText.setTextColor(Color.WHITE);
        hintText.setBackgroundColor(0x88000000);
        hintText.setPadding(24, 14, 24, 14);
        hintText.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        root.addView(hintText, hintParams);

        // Layer 3: Preview hasil jepretan ketika pilih Jepret
        previewImageView = new ImageView(this);
        previewImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewImageView.setBackgroundColor(Color.BLACK);
        previewImageView.setVisibility(View.GONE);
        root.addView(previewImageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Layer 4: Kontrol Kamera (batal, flash, jepret)
        captureControls = new LinearLayout(this);
        captureControls.setOrientation(LinearLayout.HORIZONTAL);
        captureControls.setGravity(Gravity.CENTER);
        captureControls.setBackgroundColor(0xAA000000);
        captureControls.setPadding(24, 24, 24, 24);

        Button btnCancel = new Button(this);
        btnCancel.setText("Batal");
        // Cancelling returns RESULT_CANCELED with no data intent.
        btnCancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        btnFlash = new Button(this);
        btnFlash.setText("Flash: Off");
        btnFlash.setOnClickListener(v -> toggleFlash());

        Button btnSnap = new Button(this);
        btnSnap.setText("Jepret");
        btnSnap.setBackgroundColor(0xFF2563EB);
        btnSnap.setTextColor(Color.WHITE);
        btnSnap.setOnClickListener(v -> takePicture());

        captureControls.addView(btnCancel);
        captureControls.addView(btnFlash);
        captureControls.addView(btnSnap);
        FrameLayout.LayoutParams controlParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(captureControls, controlParams);

        // Layer 5: Kontrol Review hasil tangkapan
        reviewControls = new LinearLayout(this);
        reviewControls.setOrientation(LinearLayout.HORIZONTAL);
        reviewControls.setGravity(Gravity.CENTER);
        reviewControls.setBackgroundColor(0xCC000000);
        reviewControls.setPadding(24, 24, 24, 24);
        // Hidden until the takePicture callback shows it.
        reviewControls.setVisibility(View.GONE);

        Button btnRetake = new Button(this);
        btnRetake.setText("Foto Ulang");
        btnRetake.setOnClickListener(v -> resetToCamera());

        btnFilter = new Button(this);
        btnFilter.setText("Mode: Dokumen Tajam");
        btnFilter.setOnClickListener(v -> toggleFilter());

        Button btnUse = new Button(this);
        btnUse.setText("Gunakan Foto");
        btnUse.setBackgroundColor(0xFF059669);
        btnUse.setTextColor(Color.WHITE);
        btnUse.setOnClickListener(v -> saveAndReturn());

        reviewControls.addView(btnRetake);
        reviewControls.addView(btnFilter);
        reviewControls.addView(btnUse);
        FrameLayout.LayoutParams reviewParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(reviewControls, reviewParams);

        setContentView(root);
    }

    // Memicu pemfokusan ulang sentuh kamera
    private void triggerAutoFocus() {
        try {
            // The focus result is ignored and any exception is swallowed, so a tap never crashes
            // the screen.
            if (camera != null) camera.autoFocus((success, cam) -> { });
        } catch (Exception ignored) {}
    }

    private void toggleFlash() {
        try {
            // The parameters are read, modified and written back. If the torch mode is not listed,
            // the button does nothing and the label stays Off.
            if (camera == null) return;
            Camera.Parameters p = camera.getParameters();
            List<String> modes = p.getSupportedFlashModes();
            if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                flashEnabled = !flashEnabled;
                p.setFlashMode(flashEnabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(p);
                btnFlash.setText(flashEnabled ? "Flash: On" : "Flash: Off");
            }
        } catch (Exception ignored) {}
    }

    // Mengambil gambar dari kamera
    private void takePicture() {
        if (camera == null) return;
        try {
            // Only the JPEG callback is passed. The camera was opened on the main thread in
            // surfaceCreated, so this callback runs there and can touch views directly. Preview
            // stops after a capture, which is why resetToCamera must call startPreview.
            camera.takePicture(null, null, (data, cam) -> {
                // Decode dan rotate hasil jepretan ke orientasi dokumen yang tegak
                Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
                // If the bytes cannot be decoded, the user is sent straight back to the live
                // preview.
                if (decoded == null) {
                    Toast.makeText(this, "Gagal memproses foto", Toast.LENGTH_SHORT).show();
                    resetToCamera();
                    return;
                }

                // Example: a 4000x3000 capture is rotated to 3000x4000, then scaled by 1600/4000 =
                // 0.4 to 1200x1600.
                rawCapturedBitmap = scaleDownAndRotate(decoded, 1600);
                
                // Set preview dan transisi UI
                renderProcessedPreview();
                captureControls.setVisibility(View.GONE);
                reviewControls.setVisibility(View.VISIBLE);
                previewImageView.setVisibility(View.VISIBLE);
            });
        } catch (Exception e) {
            Toast.makeText(this, "Gagal mengambil foto: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // Modul Manipulasi Citra Bawaan Android tanpa OpenCV
    private Bitmap scaleDownAndRotate(Bitmap src, int maxDim) {
        // Foto landscape (lebar > tinggi) diputar 90 derajat
        // agar foto jadi tegak seperti di viewfinder.
        Matrix m = new Matrix();
        // Rotation depends only on the aspect ratio, not on sensor orientation or EXIF, so a
        // source that is already portrait passes through unrotated.
        if (src.getWidth() > src.getHeight()) {
            m.postRotate(90);
        }
        Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);

        int w = rotated.getWidth();
        int h = rotated.getHeight();
        // Images whose longer side is already within maxDim are returned without scaling.
        if (Math.max(w, h) <= maxDim) return rotated;

        // Scaling by the longer side keeps the aspect ratio, and Math.round keeps each side within
        // a pixel of exact.
        float ratio = (float) maxDim / Math.max(w, h);
        int newW = Math.round(w * ratio);
        int newH = Math.round(h * ratio);
        return Bitmap.createScaledBitmap(rotated, newW, newH, true);
    }

    // Ganti antara mode dokumen tajam dan foto asli
    private void toggleFilter() {
        // The preview is re-rendered immediately so it always matches the new label.
        documentFilterEnabled = !documentFilterEnabled;
        btnFilter.setText(documentFilterEnabled ? "Mode: Dokumen Tajam" : "Mode: Asli");
        renderProcessedPreview();
    }

    private void renderProcessedPreview() {
        // Returns early before any capture has been decoded.
        if (rawCapturedBitmap == null) return;
        if (!documentFilterEnabled) {
            processedBitmap = rawCapturedBitmap;
        } else {
            // Each toggle back to the filter allocates a fresh bitmap from the raw capture.
            processedBitmap = applyDocumentContrastFilter(rawCapturedBitmap);
        }
        previewImageView.setImageBitmap(processedBitmap);
    }

    // Filter peningkat kontras manual dalam skala abu-abu
    private Bitmap applyDocumentContrastFilter(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        // One int per pixel: at 1200x1600 that is 1,920,000 ints, about 7.7 MB.
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);

        // Each pixel becomes gray: a weighted luminance is stretched around 128 by 1.65, offset to
        // 142, then pushed to pure white above 230 or pure black below 35. Worked through with the
        // int truncation: lum 182 gives 231.1, so 255; lum 181 gives 229.45, so 229. Lum 63 gives
        // 34.75, so 0; lum 64 gives 36.4, so 36. Lum 0 gives -69 and lum 255 gives about 351, so
        // the clamps always keep the value within 0..255.
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Alpha bits are dropped; only the RGB channels feed the luminance.
            int r = (c >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int b = c & 0xFF;

            // Luminansi
            int lum = (int) (0.299 * r + 0.587 * g + 0.114 * b);

            // Peningkatan kontras linear
            int out = (int) (((lum - 128) * 1.65) + 142);
            
            // Bersihkan latar belakang putih dan paksa huruf gelap pekat
            if (out > 230) out = 255;
            else if (out < 35) out = 0;

            // Color.rgb always sets full alpha.
            pixels[i] = Color.rgb(out, out, out);
        }

        // Pakai RGB_565 untuk memori ringan di perangkat terbatas
        Bitmap dest = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        // The RGB_565 target uses 16 bits per pixel and stores no alpha.
        dest.setPixels(pixels, 0, w, 0, 0, w, h);
        return dest;
    }

    private void resetToCamera() {
        // Earlier bitmaps stay in the fields until the next capture overwrites them.
        previewImageView.setVisibility(View.GONE);
        reviewControls.setVisibility(View.GONE);
        captureControls.setVisibility(View.VISIBLE);
        try {
            // The capture stopped the preview, so it must be restarted here; failures are
            // swallowed and leave the surface frozen.
            if (camera != null) camera.startPreview();
        } catch (Exception ignored) {}
    }

    // Simpan bitmap hasil ke dalam direktori cache
    private void saveAndReturn() {
        // Ignores the button until a capture has been rendered.
        if (processedBitmap == null) return;
        try {
            // The millisecond timestamp gives each save its own file. Files are never deleted
            // here, so they accumulate in the cache directory.
            File outFile = new File(getCacheDir(), "calvirex_scan_" + System.currentTimeMillis() + ".jpg");
            // try-with-resources closes the stream before the URI is built and the activity
            // finishes.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                processedBitmap.compress(Bitmap.CompressFormat.JPEG, 78, fos);
            }
            Intent res = new Intent();
            // Uri.fromFile yields a file-scheme URI that points into this app's cache directory.
            res.putExtra(EXTRA_SCAN_URI, Uri.fromFile(outFile).toString());
            setResult(RESULT_OK, res);
            finish();
        } catch (Exception e) {
            // On failure the activity stays in review mode, so the user can try again.
            Toast.makeText(this, "Gagal menyimpan hasil scan", Toast.LENGTH_SHORT).show();
        }
    }

    // Lifecycle SurfaceHolder Kamera
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() without an argument opens the first back-facing camera and returns
            // null if there is none. A null then throws on the next line, which lands in the catch
            // and closes the activity.
            camera = Camera.open();
            camera.setDisplayOrientation(90); // Putar preview agar tegak di layar
            
            Camera.Parameters params = camera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            // Continuous focus is used only where supported. Otherwise the default mode stays and
            // tapping the preview is the way to focus.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // A reopened camera starts with the torch off; it is put back so it matches btnFlash.
            if (flashEnabled) params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
            // The preview display must be attached before startPreview, or no frames appear.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, "Kamera tidak tersedia: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Nulling the field after release stops later taps from using a released camera. A new
        // surface reopens the camera through surfaceCreated.
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.release();
            } catch (Exception ignored) {}
            camera = null;
        }
    }
}
