package stubs;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the phone's text-to-speech engine (a Robolectric shadow, named in
 * robolectric.properties): it initialises as an engine does, calling onInit with SUCCESS once the
 * constructor has returned, with the device locale available, and notes each text spoken with the
 * time and the music and ring volume at that moment.
 */
@Implements(TextToSpeech.class)
public class TtsEngine extends ShadowTextToSpeech {

    public record Spoken(long at, String text, int music, int ring) {}

    public static final List<Spoken> spoken = new ArrayList<>();

    @Implementation
    @Override
    protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                                   String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        addLanguageAvailability(Locale.getDefault());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isShutdown()) listener.onInit(TextToSpeech.SUCCESS);
        });
    }

    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        if (!isShutdown()) {
            AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            spoken.add(new Spoken(SystemClock.uptimeMillis(), text.toString(),
                    audio.getStreamVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_RING)));
        }
        return super.speak(text, queueMode, params, utteranceId);
    }
}
