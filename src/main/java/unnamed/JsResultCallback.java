/*
 * Forwards a script evaluation result to the activity's onScriptResult; a value that is not a
 * String fails the cast.
 */
package unnamed;

import android.webkit.ValueCallback;

import com.kingalex.kingpong.MainActivity;

public final class JsResultCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public JsResultCallback(MainActivity owner) { activity = owner; }
    @Override public final void onReceiveValue(String value) { activity.onScriptResult(value); }
}
