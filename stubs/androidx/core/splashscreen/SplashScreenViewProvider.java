// Stand-in for AndroidX's androidx.core.splashscreen.SplashScreenViewProvider, which no registry
// here serves: the splash screen's view, handed to an exit animation listener.
package androidx.core.splashscreen;

import android.view.View;

/**
 * Lacks getIconView and the icon animation timings of AndroidX's class.
 */
public abstract class SplashScreenViewProvider {

    public abstract View getView();

    public abstract void remove();
}
