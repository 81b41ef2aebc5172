/*
 * Bridges JavaScript plugin calls to Android services: audio focus ducking, text-to-speech, drive
 * status notifications, bonded Bluetooth device listing with a saved auto-start choice, deep-link
 * launch URLs and sensor events. load creates the AudioManager and the TextToSpeech engine. Calls
 * that arrive before the engine's init callback wait in afterTtsInit, which that callback drains
 * under the same lock. Each utterance gets a UUID key in pendingSpeech and takes one duckOn hold
 * before it is queued. finish removes that key, releases the hold and resolves the waiting call.
 * duckCount is one reference count shared by JavaScript duck calls and speech, and the sensor
 * helper is created lazily and stopped on destroy.
 */
package app.priterel.nativebridge;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** PriteRel native side — audio ducking (AudioFocus), Android TTS, drive
 *  status notifications, the Bluetooth car picker that drives auto-start,
 *  deep-link launch actions and device sensors. */
@CapacitorPlugin(
    name = "PriteRelNative",
    permissions = {
        @Permission(alias = "bluetooth", strings = {Manifest.permission.BLUETOOTH_CONNECT}),
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS}),
    }
)
public class PriteRelNativePlugin extends Plugin {

    // Navigation-guidance usage with speech content, shared by the TTS engine and the focus
    // requests so both describe the same kind of audio.
    private static final AudioAttributes SPEECH_ATTRS =
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();

    private AudioManager audio;
    private AudioFocusRequest focusRequest;
    // Number of outstanding duck holders; focus is held while it is above zero and it is only
    // changed inside the synchronized duckOn/duckOff.
    private int duckCount = 0;
    private TextToSpeech tts;
    // Written only in the TTS init callback; false until that runs, and stays false if the engine
    // failed to initialise.
    private boolean ttsReady = false;
    // Set by the TTS init callback whatever its result; calls wait in afterTtsInit only until then.
    private boolean ttsInitDone = false;
    // Work deferred until TTS init finishes; the list also serves as the lock that orders
    // ttsInitDone checks against the drain.
    private final List<Runnable> afterTtsInit = new ArrayList<>();
    /** utteranceId → pending speak call, resolved on completion/stop. */
    private final Map<String, PluginCall> pendingSpeech = new HashMap<>();

