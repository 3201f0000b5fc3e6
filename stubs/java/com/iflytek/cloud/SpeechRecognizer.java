/*
 * Stand-in for the iFlytek SpeechRecognizer (a cloud service that cannot be had here). No
 * microphone is here either: a run hands it what is spoken with speak(words). While listening, each
 * spoken word raises the volume callback with its audio; stopListening ends the speech, writes the
 * recording as a WAV file at the ASR_AUDIO_PATH parameter and answers one last result in iFlytek's
 * JSON shape {"ws":[{"cw":[{"w":"word"}]}, ...]}, or the error 10118 when nothing was said.
 */
package com.iflytek.cloud;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechRecognizer {
    private static final int SAMPLE_RATE = 16000;
    private static SpeechRecognizer sRecognizer;

    private final Map<String, String> mParameters = new HashMap<>();
    private final List<String> mWords = new ArrayList<>();
    private final ByteArrayOutputStream mAudio = new ByteArrayOutputStream();
    private RecognizerListener mListener;

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        sRecognizer = new SpeechRecognizer();
        if (listener != null) {
            listener.onInit(ErrorCode.SUCCESS);
        }
        return sRecognizer;
    }

    /** What the user says while the recognizer listens; ignored when it does not listen. */
    public static void speak(String... words) {
        // No such member exists in the SDK. Each word adds 3200 bytes, a tenth of a second of 16
        // kHz 16-bit mono audio, and reports a volume of five per character, capped at 30.
        SpeechRecognizer recognizer = sRecognizer;
        if (recognizer == null || recognizer.mListener == null) {
            return;
        }
        for (String word : words) {
            byte[] samples = new byte[SAMPLE_RATE / 10 * 2];
            for (int i = 0; i < samples.length; i += 2) {
                samples[i + 1] = (byte) (i % 64 - 32);
            }
            recognizer.mWords.add(word);
            recognizer.mAudio.write(samples, 0, samples.length);
            recognizer.mListener.onVolumeChanged(Math.min(30, word.length() * 5), samples);
        }
    }

    public boolean setParameter(String key, String value) {
        mParameters.put(key, value);
        return true;
    }

    public int startListening(RecognizerListener listener) {
        mListener = listener;
        mWords.clear();
        mAudio.reset();
        listener.onBeginOfSpeech();
        return ErrorCode.SUCCESS;
    }

    public boolean isListening() {
        return mListener != null;
    }

    /**
     * All callbacks run synchronously inside this call, and one final result carries every word.
     * The SDK answers later on its own and may send partial results first.
     */
    public void stopListening() {
        RecognizerListener listener = mListener;
        if (listener == null) {
            return;
        }
        mListener = null;
        listener.onEndOfSpeech();
        if (mWords.isEmpty()) {
            listener.onError(new SpeechError(10118, "no speech"));
            return;
        }
        String audioPath = mParameters.get(SpeechConstant.ASR_AUDIO_PATH);
        if (audioPath != null) {
            try (FileOutputStream out = new FileOutputStream(audioPath)) {
                out.write(wavHeader(mAudio.size()));
                mAudio.writeTo(out);
            } catch (IOException e) {
                listener.onError(new SpeechError(10102, "audio file not written: " + e.getMessage()));
            }
        }
        try {
            JSONArray ws = new JSONArray();
            for (String word : mWords) {
                ws.put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", word))));
            }
            listener.onResult(new RecognizerResult(new JSONObject().put("ws", ws).toString()), true);
        } catch (Exception e) {
            listener.onError(new SpeechError(10109, e.getMessage()));
        }
    }

    private static byte[] wavHeader(int dataLength) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(dataLength);
        return header.array();
    }
}
