/*
 * Announces incoming callers aloud in place of the system ringtone. When the phone rings,
 * onCallStateChanged silences the ring stream and builds a sentence naming the caller through
 * accessContact's contact lookup. It then plays ringtone.mp3 from the app assets and, once that
 * finishes, speaks the sentence with TextToSpeech, after which waitForTts prepares the player
 * again so the cycle can repeat. The player, the speech engine and the AudioManager are fields
 * shared across callbacks, so a ringing state must come first for the later idle or off-hook state
 * to unmute streams and release both. Silent and vibrate modes skip the tone and the announcement.
 */
package company.comvoicecall;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

class MyCallListener extends PhoneStateListener {
    /**
     * Player for the bundled tone; the ringing, idle and off-hook branches release it and replace
     * it with a new instance, so the next call starts from a fresh player.
     */
    private MediaPlayer ringtone;
    private Context context;
    /**
     * Created anew on each ringing state and shut down on idle or off-hook; the completion
     * listener and waitForTts read it while the tone and announcement cycle runs.
     */
    private TextToSpeech tts ;
    private Uri oldUri;
    /**
     * Set only in the ringing branch; idle and off-hook unmute only when it is set and the ringer
     * mode is normal.
     */
    private AudioManager audioManager;

    MyCallListener(Context context) {
        this.context =context;
        // Created up front so the first ringing state has an existing player to reset.
        ringtone = new MediaPlayer();
        ringtone.setLooping(false);
    }