    @Override
    public void load() {
        Context ctx = getContext();
        audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Called once here, so the later postDrive calls from setDriveStatus and clearDriveStatus
        // run after it.
        DriveNotifications.ensureChannels(ctx);
        tts =
            new TextToSpeech(
                ctx,
                status -> {
                    // speak and getVoices check ttsReady and enqueue under this same lock, so
                    // nothing can be added after the drain and be left unrun.
                    synchronized (afterTtsInit) {
                        ttsReady = status == TextToSpeech.SUCCESS;
                        ttsInitDone = true;
                        if (ttsReady) {
                            tts.setAudioAttributes(SPEECH_ATTRS);
                            // Default to zh-TW (falls back to generic Chinese
                            // if that pack is absent).
                            int langResult = tts.setLanguage(Locale.TAIWAN);
                            if (
                                langResult == TextToSpeech.LANG_MISSING_DATA ||
                                langResult == TextToSpeech.LANG_NOT_SUPPORTED
                            ) {
                                tts.setLanguage(Locale.CHINESE);
                            }
                        }
                        // Queued work runs even when init failed: doSpeak then rejects with "tts
                        // unavailable" and getVoices resolves an empty list, because ttsReady is
                        // false.
                        for (Runnable queued : afterTtsInit) {
                            queued.run();
                        }
                        afterTtsInit.clear();
                    }
                }
            );
        // Every callback routes to finish by utterance id. onDone resolves cancelled=false, onStop
        // and onError resolve cancelled=true, and ids no longer pending are ignored.
        tts.setOnUtteranceProgressListener(
            new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {}

                @Override
                public void onDone(String utteranceId) {
                    finish(utteranceId, false);
                }

                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                    finish(utteranceId, true);
                }

                @Override
                @SuppressWarnings("deprecation")
                public void onError(String utteranceId) {
                    finish(utteranceId, true);
                }
            }
        );
    }

    @Override
    protected void handleOnDestroy() {
        if (tts != null) {
            tts.shutdown();
        }
        // Sensors are stopped only if they were ever created; the engine is shut down alongside
        // them.
        if (sensors != null) {
            sensors.stop();
        }
        super.handleOnDestroy();
    }

    /** Refcounted: only the first holder requests focus. */
    private synchronized void duckOn() {
        // Example: two duckOn calls make the count 2 and only the first requests focus; one
        // duckOff leaves 1 and keeps focus, and the second abandons it.
        duckCount++;
        if (duckCount > 1) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Kept in a field so duckOff can abandon this exact request object.
            focusRequest =
                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(SPEECH_ATTRS)
                    .setOnAudioFocusChangeListener(focusChange -> {})
                    .build();
            audio.requestAudioFocus(focusRequest);
        } else {
            // Pre-O path with a null listener, matched by abandonAudioFocus(null) in duckOff.
            audio.requestAudioFocus(
                null,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            );
        }
    }

    /** Refcounted: focus is abandoned when the last holder releases. */
    private synchronized void duckOff() {
        // Extra releases at zero are ignored, so the count never goes negative.
        if (duckCount == 0) return;
        duckCount--;
        if (duckCount > 0) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) {
                audio.abandonAudioFocusRequest(focusRequest);
            }
            focusRequest = null;
        } else {
            audio.abandonAudioFocus(null);
        }
    }

    @PluginMethod
    public void configureAudio(PluginCall call) {
        // Nothing to configure: audio attributes are set on focus requests and TTS.
        call.resolve();
    }

    /** Holds AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK so other audio ducks
     *  instead of pausing. Reference counted so overlapping TTS + playback
     *  hold one focus. */
    @PluginMethod
    public void duck(PluginCall call) {
        // A missing "on" reads as false, so duck() with no arguments releases one hold.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        if (on) duckOn();
        else duckOff();
        call.resolve();
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text");
        if (text == null || text.isEmpty()) {
            call.reject("text required");
            return;
        }
        synchronized (afterTtsInit) {
            if (tts == null) {
                call.reject("tts unavailable");
                return;
            }
            // At most 20 deferred runnables; past that, the call falls through to doSpeak, which
            // rejects at once while ttsReady is false. getVoices runnables count toward this cap
            // too.
            if (!ttsInitDone && afterTtsInit.size() < 20) {
                afterTtsInit.add(() -> doSpeak(call, text));
                return;
            }
        }
        // Runs outside the lock; once the engine is ready, speech is queued on the calling thread.
        doSpeak(call, text);
    }

    private void doSpeak(PluginCall call, String text) {
        // Reached from the init drain after a failed init, or when the deferral cap was hit.
        if (!ttsReady) {
            call.reject("tts unavailable");
            return;
        }
        // The null checks below fall back to a rate and volume of 1.
        Double rate = call.getDouble("rate", 1.0);
        Double volume = call.getDouble("volume", 1.0);
        String voiceName = call.getString("voice");
        boolean voiceApplied = false;
        // Looks for an exact match on the voice name; when one is found the language is left
        // alone, so the voice's own locale applies.
        if (voiceName != null) {
            Set<Voice> voices = tts.getVoices();
            if (voices != null) {
                for (Voice voice : voices) {
                    if (voice.getName().equals(voiceName)) {
                        tts.setVoice(voice);
                        voiceApplied = true;
                        break;
                    }
                }
            }
        }
        if (!voiceApplied) {
            // Uses the "lang" option, or zh-TW when absent; a tag the engine lacks or does not
            // support falls back to Locale.TAIWAN.
            Locale locale = Locale.forLanguageTag(call.getString("lang", "zh-TW"));
            int rc = tts.setLanguage(locale);
            if (rc == TextToSpeech.LANG_MISSING_DATA || rc == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setLanguage(Locale.TAIWAN);
            }
        }
        tts.setSpeechRate(rate == null ? 1f : rate.floatValue());
        Bundle params = new Bundle();
        // Volume is clamped to 0..1, e.g. 1.5 becomes 1 and -0.2 becomes 0; the rate is passed
        // through unclamped.
        params.putFloat(
            TextToSpeech.Engine.KEY_PARAM_VOLUME,
            volume == null ? 1f : Math.max(0f, Math.min(1f, volume.floatValue()))
        );

        // The random id keys pendingSpeech and is passed as the utteranceId, tying listener
        // callbacks back to this call.
        String id = UUID.randomUUID().toString();
        synchronized (pendingSpeech) {
            // Registered before speak so that an early onDone can already find the call.
            pendingSpeech.put(id, call);
        }
        // Music lowers as soon as guidance is queued and returns only after
        // this utterance finishes (or failed to queue).
        duckOn();
        // QUEUE_ADD appends behind any current speech; the plugin call is not resolved here but
        // when this utterance ends.
        int queued = tts.speak(text, TextToSpeech.QUEUE_ADD, params, id);
        if (queued != TextToSpeech.SUCCESS) {
            // If queueing fails, finish resolves cancelled=true and releases the duck hold taken
            // just above.
            finish(id, true);
        }
    }

    private void finish(String utteranceId, boolean cancelled) {
        PluginCall call;
        synchronized (pendingSpeech) {
            // Removing under the lock makes finish act once per id, even if stopSpeaking and
            // onStop both report the same utterance.
            call = pendingSpeech.remove(utteranceId);
        }
        // Ids already finished return before duckOff, so each utterance releases exactly the one
        // hold it took.
        if (call == null) return;
        duckOff();
        JSObject res = new JSObject();
        res.put("cancelled", cancelled);
        call.resolve(res);
    }

    @PluginMethod
    public void stopSpeaking(PluginCall call) {
        if (tts != null) {
            // Stopping the engine can fire onStop for these utterances; the loop below resolves
            // any that are still pending.
            tts.stop();
        }
        List<String> ids;
        synchronized (pendingSpeech) {
            // The keys are copied because finish removes entries from the map while the loop runs.
            ids = new ArrayList<>(pendingSpeech.keySet());
        }
        for (String id : ids) {
            finish(id, true);
        }
        call.resolve();
    }

    @PluginMethod
    public void getVoices(PluginCall call) {
        // The same runnable serves both the immediate path and the deferred path.
        Runnable collect = () -> {
            JSArray out = new JSArray();
            // When the engine is not ready, the result is an empty voices array.
            Set<Voice> voices = ttsReady ? tts.getVoices() : null;
            if (voices != null) {
                for (Voice voice : voices) {
                    Locale locale = voice.getLocale();
                    // Offer the supported speech languages (zh/en/ja/ko);
                    // offline-available voices only.
                    if (
                        locale == null ||
                        !SPEECH_LANGS.contains(locale.getLanguage()) ||
                        voice.isNetworkConnectionRequired()
                    ) {
                        continue;
                    }
                    JSObject item = new JSObject();
                    item.put("id", voice.getName());
                    // The display name is the locale shown in Taiwanese Chinese plus the voice
                    // name; "id" is the raw name that speak accepts as "voice".
                    item.put(
                        "name",
                        locale.getDisplayName(Locale.TAIWAN) + " · " + voice.getName()
                    );
                    item.put("lang", locale.toLanguageTag());
                    out.put(item);
                }
            }
            JSObject res = new JSObject();
            res.put("voices", out);
            call.resolve(res);
        };
        synchronized (afterTtsInit) {
            // Unlike speak, this deferral has no size cap.
            if (!ttsInitDone) {
                afterTtsInit.add(collect);
                return;
            }
        }
        collect.run();
    }

    // Compared with Locale.getLanguage(), so a zh-TW voice matches through its language code "zh".
    private static final Set<String> SPEECH_LANGS = new HashSet<>(
        Arrays.asList("zh", "en", "ja", "ko")
    );

    /** Posts the drive status notification with the given headline and
     *  detail, optionally alerting. */
    @PluginMethod
    public void setDriveStatus(PluginCall call) {
        String headline = call.getString("headline", "PriteRel 行車中");
        String detail = call.getString("detail", "");
        // Missing options default to the fixed headline, an empty detail and no alert.
        boolean alert = Boolean.TRUE.equals(call.getBoolean("alert", false));
        DriveNotifications.postDrive(getContext(), headline, detail, alert);
        JSObject res = new JSObject();
        // Always reports shown=true once postDrive returns.
        res.put("shown", true);
        call.resolve(res);
    }

    @PluginMethod
    public void clearDriveStatus(PluginCall call) {
        // Reset the drive notification to its idle text.
        DriveNotifications.postDrive(
            getContext(),
            "PriteRel 行車中",
            "持續提供引擎聲浪與測速提醒",
            false
        );
        call.resolve();
    }

    private boolean needsBluetoothPermission() {
        // Below API 31 (S), BLUETOOTH_CONNECT is not requested at runtime, so this returns false
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            getPermissionState("bluetooth") != PermissionState.GRANTED;
    }

    @PluginMethod
    public void listCarDevices(PluginCall call) {
        if (needsBluetoothPermission()) {
            // After the user answers, the same call is handed to bluetoothPermission.
            requestPermissionForAlias("bluetooth", call, "bluetoothPermission");
            return;
        }
        listDevices(call);
    }

    @PermissionCallback
    private void bluetoothPermission(PluginCall call) {
        // Checked again after the prompt, because the user may have declined.
        if (needsBluetoothPermission()) {
            // Declined: report supported-but-denied with no devices.
            JSObject res = new JSObject();
            res.put("supported", true);
            res.put("denied", true);
            res.put("devices", new JSArray());
            call.resolve(res);
            return;
        }
        listDevices(call);
    }

    private void listDevices(PluginCall call) {
        JSArray out = new JSArray();
        BluetoothManager manager =
            (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // With no adapter, the result has supported=false and an empty device list.
        BluetoothAdapter adapter = (manager != null) ? manager.getAdapter() : null;
        if (adapter != null) {
            try {
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    JSObject item = new JSObject();
                    item.put("address", device.getAddress());
                    // Devices without a name are labelled with their address.
                    item.put("name", device.getName() != null ? device.getName() : device.getAddress());
                    BluetoothClass cls = device.getBluetoothClass();
                    // Marked as a car only when the class is car audio or handsfree; any other
                    // class, or no class at all, gives false.
                    boolean car =
                        cls != null &&
                        (cls.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO ||
                            cls.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);
                    item.put("car", car);
                    // Audio-class devices (headsets, car stereos).
                    item.put(
                        "audio",
                        cls != null &&
                            cls.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO
                    );
                    out.put(item);
                }
            } catch (SecurityException ignored) {
                // Bonded devices unreadable without permission: report what was gathered.
            }
        }
        SharedPreferences prefs = prefs();
        JSObject res = new JSObject();
        res.put("supported", adapter != null);
        res.put("devices", out);
        // The saved auto-start address, or null if none is stored.
        res.put("selected", prefs.getString(CarBluetoothReceiver.KEY_ADDRESS, null));
        call.resolve(res);
    }

    private SharedPreferences prefs() {
        // One private preferences file holds the autostart.address and autostart.name keys.
        return getContext().getSharedPreferences(CarBluetoothReceiver.PREFS, Context.MODE_PRIVATE);
    }

    /** Persist the auto-start car device (address "" clears it). When an
     *  address is given, request POST_NOTIFICATIONS if not yet granted. */
    @PluginMethod
    public void setAutoStart(PluginCall call) {
        String address = call.getString("address");
        String name = call.getString("name", "車用藍牙");
        SharedPreferences.Editor editor = prefs().edit();
        // A null or empty address removes both keys together.
        if (address == null || address.isEmpty()) {
            editor.remove(CarBluetoothReceiver.KEY_ADDRESS).remove(CarBluetoothReceiver.KEY_NAME);
        } else {
            editor
                .putString(CarBluetoothReceiver.KEY_ADDRESS, address)
                .putString(CarBluetoothReceiver.KEY_NAME, name);
        }
        editor.apply();
        // On API 33 and above, with notifications not yet granted, the result comes from
        // notificationPermission instead. The preference is already saved by that point either
        // way.
        if (
            address != null &&
            !address.isEmpty() &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED
        ) {
            requestPermissionForAlias("notifications", call, "notificationPermission");
            return;
        }
        JSObject res = new JSObject();
        res.put("supported", true);
        call.resolve(res);
    }

    @PermissionCallback
    private void notificationPermission(PluginCall call) {
        JSObject res = new JSObject();
        res.put("supported", true);
        // Reports whether notifications were granted; the saved device is kept whatever the
        // answer.
        res.put("notifications", getPermissionState("notifications") == PermissionState.GRANTED);
        call.resolve(res);
    }

    /** Hand any priterel:// deep link that launched the app to the JS layer.
     *  Clears the intent data so it isn't replayed. */
    @PluginMethod
    public void getLaunchAction(PluginCall call) {
        JSObject res = new JSObject();
        // With no activity, the call resolves an empty object with no url.
        if (getActivity() != null) {
            Intent intent = getActivity().getIntent();
            Uri data = intent != null ? intent.getData() : null;
            if (data != null && "priterel".equals(data.getScheme())) {
                res.put("url", data.toString());
                // The intent data is cleared, so a second call returns no url.
                intent.setData(null);
            }
        }
        call.resolve(res);
    }

    /** A priterel:// deep link arriving while the app is running is
     *  forwarded as a launchAction event. */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        Uri data = intent != null ? intent.getData() : null;
        // Only priterel-scheme URIs are forwarded. Passing true makes Capacitor retain the event
        // until a listener consumes it.
        if (data != null && "priterel".equals(data.getScheme())) {
            JSObject res = new JSObject();
            res.put("url", data.toString());
            notifyListeners("launchAction", res, true);
        }
    }

    // ---- device sensors → JS ----

    private DriveSensors sensors;

    // Created on first use and then reused by every start and stop; even sensorInfo creates it
    // through this accessor.
    private DriveSensors sensors() {
        if (sensors == null) {
            sensors =
                new DriveSensors(getContext(), new DriveSensors.Listener() {
                    @Override
                    public void orientation(float[] up, float[] mag, int accuracy) {
                        JSObject ev = new JSObject();
                        // Only the first three components of each array are sent.
                        ev.put(
                            "up",
                            new JSArray(
                                Arrays.asList(up[0], up[1], up[2])
                            )
                        );
                        ev.put(
                            "mag",
                            new JSArray(
                                Arrays.asList(mag[0], mag[1], mag[2])
                            )
                        );
                        ev.put("acc", accuracy);
                        // Sent without retention, unlike launchAction.
                        notifyListeners("orientation", ev);
                    }

                    @Override
                    public void pressure(float hPa) {
                        JSObject ev = new JSObject();
                        ev.put("hPa", hPa);
                        notifyListeners("pressure", ev);
                    }
                });
        }
        return sensors;
    }

    private JSObject sensorInfo() {
        JSObject res = new JSObject();
        // Capability flags are read from the sensor helper after start.
        res.put("compass", sensors().hasCompass());
        res.put("barometer", sensors().hasBarometer());
        return res;
    }

    @PluginMethod
    public void startSensors(PluginCall call) {
        sensors().start();
        call.resolve(sensorInfo());
    }

    @PluginMethod
    public void stopSensors(PluginCall call) {
        // Does nothing if the sensors were never created, instead of creating them just to stop
        // them.
        if (sensors != null) sensors.stop();
        call.resolve();
    }
}
