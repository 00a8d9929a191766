/*
 * Receives a request id and audio pair and posts an AudioTask carrying both to the activity's UI
 * thread; both values are cast to String.
 */
package unnamed;

import java.util.function.BiConsumer;

public final class JsPairConsumer implements BiConsumer {
    public final LoadBridge bridge;
    public JsPairConsumer(LoadBridge owner) { bridge = owner; }
    @Override public final void accept(Object requestId, Object audio) { bridge.activity.runOnUiThread(new AudioTask(bridge, (String) requestId, (String) audio)); }
}
