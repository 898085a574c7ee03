package es.garriren.netip;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Settings;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for tests and the start command: launches the activities the player
 * starts, finishes the ones it finishes, and keeps the main looper running with real time.
 */
public class PlayerHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private Activity current;
    /** Called for each activity between its creation and its start, as a test's observer. */
    public Consumer<Activity> onCreated;
    private final Map<Activity, Object[]> callers = new HashMap<>();
    private ShadowActivity.IntentForResult request;
    private Intent outside;
    private ShadowActivity.PermissionsRequest answered;

    /** Writes the platform URL into the settings file, as a provisioned device has it. */
    public static void provision(String url) {
        Settings.CoreConfig core = new Settings.CoreConfig(Settings.getInstance().getCore());
        core.setUrl(url);
        Settings.getInstance().setCore(core);
        Settings.getInstance().save();
        Settings.reload();
    }

    /** Gives the player the pairing the stand-in's tests use, saved as a paired device has it. */
    public static void pair() {
        Settings.CoreConfig core = new Settings.CoreConfig(Settings.getInstance().getCore());
        core.setLicense("LICTEST1");
        core.setPlayerId("1000");
        core.setApiKey("key");
        Settings.getInstance().setCore(core);
        Settings.getInstance().save();
    }

    /** Starts the platform stand-in (stubs/platform) in this JVM on a free port and returns its URL. */
    public static String platform(File content) throws Exception {
        return "http://127.0.0.1:" + Class.forName("PlatformServer").getMethod("start", int.class, File.class).invoke(null, 0, content) + "/";
    }

    public static File file(String relative) {
        return new FileUtils().getFile(relative, true);
    }

    /** Launches the launcher activity, as Android does after creating the application. */
    public Activity start() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(intent);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController controller = Robolectric.buildActivity(type, intent);
            for (ActivityController<? extends Activity> c : controllers) {
                if (c.get() == current && !current.isFinishing()) c.pause().stop();
            }
            controllers.add(controller);
            Bundle bundle = new Bundle();
            controller.create(bundle);
            if (onCreated != null) onCreated.accept((Activity) controller.get());
            controller.start().restoreInstanceState(bundle).postCreate(bundle).resume().visible();
            current = (Activity) controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return current;
    }

    /** Runs the main looper and real time for up to the given time, until the condition holds. */
    public boolean runUntil(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // One due task at a time, so a state that the next task replaces is still seen.
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            if (next > 0 && next <= SystemClock.uptimeMillis()) shadowOf(Looper.getMainLooper()).runOneTask();
            else step();
            if (condition.getAsBoolean()) return true;
        }
        return condition.getAsBoolean();
    }

    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The system's permission dialog, played as a user who allows: what was asked is granted and the result delivered.
        ShadowActivity.PermissionsRequest asked = current == null ? null : shadowOf(current).getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        ShadowActivity.IntentForResult forResult = current == null ? null : shadowOf(current).getNextStartedActivityForResult();
        if (forResult != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(forResult.intent.getAction())) request = forResult;
        if (next == null && current != null) next = shadowOf(current).getNextStartedActivity();
        if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) next = null; // the dialog played above
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
            Activity caller = current;
            launch(next);
            if (forResult != null && forResult.intent == next && forResult.requestCode >= 0) callers.put(current, new Object[]{caller, forResult.requestCode});
        } else if (next != null) {
            outside = next;
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(controllers)) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
                controllers.remove(c);
                // Android hands the result to the activity that started it for one, and shows the one below again.
                Object[] caller = callers.remove(c.get());
                if (caller != null) shadowOf((Activity) caller[0]).callOnActivityResult((int) caller[1],
                        shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                if (c.get() == current && !controllers.isEmpty()) {
                    ActivityController<? extends Activity> below = controllers.get(controllers.size() - 1);
                    current = below.get();
                    if (!current.isFinishing()) below.restart().resume();
                }
            }
        }
    }

    /** The last activity asked for with a result (e.g. the system's settings screens, which the host does not play). */
    public ShadowActivity.IntentForResult request() {
        return request;
    }

    /** The last intent for another app (a browser, the settings app), which the host does not play. */
    public Intent outside() {
        return outside;
    }

    public Activity current() {
        return current;
    }

    /** Draws the current screen into a PNG file. */
    public File screenshot(File png) throws Exception {
        View root = current.getWindow().getDecorView().getRootView();
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1920, 1080);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
