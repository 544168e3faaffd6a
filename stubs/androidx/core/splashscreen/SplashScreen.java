// Stand-in for AndroidX's androidx.core.splashscreen.SplashScreen, which no registry here serves.
// It shows no splash screen, so it never keeps one on screen nor runs an exit animation.
package androidx.core.splashscreen;

import android.app.Activity;

public final class SplashScreen {

    public interface KeepOnScreenCondition {
        boolean shouldKeepOnScreen();
    }

    public interface OnExitAnimationListener {
        void onSplashScreenExit(SplashScreenViewProvider splashScreenViewProvider);
    }

    private SplashScreen() {
    }

    /**
     * Ignores the activity; AndroidX's version also applies the theme's postSplashScreenTheme to
     * it.
     */
    public static SplashScreen installSplashScreen(Activity activity) {
        return new SplashScreen();
    }

    public void setKeepOnScreenCondition(KeepOnScreenCondition condition) {
    }

    public void setOnExitAnimationListener(OnExitAnimationListener listener) {
    }
}
