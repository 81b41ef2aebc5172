/*
 * Holds the shared notification helpers. They create the two channels on demand, build
 * notifications with the launcher icon, wrap an app-launch intent in a PendingIntent and post the
 * ongoing drive status. builder calls ensureChannels before constructing, so a channel id passed
 * on API 26+ already exists. Because each kind of notification uses one fixed id, a new post
 * replaces the previous one of that kind.
 */
package app.priterel.nativebridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

final class DriveNotifications {
  static final String DRIVE_CHANNEL = "com.equimaps.capacitor_background_geolocation";
  static final String AUTOSTART_CHANNEL = "priterel.autostart";
  /**
   * Distinct ids keep the drive status and the auto-start prompt as separate notifications, and
   * reposting an id updates it in place.
   */
  static final int DRIVE_ID = 28351;
  static final int AUTOSTART_ID = 28352;

  private DriveNotifications() {}

  static int icon(Context context) {
    // getIdentifier returns 0 when the resource is missing, in which case the system info icon is
    // the fallback.
    int id = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
    return id != 0 ? id : android.R.drawable.ic_dialog_info;
  }

  static PendingIntent openApp(Context context, String url, int requestCode) {
    // getLaunchIntentForPackage can return null, and an empty Intent naming no component is used
    // then.
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Intent intent = launch != null ? launch : new Intent();
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (url != null) {
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
    }
    // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
    // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above.
    return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void ensureChannels(Context context) {
    // Channels exist only from API 26, and below that builder uses the channel-less constructor.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Existing channels are left untouched, so a user's changes to their settings survive and
    // repeated calls only do lookups.
    if (manager.getNotificationChannel(DRIVE_CHANNEL) == null) {
      NotificationChannel channel = new NotificationChannel(DRIVE_CHANNEL, "行車中", NotificationManager.IMPORTANCE_DEFAULT);
      // The drive channel is silent, with no sound, vibration or lights, so status updates make no
      // noise.
      channel.setSound(null, null);
      channel.enableVibration(false);
      channel.enableLights(false);
      manager.createNotificationChannel(channel);
    }
    if (manager.getNotificationChannel(AUTOSTART_CHANNEL) == null) {
      NotificationChannel channel = new NotificationChannel(AUTOSTART_CHANNEL, "上車自動提示", NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("連上車用藍牙時提示開始測速");
      manager.createNotificationChannel(channel);
    }
  }

  static Notification.Builder builder(Context context, String channel) {
    ensureChannels(context);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, channel)
        : new Notification.Builder(context);
    return builder.setSmallIcon(icon(context));
  }

  /**
   * The notification is ongoing and alert-once, so repeated calls update the same DRIVE_ID entry
   * and alert only the first time.
   */
  static void postDrive(Context context, String title, String text, boolean alarmRed) {
    Notification.Builder builder = builder(context, DRIVE_CHANNEL)
        .setContentTitle(title)
        .setContentText(text)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_NAVIGATION)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setContentIntent(openApp(context, null, 1));
    // Red marks an alarm state and orange the normal state; setColorized only exists from API 26.
    if (alarmRed) {
      builder.setColor(0xFFC4473A);
      // Colorization stays off, so the color tints only accents and not the whole background.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setColorized(false);
    } else {
      builder.setColor(0xFFE8892C);
    }
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    try {
      // A SecurityException from notify is swallowed so the caller is not interrupted.
      manager.notify(DRIVE_ID, builder.build());
    } catch (SecurityException ignored) {
    }
  }
}
