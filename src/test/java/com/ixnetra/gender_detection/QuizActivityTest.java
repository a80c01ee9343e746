/*
 * Drives the quiz screen under Robolectric, with StudyServerRule running a local upload server for
 * each test. Each test opens QuizActivity with participant id A1B2C3D4 and answers through views
 * found by their text. It then checks the saved response file, its upload, the dialogs and whether
 * the activity finishes. The lookup and dialog helpers come from SurveyActivityTest and
 * StudyActivityTest, so those must stay static and package-visible.
 */
package com.ixnetra.gender_detection;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {

    @Rule
    public final StudyServerRule studyServer = new StudyServerRule();
    private QuizActivity activity;
    private View layout;

    @Before
    public void openQuiz() {
        // The quiz takes its participant id from the "unique_id" extra; the same id appears in the
        // file name and in the completion code asserted below.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class)
                .putExtra("unique_id", "A1B2C3D4");
        activity = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
        // Every question and option view sits under survey_layout, which click searches
        // depth-first for the first view whose text matches exactly.
        layout = activity.findViewById(R.id.survey_layout);
    }

    private void click(final String text) {
        SurveyActivityTest.view(layout, text).performClick();
    }

    @Test
    public void submitSavesAndUploadsTheAnswersAndShowsTheCompletionCode() throws Exception {
        ((Spinner) activity.findViewById(R.id.range_options)).setSelection(1);
        click("Saying yes");
        click("Family");
        click("Submit");

        final File[] files = activity.getFilesDir().listFiles();
        assertEquals(1, files.length);
        // The name is a run of digits, the id, then "_Quiz_Response.txt"; a count of exactly one
        // shows nothing else was written to the files dir.
        assertTrue(files[0].getName(), files[0].getName().matches("\\d+_A1B2C3D4_Quiz_Response\\.txt"));
        assertEquals(Arrays.asList("How many options do you say no to when you say no : 1;",
                "Which of these is a form of time debt : Saying yes;",
                "Who do you find it hard to say no to : Family;"), Files.readAllLines(files[0].toPath()));
        final File uploaded = studyServer.uploaded(files[0].getName());
        // The upload runs on another thread, so the test waits until the server's copy reaches the
        // saved file's length before comparing bytes.
        StudyServerRule.await(() -> uploaded.length() == files[0].length());
        assertArrayEquals(Files.readAllBytes(files[0].toPath()), Files.readAllBytes(uploaded.toPath()));

        assertEquals("Thank you for your time. If asked, please enter the following unique survey completion code: A1B2C3D4",
                StudyActivityTest.message());
        // Only the positive button of the completion dialog is expected to finish the quiz.
        StudyActivityTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unansweredQuestionTurnsRedAndNothingIsSaved() {
        // The second question is answered but the third is not, which must block Submit.
        click("Saying no");
        click("Submit");

        assertEquals("Please complete the Quiz.", ShadowToast.getTextOfLatestToast());
        final TextView question = SurveyActivityTest.view(layout, "Who do you find it hard to say no to?");
        assertEquals(Color.RED, question.getCurrentTextColor());
        // An empty files dir and no alert dialog show that validation stops before saving,
        // uploading or showing the completion code.
        assertEquals(0, activity.getFilesDir().listFiles().length);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void otherShowsItsTextFieldAgainAfterNone() {
        // Other, then None, then Other again must end with the text field shown; None must not
        // leave it hidden.
        click("Other");
        click("None");
        click("Other");
        assertEquals(View.VISIBLE, SurveyActivityTest.otherText(layout).getVisibility());
    }

    @Test
    public void backKeyAsksBeforeClosing() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Are you sure you want to exit?",
                StudyActivityTest.message());
        // The negative answer keeps the quiz open; a second back press then needs its own positive
        // answer to close.
        StudyActivityTest.answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        StudyActivityTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
