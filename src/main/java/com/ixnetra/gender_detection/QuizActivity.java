/*
 * Builds a quiz screen at runtime from the sections and questions that Survey loads from Quiz.xml,
 * and on submit saves the answers through Util. Building and submitting share two maps: one from
 * each question title to its label, and one from each input view (text field, spinner, radio
 * button or check box) to the title it answers. A side map links each "Other" check box to its
 * free-text field. Submit walks the questions in load order and gathers answers by scanning every
 * input view for a matching title; it colours unanswered labels red and saves only when the
 * answered count equals the label count. Both the back key and a finished submit end the activity
 * through a dialog.
 */
package com.ixnetra.gender_detection;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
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

public class QuizActivity extends AppCompatActivity {

    /**
     * Survey reads the quiz definition from this name in onCreate.
     */
    private String QUIZ_FILE_NAME = "Quiz.xml";
    /**
     * Set on each complete submit to <millis>_<androidId>_Quiz_Response.txt, so each submit writes
     * a new file.
     */
    private String RESPONSE_FILE;
    private final String QUIZ_RESPONSE_FILE = "Quiz_Response.txt";
    /**
     * Id from the launching intent with spaces turned into underscores; it goes into the file name
     * and is shown as the completion code.
     */
    private String androidId;
    private final Util util = new Util();
    private Survey survey;
    private final String INCOMPLETE_SURVEY_MESSAGE = "Please complete the Quiz.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        // The launching intent must carry a "unique_id" string extra. Replacing spaces keeps the
        // file name free of them, e.g. "ab cd" becomes "ab_cd".
        androidId = getIntent().getStringExtra("unique_id").replaceAll(" ", "_");

        survey = new Survey(getApplicationContext());
        // Must run before getSurveySections so that the sections are filled in.
        survey.populateSurveySection(QUIZ_FILE_NAME);

        // Declared final so the submit listener below can read it.
        final List<SurveySection> surveySections = survey.getSurveySections();

        /* Used to store text views of all questions. These are used to set the color of the text views when
         the submit button is clicked. This facilitates highlighting of the whole question if response for it
         is missing.
         Key: String - Question
         Value: Object - Text View Object
        */
        final Map<String, Object> surveyQuestionViewsMap = new HashMap<>();

        final LinearLayout mainLayout = findViewById(R.id.survey_layout);

        // Used to keep track of different interactive UI element (like radio buttons, check boxes, text boxes EditText) and their assoc. questions.
        // This when used in conjuction with the surveyQuestionViewsMap above, is to set the color of the question (in case it is missing), when submit is clicked.
        final Map<Object, String> interactiveViews = new HashMap<>();
        // Maps each "Other" check box to its text field, so submit can save the typed text instead
        // of the word Other.
        final Map<Object, Object> interactiveViewsOtherOption = new HashMap<>();

