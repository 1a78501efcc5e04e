/*
 * Reads the battery from the system's sticky ACTION_BATTERY_CHANGED broadcast. Registering with a
 * null receiver returns the last status at once without listening, so nothing needs unregistering.
 */
package space.calvirex.kiosk.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public final class BatteryHelper {

    private BatteryHelper() {}

    /** Level over scale as a whole percent, or -1 while the system has sent no status yet. */
    public static int getBatteryPercentage(Context context) {
        Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status == null) return -1;
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) return -1;
        return level * 100 / scale;
    }

    /** A full battery still on the charger counts as charging. */
    public static boolean isCharging(Context context) {
        Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status == null) return false;
        int state = status.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return state == BatteryManager.BATTERY_STATUS_CHARGING
                || state == BatteryManager.BATTERY_STATUS_FULL;
    }
}
