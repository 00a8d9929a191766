/*
 * Keeps the content view clear of the on-screen keyboard by setting its bottom margin to the
 * keyboard's height. The insets are passed on unchanged, so other listeners and views still
 * receive them. The content view's layout params are cast to FrameLayout params.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.kingalex.kingpong.MainActivity;

public final class ImeInsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;
    public ImeInsetsListener(MainActivity owner) { activity = owner; }
    @Override public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // When the keyboard is hidden the margin goes back to 0.
        int keyboardBottom = insets.isVisible(WindowInsets.Type.ime()) ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
        if (activity.contentView != null) {
            FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) activity.contentView.getLayoutParams();
            // Reassigning only on a change avoids a relayout on every inset pass.
            if (contentParams.bottomMargin != keyboardBottom) {
                contentParams.bottomMargin = keyboardBottom;
                activity.contentView.setLayoutParams(contentParams);
            }
        }
        return insets;
    }
}
