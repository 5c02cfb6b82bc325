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
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.view.View;
import com.lorrerio.attivitapp_tablet.AttivitApplication;
import com.lorrerio.testutil.Screen;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppStart.Runner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
// The application is created in run(), once the app's data dir is in place.
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart {
    /** What the app stores (its data dir, as the symbolic link's target) and the REST stand-in's state. */
    static final Path DATA = Path.of(System.getProperty("start.data", "target/start-data")).toAbsolutePath();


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
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<String> steps = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;
    private long inputRead;
    private long nextStep;
    private int startIds;
    private byte[] lastScreen;
    private int screens;

    @BeforeClass
    public static void startHosts() throws Exception {
        ShadowLog.stream = System.out;
        setDefault("stubs.rest.state", DATA.resolve("rest-state.json").toString());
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
        // Android keeps an app's data dir between starts: here the app's is a link to target/start-data/app.
        Path appData = Files.createDirectories(DATA.resolve("app"));
        Files.createSymbolicLink(RuntimeEnvironment.getTempDirectory().getBasePath()
                .resolve(AttivitApplication.class.getPackage().getName() + "-dataDir"), appData);
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] app data in " + app.getDataDir().getCanonicalPath());
        connectWifi(app);
        Process phone = Boolean.getBoolean("start.phone") ? startPhone() : null;
        for (String step : System.getProperty("start.steps", "").split(";")) {
            if (!step.isBlank()) steps.add(step.trim());
        }
        File input = new File(System.getProperty("start.input", "target/start-input.txt"));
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
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                startService(next);
            }
            closeFinished();
            readSteps(input);
            // A person takes a moment between two steps; the screen settles meanwhile.
            if (!steps.isEmpty() && !stack.isEmpty() && now >= nextStep && runStep(steps.get(0))) {
                System.out.println("[start] step done: " + steps.remove(0));
                nextStep = now + 1000;
            }
            if (now - lastShot > 500 && !stack.isEmpty()) {
                lastShot = now;
                screenshot(stack.peek().get());
            }
        }
        if (phone != null) {
            phone.destroy();
        }
        System.out.println("[start] stopped after " + seconds + " s");
    }

    /** The device's Wi-Fi is up and validated: what Android tells each network callback the app registered. */
    private static void connectWifi(Application app) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).setTransportInfo(new WifiInfo.Builder()
                .setSsid("Bottega".getBytes(StandardCharsets.UTF_8)).setRssi(-50).build());
        shadowOf(cm).setNetworkCapabilities(network, caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, caps);
        }
    }

    /** The paired phone (stubs.hosts.PairedPhone) in a process of its own, without android-all on its class path. */
    private static Process startPhone() throws Exception {
        String classPath = "target/test-classes" + File.pathSeparator
                + Arrays.stream(Files.readString(Path.of("target/classpath.txt")).trim().split(File.pathSeparator))
                .filter(entry -> !entry.contains("android-all")).collect(Collectors.joining(File.pathSeparator));
        Process phone = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "stubs.hosts.PairedPhone").redirectErrorStream(true).start();
        Thread copy = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    System.out.println(line.startsWith("[phone]") ? line : "[phone] " + line);
                }
            } catch (Exception ignored) {
            }
        });
        copy.setDaemon(true);
        copy.start();
        return phone;
    }

    private void startService(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            System.out.println("[start] not started (no service of this app): " + intent);
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
        System.out.println("[start] starting service " + name);
        services.computeIfAbsent(name, key -> Robolectric.buildService(type, intent).create())
                .withIntent(intent).startCommand(0, ++startIds);
    }

    /** Finished activities go; the one on top again resumes. */
    private void closeFinished() {
        ActivityController<? extends Activity> top = stack.peek();
        for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                it.remove();
                (controller == top ? controller.pause().stop() : controller).destroy();
            }
        }
        if (!stack.isEmpty() && stack.peek() != top) {
            stack.peek().restart().resume();
        }
    }

    private void readSteps(File input) throws Exception {
        if (!input.isFile() || input.length() <= inputRead) {
            return;
        }
        byte[] bytes = Files.readAllBytes(input.toPath());
        String text = new String(bytes, (int) inputRead, bytes.length - (int) inputRead, StandardCharsets.UTF_8);
        int end = text.lastIndexOf('\n') + 1;
        inputRead += text.substring(0, end).getBytes(StandardCharsets.UTF_8).length;
        for (String line : text.substring(0, end).split("\n")) {
            if (!line.isBlank() && !line.startsWith("#")) steps.add(line.trim());
        }
    }

    /** Runs a step if it can run now: its text is on screen, or a permission request waits. */
    private boolean runStep(String step) {
        if (step.equals("allow") || step.equals("deny")) {
            return answerPermissions(step.equals("allow"));
        }
        try {
            if (step.startsWith("click ")) {
                Screen.INSTANCE.click(step.substring(6));
            } else if (step.startsWith("type ") && step.contains("=")) {
                Screen.INSTANCE.type(step.substring(5, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
            } else {
                System.out.println("[start] unknown step, skipped: " + step);
            }
            return true;
        } catch (AssertionError notYet) {
            return false;
        }
    }

    /** The system's permission dialog: the user allows (or denies) what the activity on top asked for. */
    private boolean answerPermissions(boolean allow) {
        ActivityController<? extends Activity> top = stack.peek();
        ShadowActivity.PermissionsRequest request = shadowOf(top.get()).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        Application app = RuntimeEnvironment.getApplication();
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        }
        // The dialog's answer comes back as Android returns it, through the activity's result.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        top.pause();
        try {
            Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult",
                    String.class, int.class, int.class, Intent.class, String.class);
            dispatch.setAccessible(true);
            dispatch.invoke(top.get(), "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer, "start");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        top.resume();
        return true;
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
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> controller : stack) {
                controller.get().finish();
            }
        }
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
