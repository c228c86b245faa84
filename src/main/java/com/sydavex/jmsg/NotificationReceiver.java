/*
 * Posts a status-bar notification whose title, text and id come from the extras of the broadcast
 * intent. When "showIfOnTop" is "0" and this app's package owns the top running task, nothing is
 * posted. Tapping the notification starts the jmsg activity as a launcher would. NOTIFICATION_ID
 * is static and is overwritten by every broadcast.
 */
package com.sydavex.jmsg;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.List;

public class NotificationReceiver extends BroadcastReceiver {

	static int NOTIFICATION_ID = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("NotificationReceiver", "onReceive");
		String showIfOnTop = intent.getStringExtra("showIfOnTop");
		// The "id" extra must be a decimal string. If it is missing or not a number, parseInt
		// throws. A missing "showIfOnTop" extra throws at the equals call below.
		NOTIFICATION_ID = Integer.parseInt(intent.getStringExtra("id"));
		if (showIfOnTop.equals("0")) {
			if (isTopActivity(context)) {
				return;
			}
		}
		shownotification(context, intent.getStringExtra("title"), intent.getStringExtra("content"), NOTIFICATION_ID);
	}

    protected static boolean isTopActivity(Context activity) {
        String packageName = activity.getPackageName();
        ActivityManager am =
            (ActivityManager)activity.getSystemService(
                Context.ACTIVITY_SERVICE);

        // Only the most recent task is asked for, and its top activity's package is compared with
        // this app's package.
        List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
        if (tasksInfo.size() > 0) {
            return packageName.equals(
                tasksInfo.get(0).topActivity.getPackageName());
        }
        return false;
    }

	/**
	 * Builds the notification with the old Notification fields: auto-cancel on tap, the app icon,
	 * the current time and the default sound, vibration and lights.
	 */
	public void shownotification(Context context, String title, String msg, int notificationId) {
		ApplicationInfo appInfo = context.getApplicationInfo();
		NotificationManager barmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = new Notification();
		notice.flags = Notification.FLAG_AUTO_CANCEL;
		notice.icon = appInfo.icon;
		notice.when = System.currentTimeMillis();
		notice.defaults = Notification.DEFAULT_ALL;

		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launchIntent.setComponent(new ComponentName(context.getPackageName(), jmsg.class.getName()));
		// RESET_TASK_IF_NEEDED with NEW_TASK brings an existing app task forward instead of
		// stacking a second one.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

		// Using the notification id as the request code gives each id its own PendingIntent.
		// FLAG_UPDATE_CURRENT refreshes one that already exists.
		PendingIntent pend = PendingIntent.getActivity(context, notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String _title = title;
		// An empty title is replaced by the app label from the package manager. A null title
		// throws here.
		if (_title.equals("")) {
			_title = context.getPackageManager().getApplicationLabel(appInfo).toString();
		}
		notice.setLatestEventInfo(context, _title, msg, pend);
		// Posting again with an id already in use replaces that notification instead of adding a
		// new one.
		barmanager.notify(notificationId, notice);
	}

}
