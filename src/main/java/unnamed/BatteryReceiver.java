/*
 * Forwards battery status broadcasts to the activity while its batteryMonitoring flag is set. Null
 * intents and other actions are ignored.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.kingalex.kingpong.MainActivity;

public final class BatteryReceiver extends BroadcastReceiver {
    public final MainActivity activity;
    public BatteryReceiver(MainActivity owner) { activity = owner; }
    @Override public final void onReceive(Context context, Intent intent) { if (activity.batteryMonitoring && intent != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) activity.onBatteryChanged(intent); }
}
