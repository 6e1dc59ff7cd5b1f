package com.privavio.fyd.defpv.spekers;

import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.privavio.fyd.defpv.ui.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import edu.cmu.pocketsphinx.Config;
import edu.cmu.pocketsphinx.Decoder;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

/**
 * Voice commands with PocketSphinx. The assets folder named by the language holds the acoustic
 * model, commands.gram (the JSGF grammar of the commands) and commands.dict (their words); it is
 * copied to the files dir for the decoder. The grammar also hears any other speech, as a string
 * of phones (words starting with _), and such an utterance gives no result. A command goes to
 * MainActivity as the grammar spells it, once per utterance.
 */
public class PocketSphinxPlugin {
    private static final String TAG = "PocketSphinxPlugin";
    private static final int SAMPLE_RATE = 16000;
    private static PocketSphinxPlugin instance;

    static {
        // Loading this class loads libpocketsphinx_jni for the edu.cmu.pocketsphinx classes.
        SpeechRecognizerSetup.defaultSetup();
    }

    private MainActivity mCon;
    private Decoder decoder;
    private Thread recognizerThread;

    public static PocketSphinxPlugin getInstance() {
        if (instance == null) instance = new PocketSphinxPlugin();
        return instance;
    }

    public void setmCon(MainActivity mCon) {
        this.mCon = mCon;
    }

    /** Sets up the decoder for the model of lang; on failure it logs and recognition stays off. */
    public void runRecognizerSetup(String lang) {
        stop();
        decoder = null;
        try {
            File dir = new File(mCon.getFilesDir(), lang);
            dir.mkdirs();
            AssetManager assets = mCon.getAssets();
            for (String name : assets.list(lang)) {
                InputStream in = assets.open(lang + "/" + name);
                OutputStream out = new FileOutputStream(new File(dir, name));
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                out.close();
                in.close();
            }
            Config config = Decoder.defaultConfig();
            config.setString("-hmm", dir.getPath());
            config.setString("-dict", new File(dir, "commands.dict").getPath());
            config.setString("-logfn", new File(dir, "pocketsphinx.log").getPath());
            Decoder d = new Decoder(config);
            d.setJsgfFile("commands", new File(dir, "commands.gram").getPath());
            d.setSearch("commands");
            decoder = d;
        } catch (Exception e) {
            Log.e(TAG, "runRecognizerSetup " + lang + " failed", e);
        }
    }

    public void startListening() {
        if (decoder == null || recognizerThread != null) return;
        recognizerThread = new Thread(this::recognize, TAG);
        recognizerThread.start();
    }

    public void stop() {
        if (recognizerThread == null) return;
        recognizerThread.interrupt();
        try {
            recognizerThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recognizerThread = null;
    }

    /**
     * Reads the microphone until interrupted. The decoder's voice activity detection finds each
     * utterance; its audio, with up to a second before the speech was detected, is then decoded
     * once more as a whole. Ending the utterance has brought the cepstral mean up to date with it,
     * which the first utterance after setup needs to be heard as well as later ones.
     */
    private void recognize() {
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, SAMPLE_RATE);
        short[] buffer = new short[1024];
        short[] utt = new short[SAMPLE_RATE * 10];
        int len = 0;
        boolean inSpeech = false;
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "microphone not available");
            recorder.release();
            return;
        }
        recorder.startRecording();
        decoder.startUtt();
        while (!Thread.currentThread().isInterrupted()) {
            int n = recorder.read(buffer, 0, buffer.length);
            if (n < 0) break;
            decoder.processRaw(buffer, n, false, false);
            // utt keeps the last second while there is no speech, then the utterance (up to 10 s).
            if (!inSpeech && len + n > SAMPLE_RATE) {
                System.arraycopy(utt, len + n - SAMPLE_RATE, utt, 0, SAMPLE_RATE - n);
                len = SAMPLE_RATE - n;
            }
            n = Math.min(n, utt.length - len);
            System.arraycopy(buffer, 0, utt, len, n);
            len += n;
            if (decoder.getInSpeech() != inSpeech) {
                inSpeech = !inSpeech;
                if (!inSpeech) {
                    decoder.endUtt();
                    decoder.startUtt();
                    decoder.processRaw(utt, len, false, true);
                    decoder.endUtt();
                    len = 0;
                    Hypothesis hyp = decoder.hyp();
                    if (hyp != null && !hyp.getHypstr().contains("_")) mCon.OnSphinxResult(hyp.getHypstr());
                    decoder.startUtt();
                }
            }
        }
        decoder.endUtt();
        recorder.stop();
        recorder.release();
    }
}
