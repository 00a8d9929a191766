/*
 * Lets the window's content extend into the display cutout area along the screen's short edges.
 */
package unnamed;

import android.view.WindowManager;

public abstract class CutoutUtils {
    public static void setShortEdgeCutout(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
