/*
 * Robolectric tests of the connect-code screen, run against a local survey server that does not
 * yet know this device. A right code sets the connected flag and closes the screen. A wrong code
 * shows an error and clears the field, and an empty code sends nothing. One test also checks that
 * the landing screen fetches the survey once Verify returns.
 */
package com.pellelia.cfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.pellelia.cfs.activities.StartSurvey;
import com.pellelia.cfs.activities.Verify;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerifyTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private Verify verify;
    private EditText code;
    private Button button;

    @Before
    public void setUp() throws Exception {
        // false keeps the device unknown, so the connected flag can only come from entering the
        // code.
        AppHelper.startServer(false);
        // A shown window has focus; without it the window drops key events.
        verify = Robolectric.buildActivity(Verify.class).setup().windowFocusChanged(true).get();
        code = verify.findViewById(R.id.editText1);
        button = verify.findViewById(R.id.button1);
    }

    @After
    public void tearDown() {
        AppHelper.stopServer();
    }

    @Test
    public void rightCodeConnectsAndStartSurveyReloads() throws Exception {
        StartSurvey start = Robolectric.buildActivity(StartSurvey.class).setup().get();
        // Starting Verify for a result from StartSurvey records an intent that is handed back
        // below; the Verify checked here is the one built in setUp.
        start.gotoVerify(null);
        code.setText("4711");
        // Enter on the keyboard submits the code.
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The button is disabled while the code is being checked, before any answer comes back.
        assertFalse(button.isEnabled());
        AppHelper.idleUntil(verify::isFinishing);
        assertTrue(prefs.getBoolean("isConnected", false));
        // Connecting alone leaves the survey unfetched.
        assertEquals("empty", prefs.getString("survey", ""));

        // Back on the landing screen the survey is fetched for the now connected device.
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        // Two waits are used: the survey arrives first, and then the wizard is hidden.
        AppHelper.idleUntil(() -> !prefs.getString("survey", "empty").equals("empty"));
        AppHelper.idleUntil(() -> start.findViewById(R.id.wizard).getVisibility() == View.GONE);
    }

    @Test
    public void wrongCodeShowsErrorAndClearsField() {
        code.setText("1234");
        // The on-screen keyboard's action key sends the code.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHelper.idleUntil(() -> verify.findViewById(R.id.error_message).getVisibility() == View.VISIBLE);
        assertTrue(button.isEnabled());
        // After a refused code the button is enabled again and the field is emptied for a new try.
        assertEquals("", code.getText().toString());
        assertFalse(verify.isFinishing());
        assertFalse(prefs.getBoolean("isConnected", false));
    }

    @Test
    public void emptyCodeSendsNothing() {
        // With the field empty no request is made, so the button stays enabled and no error
        // appears.
        button.performClick();
        assertTrue(button.isEnabled());
        assertEquals(View.INVISIBLE, verify.findViewById(R.id.error_message).getVisibility());
    }
}