        // Views are appended to mainLayout in section order, then question order, which is the
        // same order submit walks.
        for (SurveySection surveySection : surveySections) {

            // Inflated without attaching, then added explicitly, so the layout params come from
            // mainLayout but the order stays under this loop's control.
            View view = LayoutInflater.from(this).inflate(R.layout.survey_section, mainLayout, false);
            TextView section_title = view.findViewById(R.id.section_title);
            section_title.setText(surveySection.getSurveyTitle().toUpperCase());
            section_title.setTextSize(20);
            mainLayout.addView(view);

            for (SurveyQuestion surveyQuestion : surveySection.getQuestions()) {

                String surveyQuestionString = surveyQuestion.getTitle();

                // The response type string picks the widget; a type matching none of the four
                // branches gets no view at all.
                if (surveyQuestion.getResponseType().equals("text")) {
                    view = LayoutInflater.from(this).inflate(R.layout.survey_text_question, mainLayout, false);
                    TextView textQuestion = view.findViewById(R.id.text_question);
                    textQuestion.setText(surveyQuestionString);
                    textQuestion.setTextSize(16);
                    // Keyed by the plain title, without the "?" that other types add to the label,
                    // because submit looks labels up by the plain title.
                    surveyQuestionViewsMap.put(surveyQuestionString, textQuestion);

                    TextView editTextResponse = view.findViewById(R.id.text_response);
                    editTextResponse.setWidth(500);
                    editTextResponse.setFocusableInTouchMode(false);
                    editTextResponse.setTextSize(16);
                    interactiveViews.put(editTextResponse, surveyQuestionString);
                    mainLayout.addView(view);
                } else if (surveyQuestion.getResponseType().equals("number")) {
                    view = LayoutInflater.from(this).inflate(R.layout.survey_range_question, mainLayout, false);
                    TextView rangeQuestion = view.findViewById(R.id.range_question);
                    rangeQuestion.setText(surveyQuestionString + "?");
                    rangeQuestion.setTextSize(16);
                    surveyQuestionViewsMap.put(surveyQuestionString, rangeQuestion);

                    Spinner rangeOptions = view.findViewById(R.id.range_options);

                    List<String> list = new ArrayList<>();

                    /*
                    Assumption: range is represented in the format: 0-100 where first number is the lower limit, and
                    the second number is the upper limit of the range displayed in the number drop down on the UI.
                     */
                    String[] rangeTokens = surveyQuestion.getResponses().getOptions().get(0).split("-");
                    Integer minRange = Integer.parseInt(rangeTokens[0]);
                    Integer maxRange = Integer.parseInt(rangeTokens[1]);
                    for (int i = minRange; i<=maxRange; i++) {
                        list.add(Integer.toString(i));
                    }

                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    rangeOptions.setAdapter(dataAdapter);
                    // A spinner with entries always has a selected item, so a number question
                    // always counts as answered at submit.
                    interactiveViews.put(rangeOptions, surveyQuestionString);
                    mainLayout.addView(view);
                } else if (surveyQuestion.getResponseType().equals("singleSelect")) {
                    view = LayoutInflater.from(this).inflate(R.layout.survey_single_select_question, mainLayout, false);
                    TextView singleSelectQuestion = view.findViewById(R.id.single_select_question);
                    singleSelectQuestion.setText(surveyQuestionString + "?");
                    singleSelectQuestion.setTextSize(16);
                    surveyQuestionViewsMap.put(surveyQuestionString, singleSelectQuestion);

                    RadioGroup radioGroup = view.findViewById(R.id.single_select_options);
                    for (int i = 0; i < surveyQuestion.getResponses().getOptions().size(); i++) {
                        RadioButton radioButton = new RadioButton(this);
                        // Ids are the option index, so they restart at 0 in each question; each
                        // question's RadioGroup keeps at most one of its buttons checked.
                        radioButton.setId(i);
                        radioButton.setText(surveyQuestion.getResponses().getOptions().get(i));

                        interactiveViews.put(radioButton, surveyQuestionString);
                        radioGroup.addView(radioButton);
                    }
                    mainLayout.addView(view);
                } else if (surveyQuestion.getResponseType().equals("multiSelect")) {
                    view = LayoutInflater.from(this).inflate(R.layout.survey_multi_select_question, mainLayout, false);
                    TextView multiSelectQuestion = view.findViewById(R.id.multi_select_question);
                    multiSelectQuestion.setText(surveyQuestionString + "?");
                    multiSelectQuestion.setTextSize(16);
                    surveyQuestionViewsMap.put(surveyQuestionString, multiSelectQuestion);

                    LinearLayout checkBoxLayout = view.findViewById(R.id.multi_select_options);
                    for (int i = 0; i < surveyQuestion.getResponses().getOptions().size(); i++) {
                        String option = surveyQuestion.getResponses().getOptions().get(i);
                        // Options fall into three kinds: "none" clears the rest, "other" adds a
                        // text field, and any other option clears "none". Matching ignores case.
                        if (option.equalsIgnoreCase("other") || option.equalsIgnoreCase("none")) {

                            if (option.equalsIgnoreCase("none")) {
                                final CheckBox checkBox = new CheckBox(this);
                                checkBox.setPadding(50, 10, 50, 0);
                                checkBox.setId(i);
                                checkBox.setText(surveyQuestion.getResponses().getOptions().get(i));

                                /*
                                    In case "none" is selected, uncheck other checkboxes.
                                 */
                                checkBox.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Unchecks every box of this question except None.
                                        // setChecked does not fire click listeners, so an Other
                                        // box cleared here keeps its text field shown, which is
                                        // why the Other listener reads the box state.
                                        for (Object currentInteractiveObject : interactiveViews.keySet()) {
                                            if (interactiveViews.get(currentInteractiveObject).equals(surveyQuestionString)) {
                                                // The cast holds only if every view stored under
                                                // this title is a check box, so titles must be
                                                // unique across the quiz.
                                                CheckBox currentCheckBox = (CheckBox) currentInteractiveObject;
                                                if (!currentCheckBox.getText().toString().equalsIgnoreCase("none"))
                                                    currentCheckBox.setChecked(false);
                                            }
                                        }
                                    }
                                });

                                interactiveViews.put(checkBox, surveyQuestionString);
                                checkBoxLayout.addView(checkBox);

                            } else {
                                // A LinearLayout is horizontal by default, so the box and its text
                                // field sit on one row.
                                final LinearLayout linearLayout = new LinearLayout(this);

                                final EditText editTextResponse = new EditText(this);
                                editTextResponse.setWidth(500);
                                editTextResponse.setFocusableInTouchMode(true);
                                // Hidden until the box is checked.
                                editTextResponse.setVisibility(View.GONE);

                                final CheckBox checkBox = new CheckBox(this);
                                checkBox.setPadding(50, 10, 50, 0);
                                checkBox.setId(i);
                                checkBox.setText(surveyQuestion.getResponses().getOptions().get(i));

                                checkBox.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The box's own state toggles the textfield, as "none" may have unchecked it without a click
                                        if (checkBox.isChecked()) {
                                            editTextResponse.setVisibility(View.VISIBLE);

                                        } else {
                                            // Clearing on uncheck means checking the box again
                                            // starts with an empty field.
                                            editTextResponse.setText("");
                                            editTextResponse.setVisibility(View.GONE);
                                        }

                                         /*
                                            In case other is selected, uncheck "none" option.
                                         */
                                        for (Object currentInteractiveObject : interactiveViews.keySet()) {
                                            if (interactiveViews.get(currentInteractiveObject).equals(surveyQuestionString)) {
                                                CheckBox currentCheckBox = (CheckBox) currentInteractiveObject;
                                                if (currentCheckBox.getText().toString().equalsIgnoreCase("none"))
                                                    currentCheckBox.setChecked(false);
                                            }
                                        }
                                    }
                                });

