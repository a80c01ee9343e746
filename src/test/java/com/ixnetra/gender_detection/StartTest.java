/*
 * Checks the app's entry point as a launcher sees it: the package's launch intent must name
 * SurveyActivity. The screen that intent opens must show every section title, question, option and
 * button of the questionnaire. The texts are gathered by walking the view tree and printed, so a
 * failing run also shows what the screen held.
 */
package com.ixnetra.gender_detection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: the launcher opens the survey, as a phone's launcher would. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final StudyServerRule studyServer = new StudyServerRule();

    @Test
    public void launcherOpensTheSurveyWithEveryQuestion() {
        final Context context = RuntimeEnvironment.getApplication();
        // The survey shows this device id upper-cased, as the "\tA1B2C3D4" entry expected below.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SurveyActivity.class.getName(), launch.getComponent().getClassName());

        final Activity activity = Robolectric.buildActivity(SurveyActivity.class, launch).setup().get();
        final List<String> texts = new ArrayList<>();
        collectTexts(activity.findViewById(R.id.survey_layout), texts);
        System.out.println("The survey screen shows:\n  " + String.join("\n  ", texts));

        for (final String text : new String[]{"PARTICIPANT DETAILS", "Participant Id:", "\tA1B2C3D4",
                "What is your age?", "What is your gender?", "Male", "Female", "Prefer not to say",
                "PHONE USE", "What is your phone holding position?", "Left hand", "Right hand", "Both hands",
                "Which of these do you use your phone for daily?", "Calls", "Reading", "Games", "None", "Other",
                "18", "Submit"}) {
            // Passing the text as the assertion message makes a failure name the missing entry.
            assertTrue(text, texts.contains(text));
        }
    }

    /**
     * Walks depth-first in child order. Buttons and check boxes are TextViews, so their labels are
     * collected. A Spinner is a ViewGroup, so the text view showing its selected item is collected
     * as well.
     */
    private static void collectTexts(final View view, final List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
