// Stand-in for the screen's frame clock: an endless animation (the scan screen's radar) is not run, since Robolectric's looper never goes idle while one runs.
package standin;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(value = ObjectAnimator.class, isInAndroidSdk = false)
public class EndlessAnimation {
    @RealObject
    ObjectAnimator animator;

    @Implementation
    protected void start() {
        if (animator.getRepeatCount() != ValueAnimator.INFINITE)
            reflector(Starter.class, animator).start();
    }

    @ForType(ObjectAnimator.class)
    interface Starter {
        @Direct
        void start();
    }
}
