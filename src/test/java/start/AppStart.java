/*
 * The start: runs the app under Robolectric against the stand-ins of stubs/ (README, "Start").
 * Robolectric creates AttivitApplication from the manifest; this creates the launcher activity,
 * then runs the main looper in real time until stopped (or for -Dstart.seconds), opening each
 * activity that the app starts and closing those it finishes, like the system would. It prints the
 * app's log (kept for the device's logcat, stubs/logcat) and saves a PNG of the screen, every
 * window of the app, under target/screens/ when it changes. A person's steps (README, "Start")
 * reach the app as Android delivers them: touches, keys, an NFC card, the charger and the battery.
 * Nothing here replaces the app's own classes. Not a test: only the "start" profile runs it.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import com.lorrerio.attivitapp_tablet.AttivitApplication;
import com.lorrerio.attivitapp_tablet.R;
import com.lorrerio.testutil.Screen;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.shadows.util.DataSource;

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
    private long end;
    private Process phone;
    /** A finger on the screen (its down event) and when it lifts. */
    private MotionEvent finger;
    private long lift;
    /** The battery as the system reports it: its level in % and the charger. */
    private int battery = 80;
    private boolean plugged = true;

    @BeforeClass
    public static void startHosts() throws Exception {
        setDefault("stubs.rest.state", DATA.resolve("rest-state.json").toString());
        if (!Boolean.getBoolean("start.noHosts")) {
            stubs.hosts.Hosts.start();
        }
        // The app's settings point it at the stand-ins unless given otherwise.
        setDefault("attivitapp.base_url", "http://127.0.0.1:" + stubs.hosts.RestServer.defaultPort() + "/");
        setDefault("attivitapp.realtime.host", "127.0.0.1");
        setDefault("attivitapp.realtime.port", String.valueOf(stubs.hosts.RealtimeServer.defaultPort()));
        setDefault("attivitapp.realtime.tls", "false");
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = deviceLog();
        // Frames come as the clock reaches them (an endless animation no longer moves the clock itself).
        ShadowChoreographer.setPaused(true);
        // Android keeps an app's data dir between starts: here the app's is a link to target/start-data/app.
        Path appData = Files.createDirectories(DATA.resolve("app"));
        Files.createSymbolicLink(RuntimeEnvironment.getTempDirectory().getBasePath()
                .resolve(AttivitApplication.class.getPackage().getName() + "-dataDir"), appData);
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] app data in " + app.getDataDir().getCanonicalPath());
        // The tablet's card reader.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        grantKeptPermissions(app);
        loadSounds(app);
        batteryChanged(app);
        connectWifi(app);
        phone = Boolean.getBoolean("start.phone") ? startPhone() : null;
        for (String step : System.getProperty("start.steps", "").split(";")) {
            if (!step.isBlank()) steps.add(step.trim());
        }
        File input = new File(System.getProperty("start.input", "target/start-input.txt"));
        long seconds = Long.getLong("start.seconds", 0);
        long started = System.currentTimeMillis();
        end = seconds > 0 ? started + seconds * 1000 : Long.MAX_VALUE;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        if (Boolean.getBoolean("start.boot")) {
            // A device that has just booted: the system's broadcast to the app's receivers, no launcher.
            System.out.println("[start] boot completed");
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        } else {
            open(launch);
        }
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
            if (finger != null && now >= lift) {
                lift();
            }
            // A person takes a moment between two steps; the screen settles meanwhile.
            if (finger == null && !steps.isEmpty() && !stack.isEmpty() && now >= nextStep && runStep(steps.get(0))) {
                System.out.println("[start] step done: " + steps.remove(0));
                nextStep = now + 1000;
            }
            if (now - lastShot > 500 && !stack.isEmpty()) {
                lastShot = now;
                screenshot(stack.peek().get().getClass().getSimpleName());
            }
        }
        if (phone != null) {
            phone.destroy();
        }
        System.out.println("[start] stopped after " + (System.currentTimeMillis() - started) / 1000 + " s");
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
                "-cp", classPath, "-Dstubs.rest.port=" + stubs.hosts.RestServer.defaultPort(),
                "-Dstubs.realtime.port=" + stubs.hosts.RealtimeServer.defaultPort(), "stubs.hosts.PairedPhone").redirectErrorStream(true).start();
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
    private boolean runStep(String step) throws Exception {
        try {
            return act(step);
        } catch (NumberFormatException | IndexOutOfBoundsException notUnderstood) {
            System.out.println("[start] step not understood, skipped: " + step);
            return true;
        }
    }

    private boolean act(String step) throws Exception {
        String[] words = step.split(" +");
        String rest = step.contains(" ") ? step.substring(step.indexOf(' ') + 1).trim() : "";
        Application app = RuntimeEnvironment.getApplication();
        switch (words[0]) {
            case "allow":
            case "deny":
                return answerPermissions(words[0].equals("allow"));
            case "click": {
                // A finger on the place where the text shows.
                Point at = Screen.INSTANCE.placeOf(rest);
                if (at != null) {
                    System.out.println("[start] touch at " + at.x + " " + at.y);
                    touch(at.x, at.y, 100);
                }
                return at != null;
            }
            case "tap":
                touch(Integer.parseInt(words[1]), Integer.parseInt(words[2]), 100);
                return true;
            case "hold":
                touch(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Long.parseLong(words[3]));
                return true;
            case "type":
                try {
                    Screen.INSTANCE.type(rest.substring(0, rest.indexOf('=')), rest.substring(rest.indexOf('=') + 1));
                    return true;
                } catch (AssertionError notYet) {
                    return false;
                }
            case "card":
                if (!rest.matches("([0-9A-Fa-f]{2})+")) {
                    throw new NumberFormatException(rest);
                }
                holdCard(app, HexFormat.of().parseHex(rest));
                return true;
            case "back":
                key(KeyEvent.KEYCODE_BACK);
                return true;
            case "phone":
                if (phone == null) {
                    System.out.println("[start] no paired phone here: start with -Dstart.phone=true");
                } else {
                    phone.getOutputStream().write((rest + "\n").getBytes(StandardCharsets.UTF_8));
                    phone.getOutputStream().flush();
                }
                return true;
            case "power":
                // The charger plugged in or pulled out.
                plugged = rest.equals("on");
                app.sendBroadcast(new Intent(plugged ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
                batteryChanged(app);
                return true;
            case "battery":
                battery = Integer.parseInt(rest);
                batteryChanged(app);
                return true;
            case "shutdown":
                // The system tells the app, then powers off a few seconds later.
                app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
                end = Math.min(end, System.currentTimeMillis() + 3000);
                System.out.println("[start] shutting down");
                return true;
            default:
                System.out.println("[start] unknown step, skipped: " + step);
                return true;
        }
    }

    /** A finger down at a point of the screen (its pixels, as in the PNGs), lifted after the given time. */
    private void touch(int x, int y, long millis) {
        long now = SystemClock.uptimeMillis();
        finger = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        finger.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(finger));
        lift = System.currentTimeMillis() + millis;
    }

    private void lift() {
        MotionEvent up = MotionEvent.obtain(finger.getDownTime(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                finger.getX(), finger.getY(), 0);
        up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        finger = null;
        ShadowUiAutomation.injectInputEvent(up);
    }

    /** A key of the device (the back key): down and up, to the window that has the focus. */
    private static void key(int code) {
        long now = SystemClock.uptimeMillis();
        ShadowUiAutomation.injectInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        ShadowUiAutomation.injectInputEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    /** A card at the reader: the system hands its tag to the activity on top if it asked for the reader (foreground dispatch). */
    private void holdCard(Application app, byte[] id) throws Exception {
        ShadowNfcAdapter reader = shadowOf(NfcAdapter.getDefaultAdapter(app));
        PendingIntent dispatch = reader.getIntent();
        if (stack.isEmpty() || reader.getEnabledActivity() != stack.peek().get() || dispatch == null) {
            System.out.println("[start] card " + HexFormat.of().formatHex(id) + ": no screen reads cards now");
            return;
        }
        Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 0L);
        dispatch.send(app, 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id));
    }

    /** The battery's sticky broadcast, as the system sends it on each change. */
    private void batteryChanged(Application app) {
        int status = !plugged ? BatteryManager.BATTERY_STATUS_DISCHARGING
                : battery >= 100 ? BatteryManager.BATTERY_STATUS_FULL : BatteryManager.BATTERY_STATUS_CHARGING;
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, battery).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 250).putExtra(BatteryManager.EXTRA_VOLTAGE, 4000));
        BatteryManager manager = app.getSystemService(BatteryManager.class);
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, battery);
        shadowOf(manager).setIsCharging(status == BatteryManager.BATTERY_STATUS_CHARGING);
    }

    /** Android keeps what the person granted: the permissions of earlier starts are granted again. */
    private static void grantKeptPermissions(Application app) throws Exception {
        Path kept = DATA.resolve("permissions.txt");
        if (Files.exists(kept)) {
            shadowOf(app).grantPermissions(Files.readAllLines(kept).toArray(new String[0]));
        }
    }

    /** The app's log, printed and kept as the device's log buffer (read by stubs/logcat): a line an entry, with its time. */
    private static PrintStream deviceLog() throws Exception {
        OutputStream buffer = Files.newOutputStream(Files.createDirectories(DATA).resolve("logcat.txt"));
        DateTimeFormatter time = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS");
        ShadowLog.setTimeSupplier(() -> LocalDateTime.now().format(time));
        PrintStream out = System.out;
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                out.write(b);
                buffer.write(b);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                out.write(bytes, offset, length);
                buffer.write(bytes, offset, length);
            }

            @Override
            public void flush() throws IOException {
                out.flush();
                buffer.flush();
            }
        }, true, StandardCharsets.UTF_8);
    }

    /**
     * The device plays the app's sounds: Robolectric's media stand-in, which plays a raw resource
     * as "android.resource://PACKAGE/ID", is given each WAV sound with the length its data has.
     */
    private static void loadSounds(Application app) throws Exception {
        for (Field field : R.raw.class.getFields()) {
            int id = field.getInt(null);
            TypedValue file = new TypedValue();
            app.getResources().getValue(id, file, true);
            if (!file.string.toString().endsWith(".wav")) {
                continue;
            }
            try (InputStream data = app.getResources().openRawResource(id)) {
                ByteBuffer wav = ByteBuffer.wrap(data.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
                int bytesPerSecond = wav.getInt(28);
                int millis = 0;
                for (int at = 12; at + 8 <= wav.limit(); at += 8 + wav.getInt(at + 4)) {
                    if (wav.getInt(at) == 0x61746164) { // the "data" chunk
                        millis = (int) (wav.getInt(at + 4) * 1000L / bytesPerSecond);
                    }
                }
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
                        new ShadowMediaPlayer.MediaInfo(millis, 0));
            }
        }
    }

    /** The system's permission dialog: the user allows (or denies) what the activity on top asked for. */
    private boolean answerPermissions(boolean allow) throws IOException {
        ActivityController<? extends Activity> top = stack.peek();
        ShadowActivity.PermissionsRequest request = shadowOf(top.get()).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        Application app = RuntimeEnvironment.getApplication();
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            Path kept = DATA.resolve("permissions.txt");
            TreeSet<String> granted = new TreeSet<>(Arrays.asList(request.requestedPermissions));
            if (Files.exists(kept)) {
                granted.addAll(Files.readAllLines(kept));
            }
            Files.write(kept, granted);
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
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            System.out.println("[start] the system asks for " + Arrays.toString(intent.getStringArrayExtra(
                    PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + ": answer with a step allow or deny");
            return;
        }
        if (name == null) {
            System.out.println("[start] not opened (no activity of this app): " + intent);
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        ActivityController<? extends Activity> top = stack.peek();
        if (top != null && top.get().getClass() == type && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            top.newIntent(intent);
            return;
        }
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

    /** A PNG of the screen (every window of the app, the top one last) when it changed. */
    private void screenshot(String activity) throws Exception {
        Point size = new Point();
        RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(size);
        Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        Canvas screen = new Canvas(bitmap);
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (!window.isShown() || window.getWidth() == 0 || window.getHeight() == 0) {
                continue;
            }
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                screen.drawColor(Color.argb(Math.round(params.dimAmount * 255), 0, 0, 0));
            }
            Bitmap shown = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(shown));
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            screen.drawBitmap(shown, at[0], at[1], null);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        if (lastScreen != null && Arrays.equals(bytes, lastScreen)) {
            return;
        }
        lastScreen = bytes;
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%03d-%s.png", ++screens, activity));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        System.out.println("[start] screen saved: " + file);
    }
}
