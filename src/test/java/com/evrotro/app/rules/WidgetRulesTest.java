/*
 * Builds each custom widget with only an activity context and checks that its basic behaviour
 * works. It then drives the checkbox and confirm button of AlertDialogFragment. The activity comes
 * from Robolectric's buildActivity and is built again for each test method, because JUnit creates
 * a new test instance per method.
 */
package com.evrotro.app.rules;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrotro.app.ui.main.widgets.LearnerModeView;
import com.evrotro.app.ui.main.widgets.LockView;
import com.evrotro.app.ui.main.widgets.OnoffView;
import com.evrotro.app.ui.main.widgets.SpeedUnitView;
import com.evrotro.app.widgets.AppProgressView;
import com.evrotro.app.widgets.DigitalTextView;
import com.evrotro.app.widgets.SuperImageButton;
import com.evrotro.app.widgets.dialog.AlertDialogFragment;
import com.koofy.evrotro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's widgets as code creates them, with a context only, and the alert's checkbox. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    /**
     * A FragmentActivity supplies the getSupportFragmentManager the alert needs.
     */
    private final FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    @Test
    public void widgetsMadeWithAContextOnlyWork() {
        LearnerModeView learner = new LearnerModeView(a);
        // A click steps the learner mode from 0 to 1.
        learner.setLearnerMode(0);
        learner.performClick();
        assertEquals(1, learner.getCurrLearnerMode());
        LockView lock = new LockView(a);
        lock.refreshText();
        lock.performClick();
        assertEquals(0, lock.getCurrLock());
        OnoffView onoff = new OnoffView(a);
        onoff.performClick();
        assertEquals(0, onoff.getCurrOnoff());
        SpeedUnitView unit = new SpeedUnitView(a);
        assertTrue(unit.animateToSpeedUnit(11));
        AppProgressView progress = new AppProgressView(a);
        // The view is laid out to 100x100 and drawn into a bitmap of the same size, so draw() runs
        // with real bounds.
        progress.layout(0, 0, 100, 100);
        progress.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        SuperImageButton button = new SuperImageButton(a);
        button.setImageResource(android.R.drawable.ic_dialog_info);
        // The button holds its image in child 0, an ImageView, which must receive the drawable.
        assertNotNull(((ImageView) button.getChildAt(0)).getDrawable());
        DigitalTextView digits = new DigitalTextView(a);
        digits.setText("0930");
        // Each character gets its own TextView, so child 1 shows the second character of "0930".
        assertEquals("9", ((TextView) digits.getChildAt(1)).getText().toString());
    }

    @Test
    public void checkboxTickedThenConfirmed() {
        List<Boolean> confirmed = new ArrayList<>();
        AlertDialogFragment alert = AlertDialogFragment.newAlert(a.getSupportFragmentManager(), "New firmware", "OK", "Resume interrupted download", false);
        alert.setListener(new AlertDialogFragment.AlertListener() {
            public void onCancel(AlertDialogFragment dialog) {}
            public void onConfirm(AlertDialogFragment dialog, boolean checked) { confirmed.add(checked); }
            public void onCheckChanged(AlertDialogFragment dialog, boolean checked) {}
        });
        // The fragment's view exists only after the main looper has run the pending transaction.
        shadowOf(Looper.getMainLooper()).idle();
        alert.getView().findViewById(R.id.cbCheckBox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Ticking the box must not dismiss the dialog.
        assertTrue(alert.isAdded());
        alert.getView().findViewById(R.id.btnConfirm).performClick();
        // onConfirm receives the ticked state, so the list holds exactly one true.
        assertEquals(List.of(true), confirmed);
    }
}
