/*
 * Robolectric tests of the landing screen. They cover the wizard an unconnected device sees, the
 * storage permission request, and polling a local survey server that AppHelper starts and points
 * the app at through the debug server setting. They also check how the template, theme, images and
 * texts are stored in shared preferences, and cover the language picker, mocked server answers and
 * the system bar toggle. Tests start StartSurvey through Robolectric.buildActivity(...).setup(),
 * read state back from the default preferences, and tearDown stops any server a test started.
 */
package com.pellelia.cfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pellelia.cfs.activities.DebugSettings;
import com.pellelia.cfs.activities.StartSurvey;
import com.pellelia.cfs.activities.Survey;
import com.pellelia.cfs.activities.Verify;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartSurveyTest {
    /**
     * The default preferences are where the app keeps its connection flag, survey JSON and
     * branding values, so tests seed them before starting an activity and assert on them
     * afterwards.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void grantStorage() {
        // Granted before each test because image downloads write to external storage; the first
        // test denies it again to see the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        // stopServer does nothing when no server was started, so tests without one pass through
        // here too.
        AppHelper.stopServer();
    }

    private StartSurvey startAndPoll() {
        // setup() runs create, start and resume, so the poll is already under way when this
        // returns.
        StartSurvey activity = Robolectric.buildActivity(StartSurvey.class).setup().get();
        // The progress bar turning INVISIBLE marks the end of the poll; idleUntil fails with an
        // AssertionError after 10 s if it never does.
        AppHelper.idleUntil(() -> activity.pb.getVisibility() == View.INVISIBLE);
        return activity;
    }

    private String text(StartSurvey activity, int id) {
        // Casts without checking, so id must name a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newDeviceStartsWithTheWizard() throws Exception {
        // With the permission denied, StartSurvey must ask for it, which is what the request check
        // below needs.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartSurvey activity = Robolectric.buildActivity(StartSurvey.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wizard).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.debug).getVisibility());
        assertEquals("Load survey", text(activity, R.id.start));

        // The storage permission is asked for; refusing it shows a toast.
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Robolectric records a permission request as a started activity with this action and does
        // not answer it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        // The result is delivered by hand, with request code 1010 and a denial, so the toast below
        // can be checked.
        activity.onRequestPermissionsResult(1010, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Storage permission is required for this app to work correctly.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wizardSkipTryConnectAndSignUp() throws Exception {
        StartSurvey activity = Robolectric.buildActivity(StartSurvey.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Globals.NUM_WIZARD_PAGES, pager.getAdapter().getCount());

        // Skip jumps straight to the last wizard page, index 5, and clears the firstTime flag that
        // decides where the wizard opens next time.
        activity.findViewById(R.id.skip_button).performClick();
        assertEquals(5, pager.getCurrentItem());
        assertFalse(prefs.getBoolean("firstTime", true));

        clickButton(activity, "Try survey");
        // Try survey hides the wizard with INVISIBLE, and Back brings it back instead of closing
        // the activity.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.wizard).getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wizard).getVisibility());
        assertFalse(activity.isFinishing());

        clickButton(activity, "Connect");
        // Robolectric does not start the next activity; it only records the intent, which is read
        // back here.
        assertEquals(Verify.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        clickButton(activity, "Sign up");
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // The sign-up link must carry a non-empty identifier and the device name built by
        // Utility.getDeviceName.
        assertTrue(browse.getData().getQueryParameter("identifier").length() > 0);
        assertEquals(Utility.getDeviceName(), browse.getData().getQueryParameter("device_name"));
        // Sign up also closes the landing screen.
        assertTrue(activity.isFinishing());

        // The next start opens the wizard on its last page.
        StartSurvey again = Robolectric.buildActivity(StartSurvey.class).setup().get();
        // firstTime is now false in the preferences, so a fresh start opens on the last page.
        assertEquals(5, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
    }

    private void clickButton(StartSurvey activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the label, ignoring case, so
        // the search stays inside the wizard.
        activity.findViewById(R.id.wizard).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match is required so that a label that is part of another button's text
        // fails loudly instead of clicking the wrong view.
        assertEquals(label, 1, found.size());
        found.get(0).performClick();
    }

    @Test
    public void fetchUpdatesSurveyTemplateAndImages() throws Exception {
        // true writes this device's MAC address into the server state, so the server treats it as
        // already connected.
        AppHelper.startServer(true);
        StartSurvey activity = startAndPoll();

        // The survey, theme colour and question text size come from the server's data files, and
        // the poll stores all of them in the preferences.
        assertTrue(prefs.getBoolean("isConnected", false));
        assertNotNull(new org.json.JSONObject(prefs.getString("survey", "empty")).getJSONArray("questions"));
        assertEquals("aqua", prefs.getString(Globals.THEME_COLOR_FLAG, ""));
        assertEquals(24, prefs.getInt(Globals.QUESTION_TEXT_SIZE, 0));
        // A connected device with a survey hides the wizard with GONE, not INVISIBLE, and the
        // start button reads Start instead of Load survey.
        assertEquals(View.GONE, activity.findViewById(R.id.wizard).getVisibility());
        assertEquals("Welcome! Tell us about your visit.", text(activity, R.id.mainText));
        assertEquals("Start", text(activity, R.id.start));

        // Branding: all four images are downloaded; bg and logo show on the landing screen.
        AppHelper.idleUntil(() -> prefs.getBoolean(Globals.BG_DOWNLOAD_FLAG, false)
                && prefs.getBoolean(Globals.LOGO_DOWNLOAD_FLAG, false)
                && prefs.getBoolean(Globals.LASTSCREEN_DOWNLOAD_FLAG, false)
                && prefs.getBoolean(Globals.WATERMARK_DOWNLOAD_FLAG, false));
        // Each flag is set in onDownloadSuccess on the main looper after the file is written, so
        // every file must be non-empty here.
        for (String name : new String[]{Globals.BG_FILE_NAME, Globals.LOGO_FILE_NAME, Globals.LASTSCREEN_FILE_NAME, Globals.WATERMARK_FILE_NAME}) {
            assertTrue(name, Utility.getImageFile(name).length() > 0);
        }
        ImageView bg = activity.findViewById(R.id.bgImageView);
        // updateImage shows the image with setImageBitmap, so the drawable is a BitmapDrawable.
        assertEquals(80, ((BitmapDrawable) bg.getDrawable()).getBitmap().getWidth());

        // The next poll sends the same hashes and gets "success": nothing changes.
        prefs.edit().putString("textColor", "#000000").commit();
        StartSurvey second = startAndPoll();
        // textColor works as a marker: it keeps the hand-written value only if the second poll
        // left the stored template alone.
        assertEquals("#000000", prefs.getString("textColor", ""));
        assertEquals(View.GONE, second.findViewById(R.id.wizard).getVisibility());
    }

    @Test
    public void fetchOnUnknownDeviceFailsAndShowsWizard() throws Exception {
        // false leaves the server state empty, so the server does not know this device.
        AppHelper.startServer(false);
        // A stale connected flag and a custom background address are seeded so that the reset on
        // failure can be seen.
        prefs.edit().putBoolean("isConnected", true).putString("bgUrl", "x").commit();
        StartSurvey activity = startAndPoll();
        // On an unknown device the poll clears the connection, sets the survey back to "empty" and
        // bgUrl back to "default".
        assertFalse(prefs.getBoolean("isConnected", true));
        assertEquals("empty", prefs.getString("survey", ""));
        assertEquals("default", prefs.getString("bgUrl", ""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wizard).getVisibility());
        assertEquals("Welcome! Tell us about your visit.", text(activity, R.id.mainText));
        // The wizard is shown again, and the button offers Load survey.
        assertEquals("Load survey", text(activity, R.id.start));
    }

    @Test
    public void languagePickerSwitchesTextsAndOpensSurveyInIt() throws Exception {
        AppHelper.startServer(true);
        StartSurvey activity = startAndPoll();
        RadioGroup languages = activity.findViewById(R.id.languageRadio);
        assertEquals(View.VISIBLE, languages.getVisibility());
        // The server's survey offers two languages, in the order that is checked here.
        assertEquals(2, languages.getChildCount());
        assertEquals("English", ((RadioButton) languages.getChildAt(0)).getText().toString());
        RadioButton french = (RadioButton) languages.getChildAt(1);
        assertEquals("Français", french.getText().toString());

        // performClick on a RadioButton checks it, which fires the group's listener that swaps the
        // texts.
        french.performClick();
        assertEquals("Bienvenue ! Parlez-nous de votre visite.", text(activity, R.id.mainText));
        assertEquals("Commencer", text(activity, R.id.start));

        activity.startButton.performClick();
        // Start launches Survey with the picked language code and the stored survey hash as
        // extras.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Survey.class.getName(), intent.getComponent().getClassName());
        assertEquals("fr", intent.getStringExtra("language"));
        assertEquals(prefs.getString("hash", ""), intent.getStringExtra("hash"));

        // Back from the survey, the picker is reset to the first language.
        shadowOf(activity).receiveResult(intent, android.app.Activity.RESULT_CANCELED, null);
        // receiveResult delivers the result to onActivityResult, which must check the first
        // language again and restore the English texts.
        assertTrue(((RadioButton) languages.getChildAt(0)).isChecked());
        assertEquals("Start", text(activity, R.id.start));
    }

    @Test
    public void surveyWithoutLanguagesStillOffersStart() throws Exception {
        // A display order that lists none, and a survey with no language block.
        for (String survey : new String[]{"{\"lang\":{\"en\":\"English\"},\"language_display_order\":[]}", "{\"questions\":[]}"}) {
            // No server is started here; the test only checks what StartSurvey builds from the
            // stored survey with the connected flag set.
            prefs.edit().putBoolean("isConnected", true).putString("survey", survey).commit();
            StartSurvey activity = Robolectric.buildActivity(StartSurvey.class).setup().get();
            // With no language to list, the picker stays INVISIBLE while Start stays enabled and
            // falls back to en.
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.languageRadio).getVisibility());
            assertTrue(activity.startButton.isEnabled());
            activity.startButton.performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals("en", intent.getStringExtra("language"));
            // Back from the survey, there is no first language to reset the picker to.
            shadowOf(activity).receiveResult(intent, android.app.Activity.RESULT_CANCELED, null);
            // The activity stays open after the result, even with no first language to reset the
            // picker to.
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void debugSettingsPointTheAppAtAServerAndMockItsAnswer() throws Exception {
        AppHelper.startServer(true);
        // shouldMockResponse needs a debuggable build, the mock flag and non-blank mock text; all
        // three hold here.
        prefs.edit().putBoolean(Utility.DEBUG_MOCK_RESPONSE, true)
                .putString(Utility.DEBUG_MOCK_RESPONSE_TEXT, "{\"result\":\"update_app\"}").commit();
        StartSurvey activity = startAndPoll();
        // The server answered "update", but the mock's "update_app" took its place.
        assertEquals("empty", prefs.getString("survey", "empty"));
        // The mocked update_app answer shows an alert whose positive button opens a view intent.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A condition that is already true makes idleUntil run the main looper exactly once, which
        // runs the work the click posted.
        AppHelper.idleUntil(() -> true);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.debug).performClick();
        // The debug button opens DebugSettings, which is then built on its own because Robolectric
        // does not start it.
        assertEquals(DebugSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        DebugSettings settings = Robolectric.buildActivity(DebugSettings.class).setup().get();
        // The settings screen must declare preferences under the same keys that Utility reads.
        assertNotNull(settings.findPreference(Utility.DEBUG_SERVER_URL));
        assertNotNull(settings.findPreference(Utility.DEBUG_MOCK_RESPONSE_TEXT));
        // getBaseUrl prefers the address AppHelper stored, since the build is debuggable and the
        // value is not blank.
        assertTrue(Utility.getBaseUrl(activity).startsWith("http://127.0.0.1:"));
        prefs.edit().putString(Utility.DEBUG_SERVER_URL, "").commit();
        // A blank setting trims to length zero, so the production address is used.
        assertEquals(Globals.PRODUCTION_BASE_URL, Utility.getBaseUrl(activity));
    }

    @Test
    public void hideBarTogglesTheSystemBars() throws Exception {
        StartSurvey activity = Robolectric.buildActivity(StartSurvey.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        int before = decor.getSystemUiVisibility();
        // The first call sets the hide-navigation, fullscreen and sticky immersive flags, and the
        // second call restores the value from before.
        StartSurvey.hideBar(activity);
        int hidden = decor.getSystemUiVisibility();
        assertTrue((hidden & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertTrue((hidden & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertTrue((hidden & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        StartSurvey.hideBar(activity);
        assertEquals(before, decor.getSystemUiVisibility());
    }
}
