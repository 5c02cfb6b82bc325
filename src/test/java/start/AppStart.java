/*
 * The start: runs the app under Robolectric against the stand-ins of stubs/ (README, "Start").
 * Robolectric creates AttivitApplication from the manifest; this creates the launcher activity,
 * then runs the main looper in real time until stopped (or for -Dstart.seconds), opening each
 * activity that the app starts and closing those it finishes, like the system would. It prints the
 * app's log and saves a PNG of the top activity's window under target/screens/ when it changes.
 * Nothing here replaces the app's own classes. Not a test: only the "start" profile runs it.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppStart.Runner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class AppStart {

    /**
     * Robolectric, like Android, then creates the manifest's content providers before
     * Application.onCreate (FirebaseInitProvider initializes the default FirebaseApp there); other
     * test classes sharing the sandbox don't.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        private Object environment;

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
                throws Throwable {
            environment = ((AndroidSandbox) sandbox).getTestEnvironment();
            installContentProviders(true);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }

        @Override
        protected void finallyAfterTest(FrameworkMethod method) {
            super.finallyAfterTest(method);
            installContentProviders(false);
        }

        private void installContentProviders(boolean install) {
            try {
                environment.getClass().getMethod("setInstallContentProviders", boolean.class)
                        .invoke(environment, install);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private byte[] lastScreen;
    private int screens;

    @BeforeClass
    public static void startHosts() throws Exception {
        ShadowLog.stream = System.out;
        if (!Boolean.getBoolean("start.noHosts")) {
            stubs.hosts.Hosts.start();
        }
        // The app's settings point it at the stand-ins unless given otherwise.
        setDefault("attivitapp.base_url", "http://127.0.0.1:8765/");
        setDefault("attivitapp.realtime.host", "127.0.0.1");
        setDefault("attivitapp.realtime.port", "8766");
        setDefault("attivitapp.realtime.tls", "false");
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long seconds = Long.getLong("start.seconds", 0);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        open(launch);
        long last = System.currentTimeMillis();
        long lastShot = 0;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                open(next);
            }
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
            }
            if (now - lastShot > 500 && !stack.isEmpty()) {
                lastShot = now;
                screenshot(stack.peek().get());
            }
        }
        System.out.println("[start] stopped after " + seconds + " s");
    }

    private void open(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            System.out.println("[start] not opened (no activity of this app): " + intent);
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        System.out.println("[start] opening " + name);
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    private void screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        if (lastScreen != null && Arrays.equals(bytes, lastScreen)) {
            return;
        }
        lastScreen = bytes;
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%03d-%s.png", ++screens, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        System.out.println("[start] screen saved: " + file);
    }
}
