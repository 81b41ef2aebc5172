/*
 * Drives the plugin's audio focus and text-to-speech methods through Page against Robolectric's
 * AudioManager and TextToSpeech shadows. Each test launches a fresh activity and keeps the
 * TextToSpeech instance the plugin made, then decides by hand when that engine finishes starting
 * by calling its saved init listener, so a call can be sent before or after init. Focus is read
 * back from the shadow's last requested and last abandoned requests, and these are compared by
 * identity to tell one hold apart from the next.
 */
package app.priterel.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import app.priterel.Page;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioSpeechTest {
    private Page page;
    private ShadowAudioManager audio;
    private TextToSpeech tts;

    @Before
    public void launch() {
        page = new Page();
        audio = shadowOf(page.activity.getSystemService(AudioManager.class));
        // The plugin builds its engine during launch, so the last instance the shadow saw is the
        // one its speech calls use.
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    /**
     * Unwraps the request the app last asked focus with from the shadow's record, giving null when
     * it never asked.
     */
    private AudioFocusRequest requested() {
        ShadowAudioManager.AudioFocusRequest last = audio.getLastAudioFocusRequest();
        return last == null ? null : last.audioFocusRequest;
    }

    /**
     * Fires the listener the plugin gave the engine, as the engine does when it finishes starting
     * with this status.
     */
    private void initTts(int status) {
        shadowOf(tts).getOnInitListener().onInit(status);
    }

    @Test
    public void duckHoldsFocusFromTheFirstHolderToTheLastRelease() throws Exception {
        assertTrue(page.call("configureAudio", "{}").getBoolean("success"));
        assertTrue(page.call("duck", "{\"on\":true}").getBoolean("success"));
        AudioFocusRequest first = requested();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, first.getFocusGain());
        assertEquals(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE, first.getAudioAttributes().getUsage());
        // A second hold reuses the request already granted instead of asking again.
        page.call("duck", "{\"on\":true}");
        assertSame(first, requested());
        // Holds are counted: two holds and one release leave the count at one, so nothing has been
        // abandoned yet.
        page.call("duck", "{\"on\":false}");
        assertNull(audio.getLastAbandonedAudioFocusRequest());
        // A call without on counts as a release; this one brings the count to zero and abandons
        // the first request.
        page.call("duck", "{}");
        assertSame(first, audio.getLastAbandonedAudioFocusRequest());
        // A release at zero is ignored: the next hold requests focus again and one release ends it.
        page.call("duck", "{}");
        page.call("duck", "{\"on\":true}");
        AudioFocusRequest second = requested();
        assertNotSame(first, second);
        page.call("duck", "{}");
        assertSame(second, audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void speakQueuesTheTextAndResolvesWhenTheUtteranceIsDone() throws Exception {
        initTts(TextToSpeech.SUCCESS);
        // The call is only sent; answers then runs the main looper, where the finished utterance
        // resolves it with cancelled false and gives back the focus it held.
        String id = page.send("speak", "{\"text\":\"前方測速照相\"}");
        assertEquals("前方測速照相", shadowOf(tts).getLastSpokenText());
        // QUEUE_ADD places the text after anything already speaking instead of cutting it off.
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).getQueueMode());
        AudioFocusRequest held = requested();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, held.getFocusGain());
        List<JSONObject> answers = page.answers(id);
        assertEquals(1, answers.size());
        assertFalse(answers.get(0).getJSONObject("data").getBoolean("cancelled"));
        assertSame(held, audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void speakWaitsForInitRejectsAfterAFailedOneAndNeedsText() throws Exception {
        // Sent before init, the call gets no answer until the engine reports; the failed init then
        // rejects this waiting call, and later calls are rejected at once.
        String waiting = page.send("speak", "{\"text\":\"hi\"}");
        assertTrue(page.answers(waiting).isEmpty());
        initTts(TextToSpeech.ERROR);
        assertEquals("tts unavailable", page.answers(waiting).get(0).getJSONObject("error").getString("message"));
        JSONObject later = page.call("speak", "{\"text\":\"hi\"}");
        assertEquals("tts unavailable", later.getJSONObject("error").getString("message"));
        // Empty text and a missing text field are rejected alike, and none of the rejected calls
        // in this test ever asked for focus.
        assertEquals("text required", page.call("speak", "{\"text\":\"\"}").getJSONObject("error").getString("message"));
        assertEquals("text required", page.call("speak", "{}").getJSONObject("error").getString("message"));
        assertNull(requested());
    }

    @Test
    public void stopSpeakingCancelsEachPendingUtteranceOnceAndGivesBackOnlyItsHold() throws Exception {
        initTts(TextToSpeech.SUCCESS);
        // An explicit duck hold is taken first, so stopping speech must give back only the two
        // utterance holds and leave this one.
        page.call("duck", "{\"on\":true}");
        String first = page.send("speak", "{\"text\":\"one\"}");
        String second = page.send("speak", "{\"text\":\"two\"}");
        assertTrue(page.call("stopSpeaking", "{}").getBoolean("success"));
        assertTrue(shadowOf(tts).isStopped());
        // The engine still reports both utterances done afterwards; each call answered once.
        for (String id : new String[] {first, second}) {
            List<JSONObject> answers = page.answers(id);
            assertEquals(1, answers.size());
            assertTrue(answers.get(0).getJSONObject("data").getBoolean("cancelled"));
        }
        // The duck hold is still counted, so focus stays; the duck release below is what abandons
        // it.
        assertNull(audio.getLastAbandonedAudioFocusRequest());
        page.call("duck", "{}");
        assertSame(requested(), audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void speechOptionsPickVoiceLanguageVolumeAndRate() throws Exception {
        Voice voice = new Voice("en-us-x-car", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet());
        ShadowTextToSpeech.addVoice(voice);
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPAN);
        initTts(TextToSpeech.SUCCESS);
        // Volume 1.5 reaches the engine clamped to 1; setSpeechRate keeps the rate as a whole
        // percentage in the engine's private params, so 1.25 reads back as 125.
        page.call("speak", "{\"text\":\"a\",\"voice\":\"en-us-x-car\",\"lang\":\"ja-JP\",\"volume\":1.5,\"rate\":1.25}");
        assertEquals(voice, shadowOf(tts).getCurrentVoice());
        assertEquals(1f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
        Bundle engineParams = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(125, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        // A negative volume is raised to 0, and with no voice named the ja-JP language made
        // available above is set.
        page.call("speak", "{\"text\":\"b\",\"lang\":\"ja-JP\",\"volume\":-0.2}");
        assertEquals(Locale.JAPAN, shadowOf(tts).getCurrentLanguage());
        assertEquals(0f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
        // fr-FR was never made available to the shadow, so the language falls back to
        // Locale.TAIWAN.
        page.call("speak", "{\"text\":\"c\",\"lang\":\"fr-FR\"}");
        assertEquals(Locale.TAIWAN, shadowOf(tts).getCurrentLanguage());
    }

    @Test
    public void getVoicesWaitsForInitAndOffersOfflineVoicesOfTheSpeechLanguages() throws Exception {
        Locale taiwan = Locale.TAIWAN;
        // Three voices are offered: an offline zh-TW one, a network en-US one and an offline fr-FR
        // one; only the first is expected back.
        ShadowTextToSpeech.addVoice(new Voice("zh-tw-local", taiwan, 400, 200, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("en-us-network", Locale.US, 400, 200, true, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-local", Locale.FRANCE, 400, 200, false, Collections.emptySet()));
        String id = page.send("getVoices", "{}");
        assertTrue(page.answers(id).isEmpty());
        initTts(TextToSpeech.SUCCESS);
        // The request is answered only once init succeeds, with the voice list under data.
        JSONArray voices = page.answers(id).get(0).getJSONObject("data").getJSONArray("voices");
        assertEquals(1, voices.length());
        JSONObject voice = voices.getJSONObject(0);
        assertEquals("zh-tw-local", voice.getString("id"));
        assertEquals("zh-TW", voice.getString("lang"));
        // The name joins the locale's display name in its own language and the voice id with a
        // middle dot.
        assertEquals(taiwan.getDisplayName(taiwan) + " · zh-tw-local", voice.getString("name"));
    }

    @Test
    public void destroyingTheActivityShutsTheEngineDown() {
        // Running the activity through pause, stop and destroy must reach the plugin, which shuts
        // its engine down.
        page.controller.pause().stop().destroy();
        assertTrue(shadowOf(tts).isShutdown());
    }
}
