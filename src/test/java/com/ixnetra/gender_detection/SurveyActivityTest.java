/*
 * Drives the first survey screen under Robolectric. Each test sets the device id, opens
 * SurveyActivity and answers by clicking views found by their text. It then checks validation, the
 * saved and uploaded response file, and the intent that opens the reading task. The view and
 * otherText helpers are static and package-visible because QuizActivityTest uses them on its own
 * layout.
 */
package com.ixnetra.gender_detection;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {

    @Rule
    public final StudyServerRule studyServer = new StudyServerRule();
    private Activity activity;

    @Before
    public void openSurvey() {
        // The participant id comes from ANDROID_ID and appears upper-cased as A1B2C3D4 in the
        // saved file and in the extras.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4");
        activity = Robolectric.buildActivity(SurveyActivity.class).setup().get();
    }

    /** The view on the survey screen that shows this text. */
    static <T extends View> T view(final View root, final String text) {
        // Searches depth-first in child order and returns the first TextView whose text is exactly
        // equal. Buttons and check boxes match too, since they are TextViews. Question titles must
        // be given as shown on screen, with their "?".
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            // The cast to T is unchecked, so a view of the wrong type fails with a
            // ClassCastException only where the caller assigns or casts the result.
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final T found = view(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when nothing matches, so clicking a text that is not on screen throws a
        // NullPointerException.
        return null;
    }

    private void click(final String text) {
        view(activity.findViewById(R.id.survey_layout), text).performClick();
    }

    /** The text field beside the "Other" box on this survey screen. */
    static EditText otherText(final View root) {
        // Relies on the layout putting the Other check box first and its EditText second in the
        // same parent.
        return (EditText) ((ViewGroup) view(root, "Other").getParent()).getChildAt(1);
    }

    private EditText otherText() {
        return otherText(activity.findViewById(R.id.survey_layout));
    }

    @Test
    public void submitSavesAndUploadsTheAnswersAndOpensTheReadingTask() throws Exception {
        ((Spinner) activity.findViewById(R.id.range_options)).setSelection(7);
        click("Female");
        click("Right hand");
        click("Other");
        // The text typed beside Other is saved in place of the word Other.
        otherText().setText("Texting");
        click("Submit");

        final File[] files = activity.getFilesDir().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("\\d+_A1B2C3D4_Survey_Response\\.txt"));
        // Each line is the question title, " : ", then the answer. Select answers end with ";",
        // while the id line keeps the title's colon and has no ";".
        assertEquals(Arrays.asList("Participant Id: : A1B2C3D4", "What is your age : 25;",
                "What is your gender : Female;", "What is your phone holding position : Right hand;",
                "Which of these do you use your phone for daily : Texting;"), Files.readAllLines(files[0].toPath()));
        final File uploaded = studyServer.uploaded(files[0].getName());
        // The upload runs on another thread, so the test waits for the server's copy to reach full
        // length.
        StudyServerRule.await(() -> uploaded.length() == files[0].length());
        assertArrayEquals(Files.readAllBytes(files[0].toPath()), Files.readAllBytes(uploaded.toPath()));

        // The answers travel to StudyActivity as extras, and the survey screen finishes.
        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StudyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("25", next.getStringExtra("age"));
        assertEquals("Female", next.getStringExtra("gender"));
        assertEquals("Right hand", next.getStringExtra("phone_holding_position"));
        assertEquals("A1B2C3D4", next.getStringExtra("unique_id"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unansweredQuestionTurnsRedAndNothingIsSaved() {
        // Age is left at the spinner's default, which the second submit shows is accepted, so only
        // gender is unanswered.
        click("Right hand");
        click("Calls");
        click("Submit");

        assertEquals("Please complete the survey.", ShadowToast.getTextOfLatestToast());
        final TextView gender = view(activity.findViewById(R.id.survey_layout), "What is your gender?");
        assertEquals(Color.RED, gender.getCurrentTextColor());
        assertEquals(0, activity.getFilesDir().listFiles().length);
        // Failed validation writes no file and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        click("Male");
        click("Submit");
        // Once the question is answered, the next submit turns its title back to black.
        assertEquals(Color.BLACK, gender.getCurrentTextColor());
        assertEquals(1, activity.getFilesDir().listFiles().length);
        assertEquals("Male", shadowOf(activity).getNextStartedActivity().getStringExtra("gender"));
    }

    @Test
    public void noneClearsTheOtherOptionsAndOtherShowsItsTextField() {
        final View layout = activity.findViewById(R.id.survey_layout);
        click("Calls");
        click("Games");
        // Checking None unchecks every other option.
        click("None");
        assertTrue(((CheckBox) view(layout, "None")).isChecked());
        assertFalse(((CheckBox) view(layout, "Calls")).isChecked());
        assertFalse(((CheckBox) view(layout, "Games")).isChecked());

        // Checking any other option unchecks None.
        click("Reading");
        assertFalse(((CheckBox) view(layout, "None")).isChecked());
        click("None");
        click("Other");
        assertFalse(((CheckBox) view(layout, "None")).isChecked());
        assertEquals(View.VISIBLE, otherText().getVisibility());

        otherText().setText("Texting");
        // Unchecking Other hides its field with GONE and clears the typed text.
        click("Other");
        assertEquals(View.GONE, otherText().getVisibility());
        assertEquals("", otherText().getText().toString());

        // Other, then None, then Other must end with Other checked and its field visible again;
        // None must not leave the field hidden.
        click("Other");
        click("None");
        click("Other");
        assertTrue(((CheckBox) view(layout, "Other")).isChecked());
        assertEquals(View.VISIBLE, otherText().getVisibility());
    }
}
