/*
 * The README's start command: starts the app in its host, Robolectric, the way Android's launcher
 * does, and prints what the first screen shows. Run with `mvn -q test -Dtest=StartApp`.
 */
package space.calvirex.kiosk;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Finds the class of the launcher activity through the package manager, starts it fully under
 * Robolectric, and prints the visible views as text.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher asks the package manager for the app's MAIN/LAUNCHER activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name comes from the launch intent, and this unchecked cast lets buildActivity
        // accept it.
        @SuppressWarnings("unchecked")
        Class<? extends AppCompatActivity> launcher = (Class<? extends AppCompatActivity>)
                Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start and resume, so the first screen is drawn before it is
        // printed.
        AppCompatActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launcher.getSimpleName() + ", showing:");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // An invisible view is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) return;
        // WebView is tested first because it is also a ViewGroup, and only the URL it last loaded
        // is printed.
        if (view instanceof WebView) {
            String page = shadowOf((WebView) view).getLastLoadedUrl();
            if (page != null) System.out.println(indent + "page: " + page);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the same indent, so the printed list stays flat.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
