package com.evrotro.app.jobs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evrotro.app.modules.bluetooth.DeviceCommand;
import com.evrotro.app.ui.main.activity.BLEScanActivity;
import com.koofy.evrotro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import standin.AndroidHost;
import standin.board.Board;

/** Boots the host; opens a board's Home the way a user does (scan list, Connect) and waits until it is READY. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobBase {
    protected Application app;

    @Before
    public void boot() {
        app = AndroidHost.boot();
    }

    /** The board goes away, so the next test of the class starts without a link. */
    @After
    public void dropLink() {
        Board.get().dropLink();
        AndroidHost.run(300);
    }

    /** The scan screen with at least one board listed. */
    protected RecyclerView scanList() {
        RecyclerView list = AndroidHost.start(new Intent(app, BLEScanActivity.class)).findViewById(R.id.rvBLEDeviceList);
        until(() -> list.getChildCount() > 0, 5000);
        return list;
    }

    /** Taps Connect on the first listed board; returns Home once the connection sequence is READY. */
    protected Activity connect() {
        scanList().getChildAt(0).findViewById(R.id.btnDeviceConnect).performClick();
        until(() -> DeviceCommand.state == DeviceCommand.DeviceState.DEVICE_STATE_READY, 20000);
        return AndroidHost.current;
    }

    /** Connects the board, opens Settings, taps Upgrade; returns Settings. */
    protected Activity tapUpgrade() {
        connect().findViewById(R.id.btnNavSettings).performClick();
        Activity settings = AndroidHost.run(300);
        settings.findViewById(R.id.vgUpgradeLayer).performClick();
        return settings;
    }

    /** A view of the dialog on screen, or null. */
    protected static View inDialog(Activity a, int id) {
        for (Fragment f : ((AppCompatActivity) a).getSupportFragmentManager().getFragments())
            if (f.getView() != null && f.getView().findViewById(id) != null) return f.getView().findViewById(id);
        return null;
    }

    protected static boolean until(BooleanSupplier condition, long ms) {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 50) AndroidHost.run(50);
        return condition.getAsBoolean();
    }
}
