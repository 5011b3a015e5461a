/*
 * Shows the connected device's model name, hardware version, sub-type and firmware version, all
 * read from DeviceCommand. The model name also serves as a hidden entry to the factory screen. The
 * name comes from a chain of DeviceCommand type checks, refined by AppMode.isHxBuild() and a
 * Japanese-locale check. A double tap on the name, or a long press, opens the factory screen
 * through Navigator, but only while BluetoothConnection reports a connection. The double tap also
 * requires a build type other than 2.
 */
package com.evrotro.app.ui.settings.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.koofy.evrotro.R;
import com.evrotro.app.util.AppVersion;
import com.evrotro.app.modules.firmware.update.AppMode;
import com.evrotro.app.modules.bluetooth.BluetoothConnection;
import com.evrotro.app.modules.bluetooth.DeviceCommand;
import com.evrotro.app.ui.Navigator;
import com.evrotro.app.ui.base.BaseActivity;
import com.evrotro.app.widgets.SuperImageButton;

public class DeviceInfoActivity extends BaseActivity implements View.OnClickListener,
                                                                        View.OnLongClickListener {

    /**
     * The window, in milliseconds, within which two taps on the name count as a double tap.
     */
    protected static final int SINGLE_CLICK_DELAY = 1000;

    /**
     * 上次单击的时间
     */
    private long lastClickTime;

    /**
     * UI Components
     */
    protected SuperImageButton backButton;
    protected TextView deviceNameText;
    protected TextView hardwareText;
    protected TextView configText;
    protected TextView versionText;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_info);

        backButton = (SuperImageButton) this.findViewById(R.id.btnNavBack);
        deviceNameText = (TextView) this.findViewById(R.id.tvDeviceName);
        hardwareText = (TextView) this.findViewById(R.id.tvDeviceHardware);
        configText = (TextView) this.findViewById(R.id.tvDeviceConfig);
        versionText = (TextView) this.findViewById(R.id.tvDeviceVersion);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Starting at zero makes the first tap a single tap, because the current time minus 0 far
        // exceeds the window.
        lastClickTime = 0;
    }

    @Override
    protected void setupListeners(Bundle savedInstanceState) {
        backButton.setOnClickListener(this);
        deviceNameText.setOnLongClickListener(this);
        deviceNameText.setOnClickListener(this);
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        if (DeviceCommand.isTypeOne()) {
            // mode 1 is the partner-branded build
            if (AppMode.isHxBuild() == 1)
            {
                deviceNameText.setText("Partner Urban");
            }
            else
            {
                if (AppVersion.isJapaneseLocale() == true) {
                    deviceNameText.setText("RideCo ZERO");
                }
                else {
                    deviceNameText.setText("RideCo Su");
                }

            }
        }
        else if (DeviceCommand.isTypeThree()) {
            if (AppMode.isHxBuild() == 1)
            {
                deviceNameText.setText("Partner Wave");
            }
            else
            {
                deviceNameText.setText("RideCo R1");
            }
        }
        else if (DeviceCommand.isTypeEight()) {
            deviceNameText.setText("RideCo TR");
        }
        else {
            // Any device type not matched above shows a question mark.
            deviceNameText.setText("?");
        }

        // Hardware and firmware values get a "V" prefix, and the sub-type gets a leading space.
        hardwareText.setText("V" + DeviceCommand.getHardwareVersion());
        configText.setText(" " + DeviceCommand.getDeviceSubType());
        versionText.setText("V" + DeviceCommand.getFirmwareVersion());
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            onBackPressed();
        }

        if (v == deviceNameText) {
            long clickTime = System.currentTimeMillis();
            // For example, taps at 5000 and 5600 ms differ by 600, which is under 1000, so the
            // second tap completes a pair. Resetting to 0 makes a third tap start a new pair
            // instead of pairing again.
            if (clickTime - lastClickTime < SINGLE_CLICK_DELAY) {
                lastClickTime = 0;
                if (AppMode.getBuildType() != 2) {
                    if (BluetoothConnection.getInstance().isConnected()) {
                        Navigator.startFactory(this);
                    }
                }

            }
            else {
                // A slow tap becomes the first half of a possible double tap.
                lastClickTime = clickTime;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == deviceNameText) {

            if (BluetoothConnection.getInstance().isConnected()) {
                Navigator.startFactory(this);
            }

            // Returns false in both branches, so the long press is never reported as consumed.
            return false;
        }

        return false;
    }
}
