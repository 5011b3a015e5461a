// Stand-in for the Android system around the app: grants what a user allows, starts the activities the app asks for, shows the screen.
package standin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class AndroidHost {
    public static Activity current;
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** The user taps Allow, turns Bluetooth and location on; the stand-in server answers. */
    public static Application boot() {
        Application app = RuntimeEnvironment.getApplication();
        screens.clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        standin.server.FirmwareServer.start();
        return app;
    }

    /** Starts the launcher activity the manifest names. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(main);
    }

    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
                for (ActivityController<? extends Activity> s : screens) s.get().finish();
            destroyFinished();
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).create();
            if (screen.get().isFinishing()) return screen.destroy().get(); // finish() in onCreate: never started nor shown
            screens.add(screen);
            current = screen.start().postCreate(null).resume().visible().topActivityResumed(true).get();
            return current;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Destroys each screen that finished, as Android does; the top screen left is current. */
    private static void destroyFinished() {
        for (ActivityController<? extends Activity> s : new ArrayList<>(screens))
            if (s.get().isFinishing() && screens.remove(s)) s.pause().stop().destroy();
        if (!screens.isEmpty()) current = screens.get(screens.size() - 1).get();
    }

    /** Runs the main looper for about the given time, starting each activity the app asks for. */
    public static Activity run(long millis) {
        runUntil(millis, null);
        return current;
    }

    /**
     * As run, starting each activity as soon as the task that asks for it has run (as a phone would,
     * before a fast BLE exchange goes on); returns early, unstarted, the request for an activity of class stop.
     */
    public static Intent runUntil(long millis, Class<? extends Activity> stop) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < millis; t += 10) {
            // Task by task: idleFor never returns while the scan screen's radar animation runs.
            long end = SystemClock.uptimeMillis() + 10;
            for (Duration next = main.getNextScheduledTaskTime(); ; next = main.getNextScheduledTaskTime()) {
                Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (asked != null && asked.getComponent() != null) { // system screens are not shown
                    if (stop != null && asked.getComponent().getClassName().equals(stop.getName())) return asked;
                    start(asked);
                    continue; // starting it ran the looper: a screen it asked for comes before the ones that finished go
                }
                destroyFinished();
                if (next.isZero() || next.toMillis() > end) break;
                main.runOneTask();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        return null;
    }

    /** Visible text of the current screen, one view a line. */
    public static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    public static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
