/*
 * Plays the phone and its user on Robolectric: setUp, launch, call, playRingtone and spoken are
 * the steps shared with the tests, and rings runs them over the contacts file and the numbers from
 * system properties.
 */
package company.comvoicecall;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Stand-in for the phone and its user, on Robolectric, run by the README's start command and
 * not by a plain mvn test:
 * mvn -q test -Dtest=Phone -Dcontacts=stubs/contacts.txt -Dcalls=+15551234567,5550100, [-Dringer=silent|vibrate]
 * It fills the contacts stand-in from the file (number,name[,nickname] a line), launches
 * MainActivity as the launcher does, taps Allow, then rings each number (an empty one is a hidden
 * number), answers and hangs up, printing what the app's classes did.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    /** How long the media player stand-in plays any source, ringtone.mp3 among them. */
    static final int RINGTONE_MILLIS = 1000;

    /** Registers the contacts stand-in, and plays every source for RINGTONE_MILLIS. */
    static void setUp() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Every source lasts RINGTONE_MILLIS here whatever the file holds, while a real player
        // plays the file's own length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(RINGTONE_MILLIS, 0));
    }

    /** Launches MainActivity and answers its permission dialog: Allow for all but the denied ones. */
    static void launch(String... denied) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        List<String> refused = Arrays.asList(denied);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (refused.contains(permission)) {
                results[i] = PackageManager.PERMISSION_DENIED;
            } else {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            }
        }
        // No dialog appears and the result reaches the activity at once; granted entries stay 0,
        // which is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Hands the call state to the listeners, as the network does. */
    static void call(int state, String number) {
        shadowOf(service(Context.TELEPHONY_SERVICE, TelephonyManager.class)).setCallState(state, number);
    }

    /** Runs the main looper until the ringtone has played. */
    static void playRingtone() {
        // Idling advances Robolectric's simulated clock, so no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RINGTONE_MILLIS + 100));
    }

    /** What the newest speech engine said last, or null when it said nothing. */
    static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? null : shadowOf(tts).getLastSpokenText();
    }

    static <T> T service(String name, Class<T> type) {
        return type.cast(RuntimeEnvironment.getApplication().getSystemService(name));
    }

    @Test
    public void rings() throws IOException {
        setUp();
        long id = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("contacts", "stubs/contacts.txt")))) {
            String[] fields = line.split(",");
            if (fields.length >= 2) {
                ContactsProvider.add(RuntimeEnvironment.getApplication().getContentResolver(), ++id,
                        fields[0], fields[1], fields.length > 2 ? fields[2] : null);
            }
        }
        AudioManager audio = service(Context.AUDIO_SERVICE, AudioManager.class);
        String ringer = System.getProperty("ringer", "normal");
        audio.setRingerMode(ringer.equals("silent") ? AudioManager.RINGER_MODE_SILENT
                : ringer.equals("vibrate") ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_NORMAL);
        // The user's own volume levels, which the app is to leave as they were.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        launch();
        for (String number : System.getProperty("calls", "").split(",", -1)) {
            call(TelephonyManager.CALL_STATE_RINGING, number);
            boolean muted = audio.isStreamMute(AudioManager.STREAM_RING);
            playRingtone();
            String spoken = spoken();
            System.out.println("ringing " + (number.isEmpty() ? "(hidden)" : number) + ": ring stream "
                    + (muted ? "muted" : "not muted") + "; spoken: " + (spoken == null ? "nothing" : spoken));
            call(TelephonyManager.CALL_STATE_OFFHOOK, number);
            System.out.println("  answered: speech engine "
                    + (shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown() ? "shut down" : "running")
                    + "; music volume " + audio.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    + ", ring volume " + audio.getStreamVolume(AudioManager.STREAM_RING) + "/" + audio.getStreamMaxVolume(AudioManager.STREAM_RING)
                    + (audio.isStreamMute(AudioManager.STREAM_RING) ? " muted" : ""));
            call(TelephonyManager.CALL_STATE_IDLE, "");
        }
    }
}
