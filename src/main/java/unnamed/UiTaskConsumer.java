/*
 * Delivers each string, such as LanDiscovery's rooms JSON, to the activity's UI thread, wrapped in
 * an EventTask of kind 2.
 */
package unnamed;

import com.kingalex.kingpong.MainActivity;

import java.util.function.Consumer;

public final class UiTaskConsumer implements Consumer<String> {
    public final MainActivity activity;
    public UiTaskConsumer(MainActivity owner) { activity = owner; }
    @Override public final void accept(String value) { activity.runOnUiThread(new EventTask(activity, value, (byte) 2)); }
}
