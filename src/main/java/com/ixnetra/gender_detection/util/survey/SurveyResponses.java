package com.ixnetra.gender_detection.util.survey;

import java.util.List;

/** The options offered for a survey question; a "number" question has one option "min-max". */
public class SurveyResponses {

    private final List<String> options;

    public SurveyResponses(final List<String> options) {
        this.options = options;
    }

    public List<String> getOptions() {
        return options;
    }
}
