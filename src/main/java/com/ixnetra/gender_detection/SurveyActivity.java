/*
 * Builds a survey screen at runtime from a questionnaire file, checks on submit that every
 * question is answered, saves the answers and opens the study screen. onCreate asks Survey for its
 * sections and turns each question into a view chosen by its response type. Every answer-holding
 * view is recorded in a map from view to question title, and each "Other" checkbox is also mapped
 * to its text field. The submit listener uses these maps to read each question's answer through
 * getResponseToQuestion, marks unanswered questions red, and only when all are answered saves the
 * list through Util and starts StudyActivity with the participant details.
 */
package com.ixnetra.gender_detection;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnetra.gender_detection.util.survey.Survey;
import com.ixnetra.gender_detection.util.survey.SurveyQuestion;
import com.ixnetra.gender_detection.util.survey.SurveySection;
import com.ixnetra.gender_detection.util.survey.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Question titles act as keys in every map here, so the screen relies on each title being
 * distinct; duplicates would share views and throw off the completeness count.
 */
public class SurveyActivity extends AppCompatActivity {

    /**
     * Loaded once in onCreate; its sections are read both to build the views and again on submit,
     * in the same order.
     */
    private Survey survey;
    /**
     * The age, gender and phone-holding values are set only in the submit handler, from answers
     * whose titles contain matching words, and then passed to StudyActivity as extras.
     */
    private String age;
    private String gender;
    private String phoneHoldingPosition;
    /**
     * Assigned only while a "text" question is being built, so it stays null if the questionnaire
     * has none; it is reused as the participant id in the response list, the file name and the
     * intent.
     */
    private String androidId;
    private final Util util = new Util();
    /**
     * File name passed to Survey.populateSurveySection to load the sections and questions.
     */
    private String SURVEY_FILE_NAME = "Questionnaire.xml";
    private final String SURVEY_RESPONSE_FILE = "Survey_Response.txt";
    /**
     * Built on submit from the current time in milliseconds, the device id and
     * SURVEY_RESPONSE_FILE, e.g. "<millis>_A1B2_Survey_Response.txt".
     */
    private String RESPONSE_FILE;
    private final String INCOMPLETE_SURVEY_MESSAGE = "Please complete the survey.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain survey_layout, which receives every section, question and the
        // submit button in the order they are added.
        setContentView(R.layout.activity_survey);

        survey = new Survey(getApplicationContext());
        survey.populateSurveySection(SURVEY_FILE_NAME);

        // Get all the questions in the survey
        final List<SurveySection> surveySections = survey.getSurveySections();
        // Maps each question title to the TextView showing it; it is used to recolour the title
        // and its size is the number of questions that must be answered.
        final Map<String, Object> surveyQuestionViewsMap = new HashMap<>();

        // Layout to hold all questions
        final LinearLayout layout = findViewById(R.id.survey_layout);

        // Map in which key is the view object consisting of user response and value is the question
        final Map<View, String> mInteractiveViews = new HashMap<>();
        // Map in which key is the checkbox of option "Other" and value is the EditText holding the user response
        final Map<View, View> mInteractiveViewsOtherOption = new HashMap<>();

