/*
 * Parses Questionnaire.xml through Survey and checks that sections, questions, response types and
 * options come out in file order. Titles read here lack the trailing "?" shown on the survey
 * screen. The number question's single option is its "min-max" range.
 */
package com.ixnetra.gender_detection;

import com.ixnetra.gender_detection.util.survey.Survey;
import com.ixnetra.gender_detection.util.survey.SurveyQuestion;
import com.ixnetra.gender_detection.util.survey.SurveySection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    @Test
    public void readsSectionsQuestionsTypesAndOptionsInFileOrder() {
        final Survey survey = new Survey(RuntimeEnvironment.getApplication());
        survey.populateSurveySection("Questionnaire.xml");
        final List<SurveySection> sections = survey.getSurveySections();

        // The file holds two sections, with 3 and 2 questions.
        assertEquals(2, sections.size());
        assertEquals("Participant Details", sections.get(0).getSurveyTitle());
        assertEquals("Phone Use", sections.get(1).getSurveyTitle());
        final List<SurveyQuestion> details = sections.get(0).getQuestions();
        final List<SurveyQuestion> phoneUse = sections.get(1).getQuestions();
        assertEquals(3, details.size());
        assertEquals(2, phoneUse.size());

        assertEquals("Participant Id:", details.get(0).getTitle());
        assertEquals("text", details.get(0).getResponseType());
        // A text question has an empty option list, not a null one.
        assertEquals(Arrays.asList(), details.get(0).getResponses().getOptions());
        assertEquals("number", details.get(1).getResponseType());
        // The age range is one option, "18-99", not a list of numbers.
        assertEquals(Arrays.asList("18-99"), details.get(1).getResponses().getOptions());
        assertEquals("What is your gender", details.get(2).getTitle());
        assertEquals("singleSelect", details.get(2).getResponseType());
        assertEquals(Arrays.asList("Male", "Female", "Prefer not to say"), details.get(2).getResponses().getOptions());
        assertEquals("multiSelect", phoneUse.get(1).getResponseType());
        assertEquals(Arrays.asList("Calls", "Reading", "Games", "None", "Other"),
                phoneUse.get(1).getResponses().getOptions());
    }
}
