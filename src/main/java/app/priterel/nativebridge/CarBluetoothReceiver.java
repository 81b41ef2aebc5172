/*
 * Reacts to a Bluetooth ACL connection. If the connected device's address matches the one stored
 * in the private "priterel.native" preferences, it posts a high-priority notification that opens
 * the app with a radar-mode start link. No notification is posted when no address is stored, when
 * the device extra is missing or when the address differs. DriveNotifications supplies the
 * channel, icon and PendingIntent.
 */
package app.priterel.nativebridge;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class CarBluetoothReceiver extends BroadcastReceiver {
  static final String PREFS = "priterel.native";
  static final String KEY_ADDRESS = "autostart.address";
  static final String KEY_NAME = "autostart.name";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Any other broadcast action delivered here is ignored.
    if (!BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) return;
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String address = prefs.getString(KEY_ADDRESS, null);
    // Without a saved address every connection is ignored, so no device triggers the prompt.
    if (address == null) return;
    BluetoothDevice device;
    // API 33 added the typed getParcelableExtra, and the untyped overload is used below that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
    } else {
      device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    }
    // The comparison ignores case, so a stored address that differs from the device's only in hex
    // letter case still matches.
    if (device == null || !address.equalsIgnoreCase(device.getAddress())) return;
    // A fixed label is used when no device name was saved.
    String name = prefs.getString(KEY_NAME, "車用藍牙");
    // Request code 2 differs from the 1 used by the drive notification's open-app intent.
    PendingIntent pi = DriveNotifications.openApp(context, "priterel://start?mode=radar", 2);
    Notification.Builder builder = DriveNotifications.builder(context, DriveNotifications.AUTOSTART_CHANNEL)
        .setContentTitle("已連上 " + name)
        .setContentText("點此開始測速")
        .setAutoCancel(true)
        .setCategory(Notification.CATEGORY_RECOMMENDATION)
        .setPriority(Notification.PRIORITY_HIGH)
        .setContentIntent(pi);
    // setTimeoutAfter only exists from API 26 (O).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setTimeoutAfter(300_000);
    Notification notification = builder.build();
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    try {
      // Posting under AUTOSTART_ID replaces any earlier auto-start prompt rather than stacking a
      // new one. A SecurityException from notify is swallowed so the broadcast finishes without
      // crashing.
      manager.notify(DriveNotifications.AUTOSTART_ID, notification);
    } catch (SecurityException ignored) {
    }
  }
}
