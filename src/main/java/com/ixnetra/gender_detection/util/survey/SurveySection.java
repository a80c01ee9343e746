/*
 * Pairs a section title with its questions in file order, as Survey builds one per section
 * element; the list is stored and returned as given.
 */
package com.ixnetra.gender_detection.util.survey;

import java.util.List;

/** A titled section of a survey and its questions. */
public class SurveySection {

    private final String surveyTitle;
    private final List<SurveyQuestion> questions;

    public SurveySection(final String surveyTitle, final List<SurveyQuestion> questions) {
        this.surveyTitle = surveyTitle;
        this.questions = questions;
    }

    public String getSurveyTitle() {
        return surveyTitle;
    }

    public List<SurveyQuestion> getQuestions() {
        return questions;
    }
}
