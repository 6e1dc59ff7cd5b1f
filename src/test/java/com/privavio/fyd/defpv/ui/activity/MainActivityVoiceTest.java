/*
 * Feeds recorded 16 kHz speech into MainActivity's microphone through Robolectric's AudioRecord
 * source and checks the voice commands. A recognised take-off phrase sets b0 for a while and shows
 * the phrase in the title. A phrase that is not a command changes nothing. Under the zh qualifier,
 * setup fails and no audio is read. samplesRead counts every sample the activity requests, which
 * tells the tests how much audio has been consumed.
 */
package com.privavio.fyd.defpv.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.privavio.fyd.defpv.R;
import com.privavio.fyd.defpv.ui.view.RockerButton;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityVoiceTest {
    private final AtomicInteger samplesRead = new AtomicInteger();
    private ActivityController<MainActivity> c;

    /** Opens the flight screen with the microphone playing the resource (16 kHz mono PCM) then silence. */
    private MainActivity openWithSpeech(String resource) throws Exception {
        ShortBuffer speech = ByteBuffer.wrap(getClass().getResourceAsStream(resource).readAllBytes())
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                // Counts the samples requested and fills the range with silence, then overwrites
                // its start with whatever speech remains. It always reports n samples read, so the
                // microphone keeps delivering silence once the file is used up.
                samplesRead.addAndGet(n);
                Arrays.fill(a, off, off + n, (short) 0);
                // The buffer's position is state shared between calls, so reads are serialised on
                // the buffer.
                synchronized (speech) {
                    speech.get(a, off, Math.min(n, speech.remaining()));
                }
                return n;
            }
        });
        c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        MainActivity a = c.get();
        // The controls are switched on first, then voicebtn starts listening.
        a.findViewById(R.id.onoroff_btn).performClick();
        a.findViewById(R.id.voicebtn).performClick();
        return a;
    }

    @After
    public void close() {
        if (c != null) c.pause().stop().destroy();
    }

    @Test
    public void spokenTakeOffSetsTheTakeoffPulseAndShowsInTheTitle() throws Exception {
        MainActivity a = openWithSpeech("/take_off_16k.raw");
        TextView title = a.findViewById(R.id.title);
        // Up to 500 polls of 20 ms, about 10 s of real time, while the recogniser works through
        // the audio.
        for (int i = 0; i < 500 && !title.getText().toString().equals("take off"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("take off", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(1, a.mCarprotocol.b0);
        // b0 stays 1 only for a while. After 3 s of virtual time it is back to 0 and the title is
        // hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, a.mCarprotocol.b0);
        assertEquals(View.GONE, title.getVisibility());
    }

    @Test
    public void spokenPhraseThatIsNotACommandMovesNothing() throws Exception {
        MainActivity a = openWithSpeech("/not_a_command_16k.raw");
        // 4 s of audio hold the phrase (1.6 s) and the half second of silence that ends it.
        for (int i = 0; i < 500 && samplesRead.get() < 4 * 16000; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(samplesRead.get() >= 4 * 16000);
        // One more drain so that any result posted after the last read has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) a.findViewById(R.id.title)).getText().toString());
        assertEquals(0, a.mCarprotocol.b0);
        assertEquals(0, a.mCarprotocol.b1);
        RockerButton stick = a.findViewById(R.id.m_rightrockerbutton);
        // Both right-stick axes are still at their centre, 128.
        assertEquals(128, stick.getmOffsetx());
        assertEquals(128, stick.getmOffsety());
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseModelIsMissingSoSetupFailsAndListeningDoesNothing() throws Exception {
        // The zh qualifier makes the activity look for the Chinese model.
        MainActivity a = openWithSpeech("/take_off_16k.raw");
        // The first PocketSphinxPlugin log entry names the zh-ptm model that setup could not find.
        assertTrue(ShadowLog.getLogsForTag("PocketSphinxPlugin").get(0).msg.contains("zh-ptm"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // No samples have been requested after half a second, so listening never started.
        assertEquals(0, samplesRead.get());
        assertEquals("", ((TextView) a.findViewById(R.id.title)).getText().toString());
        assertEquals(0, a.mCarprotocol.b0);
    }
}
