package space.calvirex.kiosk;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test-only camera device. Robolectric's ShadowCamera hands the JPEG callback an empty array; this
 * one hands it the bytes that a test sets, as the camera would, and can be a device with no camera.
 */
@Implements(Camera.class)
public class ShadowCaptureCamera extends ShadowCamera {

    static byte[] jpeg = new byte[0];
    static boolean noCamera = false;
    static Camera lastOpened;

    @Implementation
    protected static Camera open() {
        // Like Camera.open(): null where the device has no back-facing camera.
        lastOpened = noCamera ? null : ShadowCamera.open(0);
        return lastOpened;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpegCallback) {
        jpegCallback.onPictureTaken(jpeg, lastOpened);
    }
}
