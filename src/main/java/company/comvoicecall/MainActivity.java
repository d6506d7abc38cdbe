/*
 * Starts the call announcer: on Android 6.0 and later onCreate only asks for permissions and
 * registration waits for the answer in onRequestPermissionsResult, while older versions register
 * straight away, and in both cases listen attaches one MyCallListener to the telephony service.
 */
package company.comvoicecall;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Launcher activity. Asks for the phone, call-log and contacts permissions, then registers
 * MyCallListener for call-state changes. The call log only brings the number: without it the
 * listener gets an empty number and announces an unknown caller.
 */
public class MainActivity extends Activity {
    private static final int REQUEST_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below API 23 permissions come with the install, so there is no request to wait for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS}, REQUEST_PERMISSIONS);
        } else {
            listen();
        }
    }

    /**
     * Checks what is granted now rather than reading grantResults, so refusing only READ_CALL_LOG
     * still registers the listener.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // accessContact queries the contacts on every ring, so both are needed.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            listen();
        }
    }

    private void listen() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The listener gets the application context, not this activity, and LISTEN_CALL_STATE
        // limits it to call-state changes.
        telephonyManager.listen(new MyCallListener(getApplicationContext()), PhoneStateListener.LISTEN_CALL_STATE);
    }
}
