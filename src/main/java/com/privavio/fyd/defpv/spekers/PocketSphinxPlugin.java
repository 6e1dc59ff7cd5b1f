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
 * copied to the files dir for the decoder. Each utterance gives one result to MainActivity.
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

    /** Reads the microphone until interrupted; the end of each utterance gives its hypothesis. */
    private void recognize() {
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, SAMPLE_RATE);
        short[] buffer = new short[1024];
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
            if (decoder.getInSpeech() != inSpeech) {
                inSpeech = !inSpeech;
                if (!inSpeech) {
                    decoder.endUtt();
                    Hypothesis hyp = decoder.hyp();
                    if (hyp != null) mCon.OnSphinxResult(hyp.getHypstr());
                    decoder.startUtt();
                }
            }
        }
        decoder.endUtt();
        recorder.stop();
        recorder.release();
    }
}
