/*
 * Receives a request id and audio pair and posts an AudioTask carrying both to the activity's UI
 * thread.
 */
package unnamed;

import java.util.function.BiConsumer;

public final class JsPairConsumer implements BiConsumer<String, String> {
    public final LoadBridge bridge;
    public JsPairConsumer(LoadBridge owner) { bridge = owner; }
    @Override public final void accept(String requestId, String audio) { bridge.activity.runOnUiThread(new AudioTask(bridge, requestId, audio)); }
}
