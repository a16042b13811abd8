/*
 * Robolectric tests of the survey screen. Each test stores questionnaire.json from the server data
 * folder under "survey" with the hash h1, opens Survey with matching extras, and drives its pages
 * through the fragments that surveyAdapter holds. The tests cover answering every question type
 * and the answer array that reaches the server, required-page checks, idle and page timers, theme,
 * text size and images from the template, links that open the stored survey, phone masks, date
 * pickers across recreation, and responses kept in the "responses" preference until a post
 * succeeds. Page indices in the tests follow the question order of that file.
 */
package com.pellelia.cfs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellelia.cfs.AppHelper;
import com.pellelia.cfs.Globals;
import com.pellelia.cfs.R;
import com.pellelia.cfs.SubmitResponse;
import com.pellelia.cfs.Utility;
import com.pellelia.cfs.fragments.CustomerInfoFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private JSONObject questionnaire;
    private Survey survey;

    @Before
    public void storeSurvey() throws Exception {
        // Reading the same file the server serves keeps the expected texts and page positions in
        // line with what the app stores.
        questionnaire = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data/questionnaire.json").toPath()), StandardCharsets.UTF_8));
        prefs.edit().putString("survey", questionnaire.toString()).putString("hash", "h1").commit();
        // A post left running by an earlier test's looper, which Robolectric dropped, would block
        // every later one: SubmitResponse keeps its task in a static field.
        Field submit = SubmitResponse.class.getDeclaredField("submit");
        submit.setAccessible(true);
        // Field.set with a null target works because the field is static.
        submit.set(null, null);
    }

    @After
    public void tearDown() {
        // Most tests start no server, and stopServer then does nothing.
        AppHelper.stopServer();
    }

    private Survey open(String language) {
        // The extras mirror what StartSurvey sends: the stored survey's hash and a language code.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Survey.class)
                .putExtra("hash", "h1").putExtra("language", language);
        survey = Robolectric.buildActivity(Survey.class, intent).setup().get();
        return survey;
    }

    private View page(int position) {
        // Works only for pages whose fragment view exists; otherwise getView is null and the
        // caller's findViewById throws.
        return survey.surveyAdapter.getItem(position).getView();
    }

    private void next() {
        survey.nextButton.performClick();
        // Idling runs the posted page change before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int position, int id) {
        page(position).findViewById(id).performClick();
    }

    private void type(View view, String text) {
        ((EditText) view).setText(text);
    }

    private View formField(int position, int index) {
        ViewGroup container = page(position).findViewById(R.id.container);
        // The container's first child holds the form fields in order; in these tests 0 is email, 1
        // name, 2 age, 3 a date, 4 phone and 5 a check box.
        return ((ViewGroup) container.getChildAt(0)).getChildAt(index);
    }

    private void rate(int position, int id, float rating) {
        ((RatingBar) page(position).findViewById(id)).setRating(rating);
    }

    private void nps(int position, String score) {
        // Each score button carries its score as a string tag.
        page(position).findViewWithTag(score).performClick();
    }

    /** The survey is still open a second before the given time, and closing a second after it. */
    private void assertClosesAfterSeconds(int seconds) {
        // Idling seconds minus one, then two more, checks that the close falls between one second
        // before and one second after the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds - 1));
        assertFalse(survey.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(survey.isFinishing());
    }

    @Test
    public void everyQuestionTypeIsAnsweredAndTheResponseIsSent() throws Exception {
        AppHelper.startServer(true);
        open("en");
        // One page per question plus the closing thank-you page.
        assertEquals(questionnaire.getJSONArray("questions").length() + 1, survey.surveyAdapter.getCount());
        assertEquals("Did you find what you were looking for?", ((TextView) page(0).findViewById(R.id.question)).getText().toString());

        click(0, R.id.radioYes);
        next();
        SeekBar seekBar = page(1).findViewById(R.id.rateSeekBar);
        // setProgress alone is not a drag, so the listener's start and stop hooks are called
        // around it to make the change look like a user's.
        SeekBar.OnSeekBarChangeListener seekListener = shadowOf(seekBar).getOnSeekBarChangeListener();
        seekListener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(7);
        seekListener.onStopTrackingTouch(seekBar);
        assertEquals("7", ((TextView) page(1).findViewById(R.id.textView_rate)).getText().toString());
        next();
        rate(2, R.id.starRatingBar, 3.5f);
        next();
        click(3, R.id.smiley4);
        next();
        // This question rates only three aspects, so the fourth star row is hidden.
        assertEquals(View.GONE, page(4).findViewById(R.id.star4).getVisibility());
        assertEquals("Prices", ((TextView) page(4).findViewById(R.id.aspect2)).getText().toString());
        rate(4, R.id.ratingBar1, 4);
        rate(4, R.id.ratingBar2, 3);
        // Two of three ratings do not yet answer the page; the third one below does.
        assertFalse(survey.isAnswered[4]);
        rate(4, R.id.ratingBar3, 5);
        next();
        page(5).findViewById(R.id.smiley_group1).findViewById(R.id.smiley_happy).performClick();
        page(5).findViewById(R.id.smiley_group2).findViewById(R.id.smiley_sad).performClick();
        next();
        assertEquals(View.VISIBLE, page(6).findViewById(R.id.option4).getVisibility());
        // Only four options are filled, so the fifth is hidden.
        assertEquals(View.GONE, page(6).findViewById(R.id.option5).getVisibility());
        click(6, R.id.option3);
        next();
        click(7, R.id.option1);
        click(7, R.id.option4);
        next();
        click(8, R.id.option2);
        next();
        click(9, R.id.option3);
        next();
        type(page(10).findViewById(R.id.comment), "Great");
        next();
        type(page(11).findViewById(R.id.input), "L");
        // A single character does not yet count as an answer here.
        assertFalse(survey.isAnswered[11]);
        type(page(11).findViewById(R.id.input), "Lyon");
        next();
        type(page(12).findViewById(R.id.input), "12");
        next();
        ViewGroup grid = page(13).findViewById(R.id.grid_table);
        // The grid has only two rows in use, so the third is hidden.
        assertEquals(View.GONE, grid.getChildAt(2).getVisibility());
        grid.getChildAt(0).findViewById(R.id.grid_option3).performClick();
        grid.getChildAt(1).findViewById(R.id.grid_option1).performClick();
        next();
        EditText email = ((TextInputLayout) formField(14, 0)).getEditText();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.getInputType());
        // The check box starts checked and is sent as true without being touched.
        assertTrue(((CheckBox) formField(14, 5)).isChecked());
        type(email, "ann@example.com");
        type(((TextInputLayout) formField(14, 1)).getEditText(), "ann lee");
        type(((TextInputLayout) formField(14, 2)).getEditText(), "30");
        type(((TextInputLayout) formField(14, 4)).getEditText(), "555-1234");
        next();
        nps(15, "9");
        next();
        nps(16, "10");
        next();
        EditText dob = page(17).findViewById(R.id.dob);
        assertEquals(View.VISIBLE, dob.getVisibility());
        type(page(17).findViewById(R.id.your_name), "Ann Lee");
        type(page(17).findViewById(R.id.your_phone), "555-1234");
        type(page(17).findViewById(R.id.your_email), "ann@example.com");
        type(page(17).findViewById(R.id.your_age), "30");
        type(page(17).findViewById(R.id.company), "ACME");
        next();

        // The thank-you page: the response is stored and sent, and the server keeps it.
        assertEquals(survey.surveyAdapter.getCount() - 1, survey.defaultViewpager.getCurrentItem());
        assertEquals(View.INVISIBLE, survey.nextButton.getVisibility());
        // The stored queue becomes an empty JSON array once the post succeeds, so this waits for
        // the background send.
        AppHelper.idleUntil(() -> prefs.getString("responses", "").equals("[]"));
        File[] stored = AppHelper.server.responsesDir().listFiles();
        assertEquals(1, stored.length);
        JSONObject response = new JSONObject(new String(Files.readAllBytes(stored[0].toPath()), StandardCharsets.UTF_8));
        assertEquals("h1", response.getString("hash"));
        assertEquals("en", response.getString("language"));
        assertEquals(5, response.getInt("api_version"));
        // Rating answers come out doubled (3.5 stars as 7, aspects 4, 3 and 5 as [8,6,10]), option
        // picks as their 1-based numbers, the name field's lowercase input as capitals, and the
        // untouched date as an empty string.
        assertEquals("[1,7,7,8,[8,6,10],[10,2],3,[1,4],2,[3],\"Great\",\"Lyon\",\"12\",[3,1],"
                + "[\"ann@example.com\",\"ANN LEE\",\"30\",\"\",\"555-1234\",true],"
                + "{\"value\":9},{\"value\":10},"
                + "{\"name\":\"Ann Lee\",\"phone\":\"555-1234\",\"email\":\"ann@example.com\",\"age\":\"30\",\"company\":\"ACME\"}]",
                response.getJSONArray("answers").toString());

        // The thank-you page closes the survey after 10 s.
        assertClosesAfterSeconds(10);
    }

    @Test
    public void requiredPageHoldsNextAndShowsErrors() throws Exception {
        open("en");
        // Prev is hidden on the first page.
        assertEquals(View.INVISIBLE, survey.prevButton.getVisibility());
        // Next looks disabled on an unanswered required page, and a tap does not leave it.
        assertTrue(survey.nextButton.getAlpha() < 1f);
        next();
        // CustomNavigationButton only dims when disabled, so the tap arrives, and the page must
        // not change.
        assertEquals(0, survey.defaultViewpager.getCurrentItem());
        click(0, R.id.radioYes);
        // An answer on the required page brings Next back to full alpha.
        assertEquals(1f, survey.nextButton.getAlpha(), 0f);
        next();
        assertEquals(1, survey.defaultViewpager.getCurrentItem());
        survey.prevButton.performClick();
        assertEquals(0, survey.defaultViewpager.getCurrentItem());

        // Optional pages pass unanswered.
        survey.defaultViewpager.setCurrentItem(9);
        next();
        // Page 9 is optional, so Next moves on without an answer.
        assertEquals(10, survey.defaultViewpager.getCurrentItem());

        // A multifield page with invalid required fields shows their errors on Next.
        survey.defaultViewpager.setCurrentItem(14);
        type(((TextInputLayout) formField(14, 0)).getEditText(), "not-an-email");
        next();
        assertEquals(14, survey.defaultViewpager.getCurrentItem());
        // A bad email and an empty required name each get their own message.
        assertEquals("Invalid email address", ((TextInputLayout) formField(14, 0)).getError().toString());
        assertEquals("Please fill this", ((TextInputLayout) formField(14, 1)).getError().toString());
        // Field 2 is left empty too, yet gets no error.
        assertNull(((TextInputLayout) formField(14, 2)).getError());

        // Prev on the first page leaves the survey.
        survey.defaultViewpager.setCurrentItem(0);
        survey.prevButton.performClick();
        // Prev on the first page closes the survey instead of staying on it.
        assertTrue(survey.isFinishing());
    }

    @Test
    public void twoIdleMinutesCloseTheSurvey() {
        open("en");
        // With no answer the open survey closes after 120 idle seconds.
        assertClosesAfterSeconds(120);
    }

    @Test
    public void timerAdvancesAnAnsweredPageWithProgress() throws Exception {
        // The template's timer value is set to 1 here; the timing checks below show what it does.
        questionnaire.put("timer", 1);
        // The second page becomes an optional single-option question.
        JSONArray questions = questionnaire.getJSONArray("questions");
        // JSONObject.put returns the same object, so positions 1 and 6 now share one object, and
        // both are optional.
        questions.put(1, questions.getJSONObject(6).put("required", 0));
        prefs.edit().putString("survey", questionnaire.toString()).commit();
        open("en");
        click(0, R.id.radioYes);
        assertEquals(View.VISIBLE, survey.progressBar.getVisibility());
        // At 2.5 s the answered page is still shown with some progress, and by 5.5 s it has moved
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(0, survey.defaultViewpager.getCurrentItem());
        assertTrue(survey.progressBar.getProgress() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, survey.defaultViewpager.getCurrentItem());

        // A pick in its first column counts as an answer too, so the page moves on by itself.
        click(1, R.id.option2);
        // 5.5 s after the pick, the second page has also moved on by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals(2, survey.defaultViewpager.getCurrentItem());
    }

    @Test
    public void templateThemeTextSizeWatermarkAndThankYouScreenApply() throws Exception {
        // Sets the midnight theme, a 30 sp question size, a thank-you image address and the
        // watermark flag.
        prefs.edit().putString(Globals.THEME_COLOR_FLAG, "midnight").putInt(Globals.QUESTION_TEXT_SIZE, 30)
                .putString("lastscreenUrl", "http://x/thanks.png").putBoolean(Globals.WATERMARK_DOWNLOAD_FLAG, true).commit();
        for (String name : new String[]{Globals.WATERMARK_FILE_NAME, Globals.LASTSCREEN_FILE_NAME}) {
            File file = Utility.getImageFile(name);
            file.getParentFile().mkdirs();
            // The same image is copied into both the watermark and the thank-you file, so no
            // download is needed.
            Files.copy(new File("stubs/server/data/watermark.png").toPath(), file.toPath());
        }
        open("en");
        android.util.TypedValue value = new android.util.TypedValue();
        survey.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true);
        // colorPrimary resolved from the activity's theme shows which theme was applied.
        assertEquals(0xFF1A237E, value.data);
        TextView question = page(0).findViewById(R.id.question);
        // A 30 sp size in pixels is 30 times scaledDensity, checked within half a pixel.
        assertEquals(30 * survey.getResources().getDisplayMetrics().scaledDensity, question.getTextSize(), 0.5f);
        assertEquals(View.VISIBLE, page(0).findViewById(R.id.watermark).getVisibility());
        // The last page shows the stored thank-you image because a thank-you address is set.
        ImageView custom = page(survey.surveyAdapter.getCount() - 1).findViewById(R.id.custom_screen);
        assertEquals(View.VISIBLE, custom.getVisibility());
        assertNotNull(custom.getDrawable());

        // An unknown theme name falls back to the default theme.
        prefs.edit().putString(Globals.THEME_COLOR_FLAG, "neon").commit();
        open("en");
        survey.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true);
        // With an unknown theme name, colorPrimary is the default theme's colour.
        assertEquals(0xFF2E7D32, value.data);
    }

    @Test
    public void linkOpensTheStoredSurveyInItsLanguage() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cfs://survey?language=fr"));
        assertEquals(Survey.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        survey = Robolectric.buildActivity(Survey.class, link).setup().get();
        assertFalse(survey.isFinishing());
        // The link's language parameter picks the French texts of the stored survey.
        assertEquals("Avez-vous trouvé ce que vous cherchiez ?", ((TextView) page(0).findViewById(R.id.question)).getText().toString());
        assertEquals("Personnel", ((TextView) page(4).findViewById(R.id.aspect1)).getText().toString());

        // A question without French text still opens, with no text.
        questionnaire.getJSONArray("questions").getJSONObject(3).getJSONObject("text").remove("fr");
        prefs.edit().putString("survey", questionnaire.toString()).commit();
        survey = Robolectric.buildActivity(Survey.class, link).setup().get();
        // The question text is blank, but the page still builds its smileys.
        assertEquals("", ((TextView) page(3).findViewById(R.id.question)).getText().toString());
        assertEquals(View.VISIBLE, page(3).findViewById(R.id.smiley4).getVisibility());

        Survey missing = Robolectric.buildActivity(Survey.class, new Intent(Intent.ACTION_VIEW, Uri.parse("cfs://survey?language=de"))).setup().get();
        // A language the survey lacks closes the activity and shows a toast.
        assertTrue(missing.isFinishing());
        assertEquals("This survey does not exist.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneMasksPutInTheirSeparatorsAsDigitsAreTyped() throws Exception {
        JSONArray questions = questionnaire.getJSONArray("questions");
        // The same mask goes on the form's phone field and on the customer info phone.
        questions.getJSONObject(14).getJSONObject("options").getJSONArray("en").getJSONObject(4).put("format", "(999) 999-9999");
        questions.getJSONObject(17).put("phone_format", "(999) 999-9999");
        prefs.edit().putString("survey", questionnaire.toString()).commit();
        open("en");
        for (EditText phone : new EditText[]{((TextInputLayout) formField(14, 4)).getEditText(), page(17).findViewById(R.id.your_phone)}) {
            // An on-screen keyboard commits text and sends no key events.
            InputConnection keyboard = phone.onCreateInputConnection(new EditorInfo());
            for (char digit : "5551234567".toCharArray()) {
                // Each digit fills the next 9 in "(999) 999-9999", so 5551234567 becomes "(555)
                // 123-4567", with brackets, space and dash added.
                keyboard.commitText(String.valueOf(digit), 1);
            }
            assertEquals("(555) 123-4567", phone.getText().toString());
        }
    }

    private <T extends Fragment> T shown(Class<T> type) {
        // Returns the first fragment of the type that the survey's fragment manager holds, and
        // fails if there is none.
        for (Fragment fragment : survey.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private void tap(View view) {
        // A single ACTION_UP with no DOWN before it is what the date fields are expected to open
        // their picker on.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DatePickerDialog picker() {
        // The picker is looked up by its "datePicker" tag each time, because recreation replaces
        // the dialog.
        return (DatePickerDialog) ((DialogFragment) survey.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
    }

    @Test
    public void datePickersOpenAgainWhenTheScreenTurns() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Survey.class)
                .putExtra("hash", "h1").putExtra("language", "en");
        ActivityController<Survey> controller = Robolectric.buildActivity(Survey.class, intent).setup();
        survey = controller.get();
        tap(((TextInputLayout) formField(14, 3)).getEditText());
        // recreate destroys and rebuilds the activity the way a screen turn does, and the picker
        // must come back.
        survey = controller.recreate().get();
        DatePicker date = picker().getDatePicker();
        // DatePicker months start at zero, so one is added before comparing with 1985-6-15.
        assertEquals("1985-6-15", date.getYear() + "-" + (date.getMonth() + 1) + "-" + date.getDayOfMonth());
        picker().dismiss();

        tap(shown(CustomerInfoFragment.class).getView().findViewById(R.id.dob));
        survey = controller.recreate().get();
        picker().getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming without a change writes the picker's default date into the field as
        // 01-01-1990.
        assertEquals("01-01-1990", ((TextView) shown(CustomerInfoFragment.class).getView().findViewById(R.id.dob)).getText().toString());
    }

    /** Waits for the post to finish, before the next one starts, and for its answer to be handled. */
    private void assertOneStoredAfterThePost() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after the
        // queued post has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Idling then runs the post's result handling on the main looper before the queue is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, new JSONArray(prefs.getString("responses", "[]")).length());
    }

    @Test
    public void responseStoredWhileTheLastIsSentGoesWithTheNext() throws Exception {
        AppHelper.startServer(true);
        open("en");
        survey.setAnswer(0, 1);
        // Sends the single answer set just recorded.
        survey.submitResponse();
        // The next respondent finishes once the server has the first response, before its answer
        // is handled on the main thread.
        long end = System.currentTimeMillis() + 10000;
        // list() returns null while the server's response folder does not yet exist, so both null
        // and empty mean "not yet".
        while (AppHelper.server.responsesDir().list() == null || AppHelper.server.responsesDir().list().length == 0) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // This second response is stored while the first post's answer is still unhandled.
        survey.submitResponse();
        assertOneStoredAfterThePost();

        // A new submit sends the waiting response, so the server ends with two files.
        SubmitResponse.initiateSubmit(survey);
        AppHelper.idleUntil(() -> prefs.getString("responses", "").equals("[]"));
        assertEquals(2, AppHelper.server.responsesDir().listFiles().length);
    }

    @Test
    public void responseStaysStoredWhileServerIsDownAndGoesOnNextPoll() throws Exception {
        open("en");
        survey.setAnswer(0, 1);
        // No server is running, so the post fails and the response stays in the queue.
        survey.submitResponse();
        assertOneStoredAfterThePost();

        AppHelper.startServer(true);
        // The landing screen's poll sends the queued response once the server is up.
        Robolectric.buildActivity(StartSurvey.class).setup();
        AppHelper.idleUntil(() -> prefs.getString("responses", "").equals("[]"));
        assertEquals(1, AppHelper.server.responsesDir().listFiles().length);
    }
}
