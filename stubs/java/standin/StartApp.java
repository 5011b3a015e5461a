// The start: runs the app in its host (Robolectric stands in for Android) with the stand-in board and server.
package standin;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.belritor.android.introslider.StartScreen;
import com.evrotro.app.ui.main.activity.BLEScanActivity;
import com.koofy.evrotro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AndroidHost.boot();
        AndroidHost.launch();
        Activity shown = AndroidHost.current;
        for (int i = 0; i < 300 && !listsBoard(shown); i++) {
            if (shown instanceof StartScreen)
                shown.findViewById(R.id.skip).performClick(); // the user skips the intro pages
            shown = AndroidHost.run(100);
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        System.out.println(AndroidHost.text(shown.getWindow().getDecorView()));
        AndroidHost.screenshot(shown, "target/start-screen.png");
        System.out.println("Screenshot: target/start-screen.png");
    }

    static boolean listsBoard(Activity a) {
        if (!(a instanceof BLEScanActivity)) return false;
        RecyclerView list = a.findViewById(R.id.rvBLEDeviceList);
        return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
    }
}
