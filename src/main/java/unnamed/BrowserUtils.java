/*
 * Wraps two platform calls: registering the battery receiver, and turning on Safe Browsing for a
 * WebView's settings.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebSettings;

import com.kingalex.kingpong.MainActivity;

public abstract class BrowserUtils {
    public static Intent registerBatteryReceiver(MainActivity mainActivity, BatteryReceiver batteryReceiver, IntentFilter intentFilter) {
        // RECEIVER_NOT_EXPORTED blocks broadcasts from other apps. The return value is the current
        // sticky intent, if any, such as the latest battery status.
        return mainActivity.registerReceiver(batteryReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }
    public static void enableSafeBrowsing(WebSettings webSettings) {
        webSettings.setSafeBrowsingEnabled(true);
    }
}
