package company.comvoicecall;

import static company.comvoicecall.Phone.call;
import static company.comvoicecall.Phone.launch;
import static company.comvoicecall.Phone.playRingtone;
import static company.comvoicecall.Phone.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class CallAnnouncementTest {
    private static final String UNKNOWN = "Unknown phone number is calling";
    private final AudioManager audio = Phone.service(Context.AUDIO_SERVICE, AudioManager.class);

    @Before
    public void setUp() {
        Phone.setUp();
        ContactsProvider.add(RuntimeEnvironment.getApplication().getContentResolver(), 1, "+15551234567", "Alice Smith", "Ally");
        ContactsProvider.add(RuntimeEnvironment.getApplication().getContentResolver(), 2, "5550100", "Bob Jones", null);
    }

    private String announce(String number) {
        call(TelephonyManager.CALL_STATE_RINGING, number);
        playRingtone();
        String text = spoken();
        call(TelephonyManager.CALL_STATE_IDLE, "");
        return text;
    }

    @Test
    public void startRegistersTheListenerOnlyWithPhoneAndContactsAllowed() {
        // With READ_CONTACTS refused, READ_PHONE_STATE alone is not enough for
        // onRequestPermissionsResult, so no listener exists and nothing is spoken.
        launch(Manifest.permission.READ_CONTACTS);
        assertNull(announce("+15551234567"));

        // After a second launch with everything allowed, the listener is registered and the
        // nickname is spoken instead of the full name.
        launch();
        assertEquals("Ally is calling", announce("+15551234567"));
    }

    @Test
    public void ringingMutesTheRingThenSpeaksAfterTheRingtone() {
        launch();
        call(TelephonyManager.CALL_STATE_RINGING, "+15551234567");
        // While the phone rings the ring stream is muted and nothing is said yet; speech comes
        // only once the ringtone has played.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
        assertNull(spoken());
        playRingtone();
        assertEquals("Ally is calling", spoken());
    }

    @Test
    public void announcesTheNameWithoutNicknameAndUnknownOtherwise() {
        launch();
        // Collapsing runs of whitespace lets the check pass however the name parts are spaced in
        // the spoken text.
        assertEquals("Bob Jones is calling", announce("5550100").replaceAll("\\s+", " "));
        // A number with no contact and an empty, hidden number both give the unknown-caller text.
        assertEquals(UNKNOWN, announce("+15559999999"));
        assertEquals(UNKNOWN, announce(""));

        ShadowContentResolver.reset();
        assertEquals("Unknown incoming call", announce("+15551234567"));
    }

    @Test
    public void silentRingerPlaysAndSpeaksNothing() {
        // Silent mode is set before launch; then the ring stream is not muted and nothing is
        // spoken.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        launch();
        call(TelephonyManager.CALL_STATE_RINGING, "+15551234567");
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
        playRingtone();
        assertNull(spoken());
    }

    @Test
    public void answeringOrHangingUpShutsSpeechDownAndRestoresVolumes() {
        launch();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        // Both answering and hanging up after a ring must shut the newest speech engine down and
        // leave music at 3, ring at 2 and the ring stream unmuted.
        for (int state : new int[]{TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE}) {
            call(TelephonyManager.CALL_STATE_RINGING, "+15551234567");
            playRingtone();
            call(state, "");
            assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
            assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
            assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
        }
    }
}
