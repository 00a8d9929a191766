/*
 * Wraps two window calls: letting content draw behind the system bars, and bringing hidden bars
 * back only briefly on a swipe.
 */
package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowUtils {
    public static void disableFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
    public static void setSwipeTransientBars(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
