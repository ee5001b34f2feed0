package com.fennovio.util;

import com.fennovio.log.Debugger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays the new-order alarm, a two-tone beep made in code, on a daemon thread through
 * javax.sound.sampled. Only one alarm plays at a time.
 */
public final class SoundPlayer {

    private static final float SAMPLE_RATE = 44100f;
    /**
     * 44.1 kHz, 16-bit signed, mono, little-endian: two bytes per frame.
     */
    private static final AudioFormat FORMAT = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
    /** One beep of the alarm: a high and a low tone of 150 ms each. */
    private static final byte[] TONE = makeTone(new int[] {1320, 880}, 0.15);
    /** Bytes written at a time, about 50 ms, so a stop is noticed quickly. */
    private static final int CHUNK = 4410;
    private static final long PAUSE_MS = 400;

    private static volatile Runnable onStart;
    private static volatile Runnable onStop;
    /** The thread of the alarm playing; it plays on while it is this thread. */
    private static volatile Thread player;

    private SoundPlayer() {
    }

    /**
     * onStart runs when an alarm begins, onStop when it ends or is stopped; both on the alarm's
     * own thread.
     */
    public static void setCallbacks(Runnable onStart, Runnable onStop) {
        SoundPlayer.onStart = onStart;
        SoundPlayer.onStop = onStop;
    }

    /**
     * Plays the alarm the given number of times, or until stopAlarm() when times is -1. An alarm
     * still playing is stopped first.
     */
    public static synchronized void playAlarm(int times) {
        stopAlarm();
        player = new Thread(() -> play(times), "alarm");
        // A daemon thread, so a playing alarm does not keep the JVM alive at exit.
        player.setDaemon(true);
        player.start();
    }

    /**
     * Stops the alarm that is playing and waits until it has run onStop.
     */
    public static synchronized void stopAlarm() {
        Thread playing = player;
        // Clearing player first is what ends the loops in play(), which keep running only while
        // player is their own thread.
        player = null;
        if (playing != null) {
            // The interrupt cuts the pause short; the audio line may swallow it while writing.
            playing.interrupt();
            try {
                // The wait is at most 2 s. If play() is blocked longer, this returns and onStop
                // runs later on the alarm thread.
                playing.join(2000);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag that join cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void play(int times) {
        Thread self = Thread.currentThread();
        try (SourceDataLine line = AudioSystem.getSourceDataLine(FORMAT)) {
            line.open(FORMAT);
            line.start();
            run(onStart);
            // times −1 (any negative) repeats until stopped. times 0 plays nothing, but onStart
            // and onStop still run.
            for (int i = 0; (times < 0 || i < times) && player == self; i++) {
                for (int off = 0; off < TONE.length && player == self; off += CHUNK) {
                    line.write(TONE, off, Math.min(CHUNK, TONE.length - off));
                }
                // drain lets the last chunk finish before the pause starts; it is skipped when the
                // alarm was stopped.
                if (player == self) {
                    line.drain();
                    Thread.sleep(PAUSE_MS);
                }
            }
        } catch (InterruptedException e) {
            // Stopped during the pause between beeps.
        } catch (LineUnavailableException | IllegalArgumentException e) {
            Debugger.error("SoundPlayer.playAlarm", Translator.get("No audio line for the alarm: {0}", e.getMessage()));
        } finally {
            // onStop runs on every exit, including when no line could be opened and onStart never
            // ran.
            run(onStop);
        }
    }

    private static void run(Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }

    /** 16-bit little-endian mono samples of the given tones, one after the other. */
    private static byte[] makeTone(int[] frequencies, double seconds) {
        int perTone = (int) (SAMPLE_RATE * seconds);
        byte[] data = new byte[frequencies.length * perTone * 2];
        int pos = 0;
        for (int frequency : frequencies) {
            for (int i = 0; i < perTone; i++) {
                // Fades in and out over 400 samples (about 9 ms) at each end of a tone, to avoid
                // clicks at the edges.
                double envelope = Math.min(1.0, Math.min(i, perTone - i) / 400.0);
                // The peak amplitude is 12000 of the 32767 a 16-bit sample allows.
                short sample = (short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 12000 * envelope);
                // Low byte first, to match the little-endian FORMAT.
                data[pos++] = (byte) sample;
                data[pos++] = (byte) (sample >> 8);
            }
        }
        return data;
    }
}