                                interactiveViews.put(checkBox, surveyQuestionString);
                                // Submit uses this link to swap the word Other for the typed text.
                                interactiveViewsOtherOption.put(checkBox, editTextResponse);

                                linearLayout.addView(checkBox);
                                linearLayout.addView(editTextResponse);
                                checkBoxLayout.addView(linearLayout);
                            }
                        } else {
                            // Plain option: it only needs to clear None when clicked.
                            final CheckBox checkBox = new CheckBox(this);
                            checkBox.setPadding(50, 10, 50, 0);
                            checkBox.setId(i);
                            checkBox.setText(surveyQuestion.getResponses().getOptions().get(i));

                            /*
                                In case any other checkbox option is selected, uncheck "none" option.
                             */
                            checkBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    for (Object currentInteractiveObject : interactiveViews.keySet()) {
                                        if (interactiveViews.get(currentInteractiveObject).equals(surveyQuestionString)) {
                                            CheckBox currentCheckBox = (CheckBox) currentInteractiveObject;
                                            if (currentCheckBox.getText().toString().equalsIgnoreCase("none"))
                                                currentCheckBox.setChecked(false);
                                        }
                                    }
                                }
                            });

                            interactiveViews.put(checkBox, surveyQuestionString);
                            checkBoxLayout.addView(checkBox);
                        }
                    }
                    mainLayout.addView(view);
                }
            }
        }

        // Added after every section, so the button is the last view on the screen.
        Button submitButton = new Button(this);
        submitButton.setText("Submit");
        mainLayout.addView(submitButton);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // One entry per answered question, in the form "title : answers", in quiz order.
                List<String> list = new ArrayList<>();

                for (SurveySection surveySection : surveySections) {
                    for (SurveyQuestion surveyQuestion : surveySection.getQuestions()) {

                        String question = surveyQuestion.getTitle();
                        // Built up by appending each non-empty answer followed by ";".
                        String response = "";

                        // Scans every input in the quiz, not only this question's;
                        // getResponseToQuestion returns "" for other questions' inputs and for
                        // unchecked boxes. For example, A checked plus Other checked with "xyz"
                        // typed gives "A;xyz;" in HashMap order, which may differ from the screen
                        // order.
                        for (Object currentInteractiveObject : interactiveViews.keySet()) {
                            String currentResponse = getResponseToQuestion(question, currentInteractiveObject, interactiveViews, interactiveViewsOtherOption);
                            if (!currentResponse.equals(""))
                                response += currentResponse + ";";
                        }

                        // An unanswered question raises a toast and a red label and is left out of
                        // list, so several missing answers raise several toasts. "Participant Id:"
                        // is exempt and is saved even when empty.
                        if (response.equals("") && !question.equals("Participant Id:")) {
                            Toast.makeText(getApplicationContext(), INCOMPLETE_SURVEY_MESSAGE,
                                    Toast.LENGTH_LONG).show();

                            // set color of the corresponding question in the mapping when no response was recorded and submit was clicked.
                            ((TextView) surveyQuestionViewsMap.get(question)).setTextColor(Color.RED);

                            continue;
                        }
                        // Resets the label to black in case an earlier attempt turned it red.
                        list.add(question + " : " + response);
                        ((TextView) surveyQuestionViewsMap.get(question)).setTextColor(Color.BLACK);
                    }
                }

                // Saves only when every label has an entry. For example, with 10 labels and one
                // unanswered, list holds 9 and nothing is saved, so the user can answer it and tap
                // Submit again.
                if (list.size() == surveyQuestionViewsMap.size()) {
                    // The current time in milliseconds keeps the names of repeated submits from
                    // the same id apart.
                    RESPONSE_FILE = System.currentTimeMillis() + "_" + androidId + "_" + QUIZ_RESPONSE_FILE;
                    util.saveResponseAndUploadFile(getApplicationContext().getFilesDir(), list, RESPONSE_FILE);
                    // Shown after the save call, and its Ok button closes the activity.
                    showDialogAfterExperimentCompletion();
                }
            }
        });
    }

    /**
     * Not cancelable, so the completion code stays on screen until Ok is tapped, which finishes
     * the activity.
     */
    private void showDialogAfterExperimentCompletion() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setCancelable(false).setMessage("Thank you for your time. If asked, please enter the following unique survey completion code: " + androidId).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        }).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the activity closes only if the user confirms
        // in the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialogBeforeExit();
            return true;
        }
        // Every other key keeps its default handling.
        return super.onKeyDown(keyCode, event);
    }

    private void showDialogBeforeExit() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // Yes finishes the activity. No has an empty handler, so the dialog's own dismissal on a
        // button tap simply returns to the quiz.
        dialog.setCancelable(false).setMessage("Are you sure you want to exit?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        }).show();
    }

    /**
     * Returns what one input view holds as an answer to the given question, or "" when the view
     * belongs to another question, is unchecked, or holds no text.
     */
    private String getResponseToQuestion(String question, Object currentInteractiveObject, Map<Object, String> interactiveViews, Map<Object, Object> interactiveViewsOtherOption) {
        String response = "";
        // Title match ignores case here, while the check box listeners compare titles exactly.
        if ((interactiveViews.get(currentInteractiveObject)).equalsIgnoreCase(question)) {
            if (currentInteractiveObject instanceof EditText) {
                EditText editTextResponse = (EditText) currentInteractiveObject;
                response = editTextResponse.getText().toString();
            } else if (currentInteractiveObject instanceof Spinner) {
                Spinner rangeOptions = (Spinner) currentInteractiveObject;
                // The spinner's current item is always taken, whether or not the user changed it.
                response = rangeOptions.getSelectedItem().toString();
            } else if (currentInteractiveObject instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) currentInteractiveObject;
                // Only the checked button in the group gives an answer; the others return "".
                if (radioButton.isChecked())
                    response = radioButton.getText().toString();
            } else if (currentInteractiveObject instanceof CheckBox) {
                CheckBox checkbox = (CheckBox) currentInteractiveObject;
                if (checkbox.isChecked()) {
                    response = checkbox.getText().toString();
                    // A checked Other box yields the typed text, so Other with nothing typed adds
                    // nothing; if it is the only box checked, the question counts as unanswered.
                    if (response.equalsIgnoreCase("other")) {
                        EditText editTextResponse = (EditText) interactiveViewsOtherOption.get(currentInteractiveObject);
                        // Overwriting "Other" text with actual response
                        response = editTextResponse.getText().toString();
                    }
                }
            }
        }
        // Empty string means this view adds nothing; the caller skips it instead of appending ";".
        return response;
    }
}
