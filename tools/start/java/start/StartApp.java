/*
 * The README's start command: runs the app in its host, Robolectric, with the stand-in server of
 * stubs/ on 127.0.0.1. It is no test: JUnit only hosts the Robolectric sandbox. Robolectric creates
 * the app from its manifest; the launcher's intent (with the given tab name in its "tab" extra, as
 * a shortcut or push would) starts LandingPageActivity; each screen the app starts is started in
 * turn until the main screen (or the no-internet screen) is reached. The visible texts of that
 * screen are printed and a PNG of it is written (Robolectric's native graphics).
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradanor.mobilemet.modules.intro.activities.LandingPageActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import stubserver.StubServer;

public class StartApp {

    /** Arguments: [tab name]. The PNG goes to the "start.png" setting (default target/start/screen.png). */
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("start.tab", args[0]);
        }
        // Request.method runs only Host.start, and the @RunWith on Host gives it the Robolectric
        // sandbox.
        Result result = new JUnitCore().run(Request.method(Host.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 only when start passed; any failure's trace is printed above first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public static class Host {

        @Test
        public void start() throws Exception {
            StubServer server = StubServer.start(0);
            // Set before any screen is built. The finally block clears it and stops the server
            // even when launch or report throws.
            System.setProperty("mobilemet.server", server.url());
            System.out.println("Stand-in server at " + server.url());
            try {
                Activity screen = launch(System.getProperty("start.tab", ""));
                // Let the page load what it shows.
                run(5000);
                report(screen, new File(System.getProperty("start.png", "target/start/screen.png")));
            } finally {
                System.clearProperty("mobilemet.server");
                server.stop();
            }
        }

        /** Starts the app as the launcher does and follows the screens it starts. */
        private Activity launch(String tab) throws Exception {
            Intent launcher = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), LandingPageActivity.class.getName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            if (!tab.isEmpty()) {
                launcher.putExtra("tab", tab);
            }
            Activity screen = Robolectric.buildActivity(LandingPageActivity.class, launcher).setup().get();
            System.out.println("Started " + screen.getClass().getSimpleName());
            // Wall-clock limit of 120 s. While nothing new is started, each pass runs the looper
            // for 100 ms before polling again.
            long end = System.currentTimeMillis() + 120000;
            while (System.currentTimeMillis() < end) {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null) {
                    run(100);
                    continue;
                }
                // Permission requests are consumed and skipped without running the looper, so the
                // next poll takes the following intent.
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    // The system's permission dialog, left unanswered.
                    System.out.println("Asks for " + String.join(", ", next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
                    continue;
                }
                // Only intents naming a component are followed. A class that is not an Activity
                // makes asSubclass throw.
                Class<? extends Activity> screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(screenClass, next).setup().get();
                System.out.println("Started " + screenClass.getSimpleName());
                // A new LandingPageActivity is followed further; the first other screen ends the
                // walk.
                if (!(screen instanceof LandingPageActivity)) {
                    return screen;
                }
            }
            throw new IllegalStateException("The app started no screen after the landing page");
        }

        /** Runs the main looper for the given time, letting server replies arrive meanwhile. */
        private static void run(long millis) throws InterruptedException {
            // Looper time advances 50 ms per step, but only 20 ms of real time passes. run(5000)
            // is 100 steps: 5 s of looper time in about 2 s plus work.
            for (long t = 0; t < millis; t += 50) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
        }

        private static void report(Activity screen, File png) throws Exception {
            System.out.println("Screen: " + screen.getClass().getName());
            View root = screen.getWindow().getDecorView();
            printTexts(root);
            // The decor view's size comes from the w360dp-h640dp qualifiers. An unlaid-out view
            // has width 0, and createBitmap throws on that.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // getAbsoluteFile gives a bare file name a parent directory to create.
            png.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }

        private static void printTexts(View view) {
            // isShown is false when this view or any ancestor is hidden, so the whole subtree is
            // skipped.
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                // Blank texts are skipped, and newlines are flattened so each text prints on one
                // line.
                if (text != null && text.toString().trim().length() > 0) {
                    System.out.println("  " + text.toString().trim().replace('\n', ' '));
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