        /* Iterate over each section
            Create a Section_layout for each survey section and set the section name
            Under each section layout create question layout and set the question
            Under each question layout add the user response element - TextView for text fields, Spinner for number fields,
                RadioButton for single select fields and CheckBox for multi select fields
        */
        for(final SurveySection section : surveySections){
            // Passing the parent while leaving attachToRoot false gives the view layout params
            // from the parent, so it can then be added with addView.
            final View view = LayoutInflater.from(this).inflate(R.layout.survey_section, layout, false);
            final TextView sectionTitleTextView = view.findViewById(R.id.section_title);
            sectionTitleTextView.setText(section.getSurveyTitle().toUpperCase());
            sectionTitleTextView.setTextSize(20);
            layout.addView(view);

            for(final SurveyQuestion question : section.getQuestions()){
                final String surveyQuestionString = question.getTitle();
                // A "text" question is read-only: its field shows the device's ANDROID_ID
                // upper-cased, with a leading tab.
                if (question.getResponseType().equals("text")){
                    final View questionView = LayoutInflater.from(this).inflate(R.layout.survey_text_question, layout, false);
                    final TextView textQuestion = questionView.findViewById(R.id.text_question);
                    textQuestion.setText(surveyQuestionString);
                    textQuestion.setTextSize(16);
                    surveyQuestionViewsMap.put(surveyQuestionString, textQuestion);

                    final TextView textResponse = questionView.findViewById(R.id.text_response);
                    textResponse.setWidth(500);
                    // Not focusable in touch mode, so the user cannot edit the id shown.
                    textResponse.setFocusableInTouchMode(false);
                    androidId = Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID).toUpperCase();
                    textResponse.setText("\t" + androidId);
                    textResponse.setTextSize(16);
                    mInteractiveViews.put(textResponse, surveyQuestionString);
                    layout.addView(questionView);
                }else if(question.getResponseType().equals("number")) {
                    final View rangeQuestionView = LayoutInflater.from(this).inflate(R.layout.survey_range_question, layout, false);
                    final TextView rangeQuestion = rangeQuestionView.findViewById(R.id.range_question);
                    rangeQuestion.setText(surveyQuestionString + "?");
                    rangeQuestion.setTextSize(16);
                    surveyQuestionViewsMap.put(surveyQuestionString, rangeQuestion);

                    final Spinner rangeOptions = rangeQuestionView.findViewById(R.id.range_options);

                    final List<String> range = new ArrayList<>();
                    // Splitting on "-" means only the first two parts are read, so a bound written
                    // with a minus sign would be misread.
                    final String[] split = question.getResponses().getOptions().get(0).split("-");
                    final Integer start = Integer.parseInt(split[0]);
                    final Integer end = Integer.parseInt(split[1]);
                    for (int i = start; i <= end; i++) {
                        range.add(Integer.toString(i));
                    }
                    final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                            android.R.layout.simple_spinner_item, range);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    rangeOptions.setAdapter(dataAdapter);
                    // Only the spinner is registered; it keeps a selected item, so a number
                    // question with a non-empty range always has an answer.
                    mInteractiveViews.put(rangeOptions, surveyQuestionString);
                    layout.addView(rangeQuestionView);
                }else if (question.getResponseType().equals("singleSelect")) {
                    final View singleSelectQuestionView = LayoutInflater.from(this).inflate(R.layout.survey_single_select_question, layout, false);
                    final TextView singleSelectedQuestion = singleSelectQuestionView.findViewById(R.id.single_select_question);
                    singleSelectedQuestion.setText(surveyQuestionString + "?");
                    singleSelectedQuestion.setTextSize(16);
                    surveyQuestionViewsMap.put(surveyQuestionString, singleSelectedQuestion);
                    final RadioGroup radioGroup = singleSelectQuestionView.findViewById(R.id.single_select_options);
                    for(int i =0; i<question.getResponses().getOptions().size(); i++){
                        final RadioButton radioButton = new RadioButton(this);
                        // Ids 0..n-1 are distinct within this group, which the RadioGroup uses to
                        // track the checked button; the same ids repeat in other questions'
                        // groups.
                        radioButton.setId(i);
                        radioButton.setText(question.getResponses().getOptions().get(i));
                        // Each button is registered on its own, so on submit only the checked one
                        // yields text.
                        mInteractiveViews.put(radioButton, surveyQuestionString);
                        radioGroup.addView(radioButton);
                    }
                    layout.addView(singleSelectQuestionView);
                }else if (question.getResponseType().equals("multiSelect")) {
                    final View multiSelectQuestionView = LayoutInflater.from(this).inflate(R.layout.survey_multi_select_question, layout, false);
                    final TextView multiSelectQuestion = multiSelectQuestionView.findViewById(R.id.multi_select_question);
                    multiSelectQuestion.setText(surveyQuestionString + "?");
                    multiSelectQuestion.setTextSize(16);
                    surveyQuestionViewsMap.put(surveyQuestionString, multiSelectQuestion);
                    final LinearLayout multiSelectOptions = multiSelectQuestionView.findViewById(R.id.multi_select_options);

                    for(int i=0; i<question.getResponses().getOptions().size(); i++){
                        final String multiSelectOption = question.getResponses().getOptions().get(i);
                        if(multiSelectOption.equalsIgnoreCase("other") || multiSelectOption.equalsIgnoreCase("none")){
                            if(multiSelectOption.equalsIgnoreCase("none")) {
                                final CheckBox checkBox = new CheckBox(this);
                                checkBox.setPadding(50, 10, 50, 0);
                                checkBox.setId(i);
                                checkBox.setText(question.getResponses().getOptions().get(i));
                                mInteractiveViews.put(checkBox, surveyQuestionString);
                                multiSelectOptions.addView(checkBox);
                                checkBox.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Clicking "None" clears every other checkbox of the same
                                        // question, whether the click checked or unchecked it; the
                                        // cast is sound because a multiSelect question registers
                                        // only checkboxes.
                                        for (final View view : mInteractiveViews.keySet()) {
                                            if (mInteractiveViews.get(view).equals(surveyQuestionString)) {
                                                final CheckBox currentCheckbox = (CheckBox) view;
                                                if(!currentCheckbox.getText().toString().equalsIgnoreCase("none")){
                                                    currentCheckbox.setChecked(false);
                                                }
                                            }
                                        }
                                    }
                                });
                            }else if(multiSelectOption.equalsIgnoreCase("other")){
                                // "Other" sits in a row with an EditText that is hidden until the
                                // box is checked.
                                LinearLayout linearLayout = new LinearLayout(this);
                                final EditText editText = new EditText(this);
                                editText.setWidth(500);
                                editText.setFocusableInTouchMode(true);
                                editText.setVisibility(View.GONE);

                                final CheckBox checkBox = new CheckBox(this);
                                checkBox.setPadding(50, 10, 50, 0);
                                checkBox.setId(i);
                                checkBox.setText(question.getResponses().getOptions().get(i));
                                checkBox.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The box's own state, as "None" may have unchecked it without a click
                                        if(checkBox.isChecked()) {
                                            editText.setVisibility(View.VISIBLE);
                                        }else{
                                            // Clearing the text on uncheck keeps an old entry from
                                            // reappearing if the box is checked again.
                                            editText.setText("");
                                            editText.setVisibility(View.GONE);
                                        }

                                        // Checking or unchecking "Other" clears the same
                                        // question's "None" box, the mirror of the "None"
                                        // listener.
                                        for (final View view : mInteractiveViews.keySet()) {
                                            if (mInteractiveViews.get(view).equals(surveyQuestionString)) {
                                                final CheckBox currentCheckbox = (CheckBox) view;
                                                if(currentCheckbox.getText().toString().equalsIgnoreCase("none")){
                                                    currentCheckbox.setChecked(false);
                                                }
                                            }
                                        }
                                    }
                                });
                                mInteractiveViews.put(checkBox, surveyQuestionString);
                                // Links the "Other" box to its field so getResponseToQuestion can
                                // return the typed text instead of the label "Other".
                                mInteractiveViewsOtherOption.put(checkBox, editText);
                                linearLayout.addView(checkBox);
                                linearLayout.addView(editText);
                                multiSelectOptions.addView(linearLayout);
                            }
                        }else{
                            // Plain options only clear "None" when clicked; they never affect each
                            // other.
                            final CheckBox checkBox = new CheckBox(this);
                            checkBox.setPadding(50, 10, 50, 0);
                            checkBox.setId(i);
                            checkBox.setText(question.getResponses().getOptions().get(i));
                            mInteractiveViews.put(checkBox, surveyQuestionString);
                            multiSelectOptions.addView(checkBox);
                            checkBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    for (final View view : mInteractiveViews.keySet()) {
                                        if (mInteractiveViews.get(view).equals(surveyQuestionString)) {
                                            final CheckBox currentCheckbox = (CheckBox) view;
                                            if(currentCheckbox.getText().toString().equalsIgnoreCase("none")){
                                                currentCheckbox.setChecked(false);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                    layout.addView(multiSelectQuestionView);
                }
            }
        }

        // Button which the user clicks when the entire survey is complete
        final Button submit = new Button(this);
        submit.setText("Submit");
        layout.addView(submit);

        /* Iterate over all survey responses
            - update the age, gender, phoneHoldingPosition class variables
            - change question color to red if incomplete
            - add question + user response to responseList
            - generate name for response file, then save and upload the file
        */
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilt on every click, so a failed submit leaves no stale entries for the next
                // attempt.
                final List<String> responseList = new ArrayList<>();
                for(final SurveySection surveySection : surveySections){
                    for(final SurveyQuestion question : surveySection.getQuestions()){
                        final String surveyQuestion = question.getTitle();
                        String userResponse = "";
                        // Every registered view is tried for every question; getResponseToQuestion
                        // returns an empty string for views of other questions and for unselected
                        // options.
                        for(final View view : mInteractiveViews.keySet()){
                            final String response = getResponseToQuestion(surveyQuestion, view, mInteractiveViews, mInteractiveViewsOtherOption);
                            if(!response.equals("")){
                                // Answers are joined with a trailing ";" each, in HashMap key
                                // order, so several checked options, e.g. "Walking;Running;", are
                                // not guaranteed to follow the option order.
                                userResponse += (response + ";");
                                // Case-sensitive substring tests on the title, tried in this
                                // order; for a multi-select question the last answer read wins.
                                if(surveyQuestion.contains("age")){
                                    age = response;
                                } else if(surveyQuestion.contains("gender")){
                                    gender = response;
                                } else if(surveyQuestion.contains("phone holding")){
                                    phoneHoldingPosition = response;
                                }
                            }
                        }
                        // The participant id question is exempt because its answer is taken from
                        // androidId, not read from the view.
                        if(userResponse.equals("") && !surveyQuestion.equals("Participant Id:")){
                            // A toast is shown once for each unanswered question, and the title
                            // turns red to point it out.
                            Toast.makeText(getApplicationContext(), INCOMPLETE_SURVEY_MESSAGE, Toast.LENGTH_LONG).show();
                            TextView sectionQuestion = (TextView)surveyQuestionViewsMap.get(surveyQuestion);
                            sectionQuestion.setTextColor(Color.RED);
                        }else{
                            if(surveyQuestion.equals("Participant Id:")){
                                // Writes the stored androidId, without the tab shown in the field.
                                responseList.add(surveyQuestion + " : " + androidId);
                            }else {
                                responseList.add(surveyQuestion + " : " + userResponse);
                            }
                            TextView sectionQuestion = (TextView)surveyQuestionViewsMap.get(surveyQuestion);
                            // Resets to black so a question fixed since an earlier failed attempt
                            // loses its red marking.
                            sectionQuestion.setTextColor(Color.BLACK);
                        }
                    }
                }

                // Only start the next activity if all questions are answered
                if(responseList.size() == surveyQuestionViewsMap.size()){
                    RESPONSE_FILE = System.currentTimeMillis() + "_" + androidId + "_" + SURVEY_RESPONSE_FILE;
                    // Files are saved under the app's private files directory before the next
                    // screen starts.
                    util.saveResponseAndUploadFile(getApplicationContext().getFilesDir(), responseList, RESPONSE_FILE);

                    final Intent intent = new Intent(getApplicationContext(), StudyActivity.class);
                    intent.putExtra("age", age);
                    intent.putExtra("gender", gender);
                    intent.putExtra("phone_holding_position", phoneHoldingPosition);
                    intent.putExtra("unique_id", androidId);
                    startActivity(intent);
                    // Finishing removes the survey from the back stack, so Back from StudyActivity
                    // does not return to it.
                    finish();
                }
            }
        });
    }

    /** Returns the user response held by the given view if it belongs to the given question, otherwise an empty string.
     * For a checked "Other" option the text of its EditText is returned.
     */
    private String getResponseToQuestion(final String surveyQuestion, final View view, final Map<View, String> mInteractiveViews, final Map<View, View> mInteractiveViewsOtherOption){
        // Empty means "no answer from this view"; the caller skips empty results, so an empty
        // EditText or an unchecked box counts as unanswered.
        String userResponse = "";
        // Unlike the exact title matching elsewhere, this check ignores case.
        if(mInteractiveViews.get(view).equalsIgnoreCase(surveyQuestion)){
            if(view instanceof EditText){
                userResponse = ((EditText)view).getText().toString();
            }else if(view instanceof Spinner){
                // Reads whatever value the spinner currently shows, including its default first
                // item if the user never changed it.
                userResponse = ((Spinner)view).getSelectedItem().toString();
            }else if(view instanceof RadioButton){
                final RadioButton selectedRadioButton = (RadioButton) view;
                if(selectedRadioButton.isChecked()){
                    userResponse = selectedRadioButton.getText().toString();
                }
            }else if(view instanceof CheckBox){
                final CheckBox selectedCheckBox = (CheckBox)view;
                if(selectedCheckBox.isChecked()){
                    userResponse = selectedCheckBox.getText().toString();
                    // A checked "Other" reports the text typed in its field; if the field is empty
                    // the option counts as no answer. "None" can uncheck "Other" without clearing
                    // its field, but the isChecked test above keeps that leftover text out of the
                    // result.
                    if(userResponse.equalsIgnoreCase("other")){
                        userResponse = ((EditText)mInteractiveViewsOtherOption.get(view)).getText().toString();
                    }
                }
            }
        }
        return userResponse;
    }
}
