/*
 * Plays short interface sounds through a SoundPool limited to three streams. The constructor
 * starts a background task that writes each tone as a WAV file in the cache directory when the
 * file is missing, then posts a load of that file back to the main thread. When a load completes,
 * its id is marked ready. play sounds a key only once it is both loaded and ready, and only when a
 * preference, the ringer mode and the media volume allow it.
 */
package com.selsazo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Generates interface tones once, then reuses a bounded SoundPool for immediate native feedback. */
final class UiSounds {
    private final SharedPreferences preferences;
    private final AudioManager audio;
    private final SoundPool pool;
    /**
     * Key to SoundPool id, filled on the main thread as each load is posted.
     */
    private final Map<String, Integer> sounds = new HashMap<>();
    /**
     * Ids whose load completed with status 0; an id in sounds is missing here while still loading
     * or after a failed load.
     */
    private final Set<Integer> ready = new HashSet<>();
    private final ExecutorService generator = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean paused;
    private boolean closed;
    private long lastTap;

    UiSounds(Context context, SharedPreferences preferences) {
        this.preferences = preferences;
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        pool = new SoundPool.Builder()
                .setMaxStreams(3)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        pool.setOnLoadCompleteListener((loaded, id, status) -> {
            if (!closed && status == 0) ready.add(id);
        });
        File directory = new File(context.getCacheDir(), "native-sfx-v1");
        generator.execute(() -> {
            try {
                // Existing files are reused, so tones are generated only on the first run or after
                // the cache is cleared; if the directory cannot be made, no sound is loaded.
                if (!directory.isDirectory() && !directory.mkdirs()) return;
                // A write failure leaves this loop, so keys after the failing one are not loaded.
                for (String key : new String[]{"tap", "success", "warning", "error"}) {
                    File file = new File(directory, key + ".wav");
                    if (!file.isFile()) writeTone(file, key);
                    main.post(() -> { if (!closed) sounds.put(key, pool.load(file.getAbsolutePath(), 1)); });
                }
            } catch (IOException ignored) {
                // Sounds are optional; write failures are ignored.
            }
        });
    }

    void play(String key) {
        // The sfx preference defaults to off, so nothing plays until it is set; silent or vibrate
        // ringer modes and a zero media volume also suppress sound.
        if (closed || paused || !preferences.getBoolean("sfx", false)
                || audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                || audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) return;
        long now = SystemClock.uptimeMillis();
        // Taps less than 45 ms apart are dropped; an accepted tap updates lastTap even when its
        // sound is not ready yet.
        if (key.equals("tap") && now - lastTap < 45) return;
        if (key.equals("tap")) lastTap = now;
        Integer id = sounds.get(key);
        if (id != null && ready.contains(id)) pool.play(id, .35f, .35f, 1, 0, 1f);
    }

    void pause() { paused = true; pool.autoPause(); }
    /**
     * Unlike pause, this stops current streams without blocking later plays; resume clears the
     * flag but does not restart stopped streams.
     */
    void silence() { pool.autoPause(); }
    void resume() { paused = false; }
    void close() {
        // Set before release so that queued loads and late completion callbacks see it and skip
        // the pool.
        closed = true;
        main.removeCallbacksAndMessages(null);
        generator.shutdownNow();
        pool.release();
    }

    private static void writeTone(File file, String key) throws IOException {
        double seconds = key.equals("tap") ? .09 : key.equals("error") ? .27 : .18;
        // At 22050 Hz a tap has (int)(22050 × .09) = 1984 samples, so 3968 data bytes.
        int rate = 22050, samples = (int) (rate * seconds);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // Writes a 44-byte header for mono 16-bit PCM: the RIFF size is 36 plus the data
            // bytes, the byte rate is rate × 2 and the block align is 2.
            out.writeBytes("RIFF"); le32(out, 36 + samples * 2); out.writeBytes("WAVEfmt ");
            le32(out, 16); le16(out, 1); le16(out, 1); le32(out, rate); le32(out, rate * 2);
            le16(out, 2); le16(out, 16); out.writeBytes("data"); le32(out, samples * 2);
            for (int i = 0; i < samples; i++) {
                double t = i / (double) rate, v;
                // Error is two sawtooth tones of .20 s, the second lower and starting at .07 s, so
                // it ends at .27 s, the file length.
                if (key.equals("error")) v = tone(t, 190, .20, 2, .16) + tone(t - .07, 130, .20, 2, .14);
                else {
                    double freq = key.equals("success") ? 980 : key.equals("warning") ? 420 : 660;
                    int shape = key.equals("success") ? 0 : 1;
                    v = tone(t, freq, seconds, shape, key.equals("tap") ? .14 : .20);
                }
                // Clamped to [-1, 1] before scaling, so the sum of the two error tones cannot wrap
                // the 16-bit sample.
                le16(out, (int) (Math.max(-1, Math.min(1, v)) * Short.MAX_VALUE));
            }
        }
    }

    private static double tone(double t, double freq, double seconds, int wave, double amplitude) {
        // Outside [0, seconds) the tone is silent, which lets a caller delay a tone by passing a
        // shifted t.
        if (t < 0 || t >= seconds) return 0;
        double p = 2 * Math.PI * freq * t, s;
        if (wave == 0) s = Math.sin(p);
        else if (wave == 1) s = (2 / Math.PI) * Math.asin(Math.sin(p));
        else { double x = freq * t; s = 2 * (x - Math.floor(x + .5)); }
        // The envelope rises exponentially from 1e-4 at t = 0 to 1 at 14 ms, then decays
        // exponentially back to 1e-4 at t = seconds.
        double attack = .014, env = t < attack
                ? Math.pow(1e-4, -t / attack) * 1e-4
                : Math.pow(1e-4, (t - attack) / (seconds - attack));
        return s * amplitude * env;
    }

    /**
     * Little-endian: writeByte keeps only the low 8 bits, so the low byte goes first, then bits 8
     * to 15.
     */
    private static void le16(DataOutputStream out, int value) throws IOException {
        out.writeByte(value); out.writeByte(value >> 8);
    }

    private static void le32(DataOutputStream out, int value) throws IOException {
        le16(out, value); le16(out, value >> 16);
    }
}
