// Stand-in for Android's service binding: hands BaseApplication's bindService the real BLECoreService, as the system would.
package standin;

import android.content.ComponentName;

import com.evrotro.app.BaseApplication;
import com.evrotro.app.service.BLECoreService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

public class HostApplication extends BaseApplication {
    @Override
    public void onCreate() {
        ServiceController<BLECoreService> service = Robolectric.buildService(BLECoreService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, BLECoreService.class), service.get().onBind(null));
        super.onCreate();
        service.create();
    }
}
