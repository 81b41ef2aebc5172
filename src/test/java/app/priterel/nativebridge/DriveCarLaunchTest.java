/*
 * Exercises the plugin's drive notification, Bluetooth car list, auto-start prompt and launch-link
 * methods through Page. Permission prompts are answered by hand: answerPrompt grants or denies
 * whatever the activity last requested and feeds the result back through Activity's hidden
 * dispatch method, so a call waiting on a prompt answers only after it. A car connecting is
 * simulated by broadcasting ACL intents on the application context and idling the main looper,
 * which is what makes the receiver's notifications appear. Notifications are read from the
 * NotificationManager shadow by the ids and channels DriveNotifications exposes.
 */
package app.priterel.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import app.priterel.MainActivity;
import app.priterel.Page;
import app.priterel.R;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DriveCarLaunchTest {
    /**
     * The saved car's address in upper case; one test saves it in lower case and a connection with
     * this form still matches it.
     */
    private static final String CAR = "AA:BB:CC:DD:EE:01";
    private Page page;
    private NotificationManager notifications;

    @Before
    public void launch() {
        page = new Page();
        notifications = page.activity.getSystemService(NotificationManager.class);
    }

    /**
     * Builds a bonded device whose BluetoothClass comes from its hidden int constructor, so the
     * plugin reads the given device class.
     */
    private static BluetoothDevice device(String address, String name, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(
            ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
        return device;
    }

    /** Answers the permission prompt the plugin raised, as the user would. */
    private void answerPrompt(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        // Granting in the application shadow comes first, so permission checks made while the
        // result is handled already see the new state.
        if (granted) shadowOf(page.activity.getApplication()).grantPermissions(request.requestedPermissions);
        // Every permission in the request gets the same answer, sized to the request so names and
        // results line up.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Delivers the result through Activity's hidden dispatch method, with the names and
        // results packed into the intent extras it reads, routed by the prompt's request code.
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, page.activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
    }

    private void carConnects(String action, String address) {
        // A fresh device holding only the address is put in the extra, so matching by address is
        // all the receiver can rely on.
        Intent intent = new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance(address));
        page.activity.getApplicationContext().sendBroadcast(intent);
        // The broadcast is delivered on the main looper, so it must be idled before notifications
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject data(JSONObject answer) throws Exception {
        return answer.getJSONObject("data");
    }

    @Test
    public void driveStatusPostsTheOngoingNotificationAndClearGoesBackToIdle() throws Exception {
        JSONObject answer = page.call("setDriveStatus", "{\"headline\":\"測速 60\",\"detail\":\"前方 300 m\",\"alert\":true}");
        assertTrue(data(answer).getBoolean("shown"));
        // Posted under the drive id on the drive channel, with the launcher icon as its small
        // icon.
        Notification drive = shadowOf(notifications).getNotification(DriveNotifications.DRIVE_ID);
        assertEquals(DriveNotifications.DRIVE_CHANNEL, drive.getChannelId());
        assertEquals(R.mipmap.ic_launcher, drive.getSmallIcon().getResId());
        // alert true gives this color; after clearing, a different color comes back together with
        // the idle text.
        assertEquals(0xFFC4473A, drive.color);
        // The notification is ongoing, so it cannot be swiped away while driving.
        assertTrue((drive.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("測速 60", shadowOf(drive).getContentTitle());
        Intent tap = shadowOf(drive.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Clearing keeps a notification under the same id and swaps in the idle text instead of
        // removing it.
        page.call("clearDriveStatus", "{}");
        drive = shadowOf(notifications).getNotification(DriveNotifications.DRIVE_ID);
        assertEquals("持續提供引擎聲浪與測速提醒", shadowOf(drive).getContentText());
        assertEquals(0xFFE8892C, drive.color);
    }

    @Test
    public void listCarDevicesAsksForBluetoothAndDescribesTheBondedDevices() throws Exception {
        shadowOf(page.activity.getSystemService(BluetoothManager.class).getAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(
            device(CAR, "My Car", BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO),
            device("AA:BB:CC:DD:EE:02", null, BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES),
            device("AA:BB:CC:DD:EE:03", "Phone", BluetoothClass.Device.PHONE_SMART))));
        // A car is saved first so the list can report it as selected; that call raises the
        // notification prompt, granted here.
        page.call("setAutoStart", "{\"address\":\"" + CAR + "\"}");
        answerPrompt(true);
        String id = page.send("listCarDevices", "{}");
        // The list waits on the Bluetooth connect prompt and gives no answer until it is granted.
        assertTrue(page.answers(id).isEmpty());
        assertTrue(Arrays.asList(shadowOf(page.activity).getLastRequestedPermission().requestedPermissions)
            .contains(Manifest.permission.BLUETOOTH_CONNECT));
        answerPrompt(true);
        JSONObject res = data(page.answers(id).get(0));
        assertTrue(res.getBoolean("supported"));
        assertEquals(CAR, res.getString("selected"));
        JSONArray devices = res.getJSONArray("devices");
        assertEquals(3, devices.length());
        // The order of the devices is not asserted, so each is checked by its address.
        for (int i = 0; i < 3; i++) {
            JSONObject device = devices.getJSONObject(i);
            switch (device.getString("address")) {
                case CAR:
                    assertEquals("My Car", device.getString("name"));
                    assertTrue(device.getBoolean("car") && device.getBoolean("audio"));
                    break;
                case "AA:BB:CC:DD:EE:02":
                    // A device with no name is listed under its address.
                    assertEquals("AA:BB:CC:DD:EE:02", device.getString("name"));
                    // Headphones count as audio but not as a car; the phone below is neither.
                    assertTrue(!device.getBoolean("car") && device.getBoolean("audio"));
                    break;
                default:
                    assertFalse(device.getBoolean("car") || device.getBoolean("audio"));
            }
        }
    }

    @Test
    public void listCarDevicesWhenDeclinedOrWithoutAnAdapter() throws Exception {
        String id = page.send("listCarDevices", "{}");
        // Running the main looper lets the call raise its prompt before it is denied.
        page.answers(id);
        answerPrompt(false);
        JSONObject res = data(page.answers(id).get(0));
        // A denied prompt still reports Bluetooth as supported, marks denied and lists no devices.
        assertTrue(res.getBoolean("supported") && res.getBoolean("denied"));
        assertEquals(0, res.getJSONArray("devices").length());

        // With no adapter and the permission already granted, the list reports unsupported, no
        // devices and a null selection.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        res = data(page.call("listCarDevices", "{}"));
        assertFalse(res.getBoolean("supported"));
        assertEquals(0, res.getJSONArray("devices").length());
        assertTrue(res.isNull("selected"));
    }

    @Test
    public void setAutoStartSavesTheCarAsksForNotificationsAndClears() throws Exception {
        String id = page.send("setAutoStart", "{\"address\":\"" + CAR + "\"}");
        page.answers(id);
        // Saving a car asks for POST_NOTIFICATIONS; denying it still saves the car but reports
        // notifications as false.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPrompt(false);
        JSONObject res = data(page.answers(id).get(0));
        assertTrue(res.getBoolean("supported"));
        assertFalse(res.getBoolean("notifications"));
        carConnects(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        // The shadow still records the prompt posted on connection, titled with fixed text in
        // place of a name, since none was saved.
        assertEquals("已連上 車用藍牙", shadowOf(shadowOf(notifications).getNotification(DriveNotifications.AUTOSTART_ID)).getContentTitle());

        // Clearing asks for nothing, and the receiver then posts nothing.
        notifications.cancelAll();
        // The last prompt is kept so the next step can show that an empty address raises no new
        // one.
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        assertTrue(data(page.call("setAutoStart", "{\"address\":\"\"}")).getBoolean("supported"));
        assertEquals(asked, shadowOf(page.activity).getLastRequestedPermission());
        // Granted directly so listCarDevices answers without a prompt and can show the selection
        // is gone.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(data(page.call("listCarDevices", "{}")).isNull("selected"));
        carConnects(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        // With the car cleared, its connection posts nothing.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void theSavedCarConnectingPostsTheAutoStartPromptAlone() throws Exception {
        // Notifications are granted up front; before any car is saved, a connection posts nothing.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        carConnects(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        assertEquals(0, shadowOf(notifications).size());
        // Saved in lower case with a name; the upper-case connection below still matches it and
        // uses that name.
        page.call("setAutoStart", "{\"address\":\"aa:bb:cc:dd:ee:01\",\"name\":\"My Car\"}");
        // An empty drive status posts the drive notification, which is the single notification
        // counted below.
        page.call("setDriveStatus", "{}");
        // A disconnect of the car and a connection of another address add no prompt.
        carConnects(BluetoothDevice.ACTION_ACL_DISCONNECTED, CAR);
        carConnects(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:BB:CC:DD:EE:09");
        assertEquals(1, shadowOf(notifications).size());
        carConnects(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        Notification prompt = shadowOf(notifications).getNotification(DriveNotifications.AUTOSTART_ID);
        assertEquals(DriveNotifications.AUTOSTART_CHANNEL, prompt.getChannelId());
        assertEquals("已連上 My Car", shadowOf(prompt).getContentTitle());
        Intent tap = shadowOf(prompt.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Uri.parse("priterel://start?mode=radar"), tap.getData());
        // Request code 2 keeps this PendingIntent apart from the drive notification's code 1, so
        // the radar link is not merged into the plain one.
        assertEquals(2, shadowOf(prompt.contentIntent).getRequestCode());
        // The drive notification stays beside it, still opening the plain app.
        Notification drive = shadowOf(notifications).getNotification(DriveNotifications.DRIVE_ID);
        assertEquals(1, shadowOf(drive.contentIntent).getRequestCode());
        assertNull(shadowOf(drive.contentIntent).getSavedIntent().getData());
    }

    @Test
    public void channelsAreCreatedOnlyWhenMissing() throws Exception {
        // The user's drive channel, made here with its own name, must survive, while the deleted
        // auto-start channel is made again.
        notifications.createNotificationChannel(
            new NotificationChannel(DriveNotifications.DRIVE_CHANNEL, "custom", NotificationManager.IMPORTANCE_LOW));
        notifications.deleteNotificationChannel(DriveNotifications.AUTOSTART_CHANNEL);
        page.call("setDriveStatus", "{}");
        assertEquals("custom", notifications.getNotificationChannel(DriveNotifications.DRIVE_CHANNEL).getName());
        assertNotNull(notifications.getNotificationChannel(DriveNotifications.AUTOSTART_CHANNEL));
    }

    @Test
    public void getLaunchActionHandsOverThePriterelLinkThatLaunchedTheAppOnce() throws Exception {
        // A new Page launches the activity with the priterel link as its starting intent.
        page = new Page(new Intent(Intent.ACTION_VIEW, Uri.parse("priterel://start?mode=radar")));
        assertEquals("priterel://start?mode=radar", data(page.call("getLaunchAction", "{}")).getString("url"));
        // The link is handed out once; a second call finds no url.
        assertFalse(data(page.call("getLaunchAction", "{}")).has("url"));
        // A link with another scheme is not offered as a launch action.
        page.activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/x")));
        assertFalse(data(page.call("getLaunchAction", "{}")).has("url"));
    }

    @Test
    public void aPriterelLinkWhileRunningReachesThePageAsLaunchAction() throws Exception {
        // Each launchAction event comes back as an answer under this listener's callback id.
        String listener = page.send("addListener", "{\"eventName\":\"launchAction\"}");
        // The https intent reaches the activity but adds no event, so only the priterel link is
        // counted.
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/x")));
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("priterel://start?mode=radar")));
        List<JSONObject> events = page.answers(listener);
        assertEquals(1, events.size());
        assertEquals("priterel://start?mode=radar", data(events.get(0)).getString("url"));
    }
}