    /**
     * Builds the sentence to speak for a number: an empty or null number gives the unknown-number
     * text, otherwise PhoneLookup finds the contact and a nickname is preferred over the display
     * name. For example, a number stored under display name X with nickname Y yields "Y is
     * calling", and without a nickname it yields X followed by "is calling". No match gives the
     * unknown-number text, and any exception thrown by the queries gives "Unknown incoming call".
     */
    public String accessContact(String incomingNumber) {
        // Query the filter URI
        String speakText;

        Log.d("incomingNumber", incomingNumber);

        if (TextUtils.isEmpty(incomingNumber) ) {
            Log.d("return", "unknown");
            speakText = "Unknown phone number is calling";
        }else {
            // Uri.encode keeps characters such as + or # in the number from altering the lookup
            // path.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber));

            try {
                Cursor cur = context.getContentResolver().query(uri, new String[]{
                                ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID},
                        null, null, null);
                Log.d("inside", "1");
                logAnswer("accessContact", "1");
                int nameIndex = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME );
                Log.d("inside", "2");
                logAnswer("accessContact", "1");

                Log.d("inside", "try");
                logAnswer("accessContact", "try");
                Log.d("incomingnumber", incomingNumber);
                logAnswer("accessContact", "incomingNumber");

                int idIndex = cur.getColumnIndex(ContactsContract.PhoneLookup._ID);
                Log.d("inside", "3");
                logAnswer("accessContact", "3");

                String name = "";
                String id;
                String nickname = "";
                String where;
                String[] params;

                // Only the first matching row is used; the name and contact id come from it, and
                // the cursor is closed at once since nothing else is read from it.
                if (cur.moveToFirst()) {
                    Log.d("inside", "4");
                    logAnswer("accessContact", "4");
                    name = cur.getString(nameIndex);
                    id = cur.getString(idIndex);
                    cur.close();

                    Log.d("name", name);
                    logAnswer("accessContact", "name");

                    Log.d("inside", "6");
                    logAnswer("accessContact", "5");

                    // Fetches the contact again by its id; each row found runs the nickname query,
                    // so with a unique id the loop runs once.
                    Cursor cursor = context.getContentResolver().
                            query(ContactsContract.Contacts.CONTENT_URI,
                                    null,
                                    ContactsContract.Contacts._ID + " = ?",
                                    new String[]{String.valueOf(id)},
                                    null);
                    while (cursor.moveToNext()) {

                        Log.d("inside", "7");
                        logAnswer("accessContact", "7");

                        where = ContactsContract.CommonDataKinds.Nickname.CONTACT_ID +
                                " = ? AND " +
                                ContactsContract.Data.MIMETYPE +
                                " = ?";
                        // The contact id and the nickname MIME type together restrict Data rows to
                        // this contact's nickname entries.
                        params = new String[]{String.valueOf(id),
                                ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE};

                        Cursor nicknames = context.getContentResolver().query(
                                ContactsContract.Data.CONTENT_URI,
                                null,
                                where,
                                params,
                                null);

                        // If the contact has several nickname rows, the last one read wins,
                        // because nickname is overwritten on each pass.
                        while (nicknames.moveToNext()) {
                            Log.d("inside", "8");
                            logAnswer("accessContact", "8");
                            nickname = nicknames.getString(nicknames.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Nickname.DATA1));
                        }
                        nicknames.close();
                    }
                    cursor.close();
                    // An empty nickname, whether none was found or the stored value is empty,
                    // falls back to the display name.
                    if (!TextUtils.isEmpty(nickname)) {
                        Log.d("inside", "9");
                        logAnswer("accessContact", "9");
                        speakText = nickname + " is calling";
                    } else {
                        Log.d("inside", "10");
                        logAnswer("accessContact", "11");
                        speakText = name + "  is calling";
                    }
                } else {
                    // No contact matches the number.
                    cur.close();
                    Log.d("inside", "5");
                    logAnswer("accessContact", "5");
                    speakText = "Unknown phone number is calling";
                }
            } catch (Exception e) {
                // Any failure in the lookups yields the generic text instead of propagating into
                // the telephony callback.
                e.printStackTrace();
                Log.d("inside", "15");
                logAnswer("accessContact", "15");
                speakText = "Unknown incoming call";
            }
        }
        return speakText;
    }

    private void logAnswer(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        // Each branch manages the shared player, speech engine and stream mutes; the super call at
        // the end runs for every state except the silent or vibrate early return, which makes its
        // own super call.
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.e("state", "CALL_STATE_IDLE");
                Log.d("idle", "idle");
                logAnswer("IDLE", "1");
                // ams is fetched fresh, but the unmute happens only if an earlier ringing state
                // set audioManager and the ringer is in normal mode.
                AudioManager ams = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        // setStreamMute is deprecated from API 23, so newer devices unmute through
                        // adjustStreamVolume.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            unmuteAudioL(ams);
                        } else {
                            unmuteAudio(ams);
                        }
                    }
                }
                logAnswer("IDLE", "2");
                // Stopping only a playing player, then releasing and recreating it, leaves a new
                // unconfigured player for the next call.
                try {
                    if (ringtone != null && ringtone.isPlaying()) {
                        ringtone.stop();
                    }
                    ringtone.release();
                    ringtone = new MediaPlayer();
                } catch (Exception e) {
                    e.printStackTrace();
                    logAnswer("IDLE", "5");
                    System.out.println("I can't believe you get here !");
                }
                // Shutting down frees the engine; the next ringing state builds a new one.
                if (tts != null) {
                    tts.stop();
                    tts.shutdown();
                    logAnswer("IDLE", "6");
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.e("state", "CALL_STATE_RINGING");
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Stored so the idle and off-hook branches can tell that a ring happened.
                audioManager = am;
                // Clears any mute left from an earlier call before deciding whether to mute again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    unmuteAudioL(audioManager);
                } else {
                    unmuteAudio(audioManager);
                }
                // The engine initialises asynchronously; the language is set in onInit only when
                // initialisation did not report ERROR.
                tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status != TextToSpeech.ERROR) {
                            tts.setLanguage(Locale.getDefault());
                        }
                    }
                });
                // In silent or vibrate mode nothing is muted, played or spoken, and the method
                // returns after calling super itself.
                if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT || am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    super.onCallStateChanged(state, incomingNumber);
                    return;
                }
                Log.d("ringing", "ringing");
                // Mutes the system ring stream; MediaPlayer and TextToSpeech play on the music
                // stream by default, which is left unmuted, so the bundled tone and the speech
                // stay audible.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    muteAudioL(am);
                } else {
                    muteAudio(am);
                }
                oldUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
                // Resolved before playback so the completion listener can capture it as a final
                // local.
                final String speakText = accessContact(incomingNumber);
                Log.d("speakText", speakText );
                logAnswer("CALL_STATE", "1");
                // The old player is reset and released, and a new one is created so this call's
                // data source is set on a fresh instance.
                ringtone.reset();
                logAnswer("CALL_STATE", "2");
                try {
                    ringtone.release();
                    ringtone = new MediaPlayer();
                    // openFd works only for assets stored uncompressed; the start offset and
                    // length select the file's bytes inside the package.
                    final AssetFileDescriptor descriptor = context.getAssets().openFd("ringtone.mp3");
                    ringtone.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    descriptor.close();
                    ringtone.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mediaPlayer.start();
                        }
                    });
                    // prepare blocks until the file is ready; playback is started by the prepared
                    // listener set just before it.
                    ringtone.prepare();
                    ringtone.setLooping(false);
                    logAnswer("CALL_STATE", "7");
                } catch (IOException e) {
                    // An I/O failure leaves the new player without a source, so the call gets
                    // neither the tone nor the announcement.
                    e.printStackTrace();
                }
                Log.d("reboot call", "1");
                // Once the ringtone has played, announce the caller
                ringtone.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The speak overload taking an utterance id exists from API 21; older
                        // devices use the three-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            tts.speak(speakText, TextToSpeech.QUEUE_FLUSH, null,null);
                            Log.d("reboot call", "2");
                        } else {
                            tts.speak(speakText, TextToSpeech.QUEUE_FLUSH, null);
                            Log.d("reboot call", "2");
                        }
                        Log.d("reboot call", "3");
                        // Stopping after completion puts the player into the stopped state, which
                        // is why waitForTts must call prepare before it can play again.
                        ringtone.stop();
                        Log.d("reboot call", "4");
                        waitForTts(tts);
                    }
                });
                Log.d("reboot call", "7");
                Log.d("reboot call", "8");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.e("state", "CALL_STATE_OFFHOOK");
                Log.d("idle", "idle");
                logAnswer("IDLE", "1");
                AudioManager amsOff = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            unmuteAudioL(amsOff);
                        } else {
                            unmuteAudio(amsOff);
                        }
                    }
                }
                logAnswer("IDLE", "2");
                try {
                    if (ringtone != null && ringtone.isPlaying()) {
                        ringtone.stop();
                    }
                    ringtone.release();
                    ringtone = new MediaPlayer();
                } catch (Exception e) {
                    e.printStackTrace();
                    logAnswer("IDLE", "5");
                    System.out.println("I can't believe you get here !");
                }
                if (tts != null) {
                    tts.stop();
                    tts.shutdown();
                    logAnswer("IDLE", "6");
                }
            // Reached for any other state value; stop may throw IllegalStateException on a player
            // whose state does not allow it, and that is caught here.
            default:
                try {
                    ringtone.stop();
                    logAnswer("IDLE", "8");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                if (tts != null) {
                    tts.stop();
                    logAnswer("IDLE", "9");
                    tts.shutdown();
                }
                break;
        }

        super.onCallStateChanged(state, incomingNumber);
    }

    // Polls until speech has finished, then prepares the ringtone again
    private void waitForTts(final TextToSpeech tts) {
        // new Handler() binds to the calling thread's looper; the check repeats every 2700 ms
        // until isSpeaking is false, so speech lasting 5 s is seen as still speaking at 2.7 s and
        // as finished at 5.4 s.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("reboot call", "5");
                if (!tts.isSpeaking()) {
                    try {
                        // Preparing the stopped player fires its prepared listener, which starts
                        // the tone again, and its completion triggers another announcement, so
                        // tone and name alternate until an idle or off-hook state stops them.
                        ringtone.prepare();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    waitForTts(tts);
                }
                Log.d("reboot call", "6");
            }
        }, 2700);
    }

    /**
     * Pre-M path: mutes the notification, alarm and ring streams and sets music and system to
     * unmuted, so the app's own tone and speech remain audible.
     */
    private void muteAudio(AudioManager audio) {
        audio.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
        audio.setStreamMute(AudioManager.STREAM_ALARM, true);
        audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
        audio.setStreamMute(AudioManager.STREAM_RING, true);
        audio.setStreamMute(AudioManager.STREAM_SYSTEM, false);
        logAnswer("MUTE", "1");
        Log.d("mute", "1");
    }

    /**
     * API 23 and later: mutes only the ring stream, and FLAG_REMOVE_SOUND_AND_VIBRATE also drops
     * any queued sound or vibration.
     */
    private void muteAudioL(AudioManager audioManager) {
        audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        logAnswer("MUTE L", "1");
        Log.d("mute L", "1");
    }

    /**
     * Unmutes the ring stream that muteAudioL mutes, and music as well; an exception from the
     * audio service is printed and swallowed so the state change continues.
     */
    private void unmuteAudioL(AudioManager audioManager) {
        try {
            // Flags of 0 unmute without showing the system volume UI; each stream keeps the
            // level the user set.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pre-M counterpart that clears the mute on all five streams muteAudio sets.
     */
    private void unmuteAudio(AudioManager audio) {
        audio.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
        audio.setStreamMute(AudioManager.STREAM_ALARM, false);
        audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
        audio.setStreamMute(AudioManager.STREAM_RING, false);
        audio.setStreamMute(AudioManager.STREAM_SYSTEM, false);
    }
}
