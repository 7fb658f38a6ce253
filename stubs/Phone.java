/*
 * Stand-in for the phone: runs MainActivity under Robolectric and reads commands from standard
 * input (tap TEXT, type HINT = TEXT, back, job, shade, open, shot FILE.png, quit). After each one it
 * runs the main looper until no request is in flight and prints the shown views, then `---`.
 * Start it with stubs/phone.
 */
package com.selsazo.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.selsazo.stubs.AndroidKeyStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class Phone {
    private static final String[] SOUNDS = {"tap", "success", "warning", "error"};
    private final List<String> loaded = new ArrayList<>();
    private final StringBuilder out = new StringBuilder();
    ActivityController<MainActivity> controller;
    AppState state;

    public static void main(String[] args) {
        for (Failure failure : new JUnitCore().run(Phone.class).getFailures()) System.err.println(failure.getTrace());
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.print(start());
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) System.out.print(send(line));
    }

    /** Starts the app as the launcher does and returns the first screen. */
    String start() throws Exception {
        AndroidKeyStore.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        state = (AppState) controller.get().getApplication();
        // A phone's media volume starts above zero; Robolectric's starts at zero.
        AudioManager audio = state.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        return send("");
    }

    /** Runs one command, waits for the app to settle and returns what the phone prints. */
    String send(String line) throws Exception {
        out.setLength(0);
        try { if (!line.isBlank()) command(line.trim()); } catch (Exception e) { out.append("error: ").append(e).append('\n'); }
        settle();
        print();
        return out.toString();
    }

    private void command(String line) throws Exception {
        String word = line.split(" ", 2)[0], rest = line.substring(word.length()).trim();
        View root = controller.get().getWindow().getDecorView();
        switch (word) {
            case "tap":
                for (View view : shown(root, new ArrayList<>()))
                    if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().equals(rest)) {
                        view.performClick();
                        return;
                    }
                say("no view shows: " + rest);
                return;
            case "type":
                String[] parts = rest.split(" = ?", 2);
                for (View view : shown(root, new ArrayList<>()))
                    if (view instanceof EditText && String.valueOf(((EditText) view).getHint()).equals(parts[0])) {
                        ((EditText) view).setText(parts.length > 1 ? parts[1] : "");
                        return;
                    }
                say("no input hinted: " + parts[0]);
                return;
            case "back": controller.get().onBackPressed(); return;
            case "job": job(); return;
            case "shade":
                for (Notification notification : shadowOf(manager()).getAllNotifications())
                    say("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                return;
            case "open":
                StatusBarNotification[] posted = manager().getActiveNotifications();
                if (posted.length == 0) { say("no notification"); return; }
                StatusBarNotification newest = posted[0];
                for (StatusBarNotification item : posted) if (item.getPostTime() >= newest.getPostTime()) newest = item;
                if ((newest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) manager().cancel(newest.getTag(), newest.getId());
                // The saved intent goes straight to the running activity's onNewIntent, not
                // through the PendingIntent as the system would send it, so the intent's launch
                // flags play no part here.
                controller.newIntent(shadowOf(newest.getNotification().contentIntent).getSavedIntent());
                return;
            case "shot":
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream output = new FileOutputStream(rest)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
                say("saved " + new File(rest).getAbsolutePath());
                return;
            default: say("unknown command: " + word);
        }
    }

    /** Runs the scheduled job once, as JobScheduler would, and waits until it calls jobFinished. */
    private void job() throws Exception {
        List<JobInfo> jobs = state.getSystemService(JobScheduler.class).getAllPendingJobs();
        if (jobs.isEmpty()) { say("no job scheduled"); return; }
        // Only the first pending job is run, and its constraints are never checked, whereas
        // JobScheduler runs each scheduled job once its constraints are met.
        JobInfo info = jobs.get(0);
        JobService service = (JobService) Robolectric.buildService(Class.forName(info.getService().getClassName())
            .asSubclass(android.app.Service.class)).create().get();
        // Apart from the job id and its extras, every parameter is null or false, where
        // JobScheduler would fill them in from the job and its constraints.
        JobParameters parameters = new JobParameters(null, null, info.getId(), info.getExtras(), info.getTransientExtras(),
            null, 0, false, false, false, null, null, null);
        if (service.onStartJob(parameters))
            for (int tries = 0; tries < 1500 && !shadowOf(service).getIsJobFinished(); tries++) Thread.sleep(20);
        say("job finished" + (shadowOf(service).getIsRescheduleNeeded() ? ", retry later" : ""));
    }

    private void say(CharSequence line) { out.append(line).append('\n'); }

    private NotificationManager manager() { return state.getSystemService(NotificationManager.class); }

    /** Runs the main looper until no request is in flight, reporting each generated sound as loaded. */
    private void settle() throws Exception {
        int tries = 0;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            for (String key : SOUNDS) {
                String path = sound(key);
                if (!loaded.contains(path) && ReflectionHelpers.<java.util.Map<String, Integer>>getField(controller.get().sounds, "sounds").containsKey(key)) {
                    shadowOf(pool()).notifyPathLoaded(path, true);
                    loaded.add(path);
                }
            }
        } while ((state.busy || loaded.size() < SOUNDS.length) && ++tries < 3000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** UiSounds keeps its SoundPool private; the phone reads it to report loads and plays. */
    private SoundPool pool() { return ReflectionHelpers.getField(controller.get().sounds, "pool"); }

    private String sound(String key) {
        return new File(controller.get().getCacheDir(), "native-sfx-v1/" + key + ".wav").getAbsolutePath();
    }

    private void print() {
        for (View view : shown(controller.get().getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof EditText) say("<" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + ">");
            else if (view instanceof CompoundButton) say((((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((CompoundButton) view).getText());
            else if (view instanceof Button) say("[" + ((Button) view).getText() + "]");
            else if (view instanceof TextView && ((TextView) view).getText().length() > 0) say(((TextView) view).getText());
        }
        for (String key : SOUNDS) if (shadowOf(pool()).wasPathPlayed(sound(key))) say("sound: " + key);
        shadowOf(pool()).clearPlayed();
        say("---");
    }

    private static List<View> shown(View view, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) return views;
        views.add(view);
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) shown(((ViewGroup) view).getChildAt(index), views);
        return views;
    }
}
