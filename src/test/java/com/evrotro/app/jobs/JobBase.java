package com.evrotro.app.jobs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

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

    protected static boolean until(BooleanSupplier condition, long ms) {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 50) AndroidHost.run(50);
        return condition.getAsBoolean();
    }
}
