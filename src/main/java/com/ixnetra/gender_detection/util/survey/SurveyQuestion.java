package com.ixnetra.gender_detection.util.survey;

/** A survey question: its title, its response type ("text", "number", "singleSelect" or "multiSelect")
 * and the responses it offers.
 */
public class SurveyQuestion {

    private final String title;
    private final String responseType;
    private final SurveyResponses responses;

    public SurveyQuestion(final String title, final String responseType, final SurveyResponses responses) {
        this.title = title;
        this.responseType = responseType;
        this.responses = responses;
    }

    public String getTitle() {
        return title;
    }

    public String getResponseType() {
        return responseType;
    }

    public SurveyResponses getResponses() {
        return responses;
    }
}
