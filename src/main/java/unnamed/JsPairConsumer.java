/*
 * Receives a name and data pair and posts an AudioTask carrying both to the activity's UI thread;
 * both values are cast to String.
 */
package unnamed;

import java.util.function.BiConsumer;

public final class JsPairConsumer implements BiConsumer {
    public final LoadBridge bridge;
    public JsPairConsumer(LoadBridge owner) { bridge = owner; }
    @Override public final void accept(Object name, Object data) { bridge.activity.runOnUiThread(new AudioTask(bridge, (String) name, (String) data)); }
}
