/*
 * Runs on the UI thread for ArmBridge. Mode 0 cancels arming; any other mode, if the activity
 * allows arming, sets the arm deadline 30 seconds ahead on the elapsed-realtime clock.
 */
package unnamed;

import android.os.SystemClock;

import com.kingalex.kingpong.MainActivity;

public final class ArmTask implements Runnable {
    public final byte mode;
    public final ArmBridge owner;

    public ArmTask(ArmBridge owner, byte mode) { this.mode = mode; this.owner = owner; }

    @Override
    public void run() {
        MainActivity activity = owner.activity;
        switch (mode) {
            case 0:
                activity.cancelArm();
                break;
            default:
                if (activity.canArm())
                    activity.cameraRequestDeadline = SystemClock.elapsedRealtime() + 30_000L;
                break;
        }
    }
}
