/*
 * Parses a survey XML asset into SurveySection objects, each holding SurveyQuestion objects with
 * their SurveyResponses options. The context gives access to the app's assets.
 * populateSurveySection must run before getSurveySections has anything to return. Each call
 * appends to the same list rather than replacing it.
 */
package com.ixnetra.gender_detection.util.survey;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** A survey read from an XML file in the app's assets:
 * <survey><section title=".."><question title=".." responseType=".."><option>..</option>..
 */
public class Survey {

    private final Context context;
    private final List<SurveySection> surveySections = new ArrayList<>();

    public Survey(final Context context) {
        this.context = context;
    }

    /** Reads the sections of the given assets file, with their questions and options, in file order. */
    public void populateSurveySection(final String fileName) {
        // The try-with-resources block closes the asset stream whether parsing succeeds or throws.
        try (InputStream in = context.getAssets().open(fileName)) {
            final NodeList sections = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("section");
            for (int i = 0; i < sections.getLength(); i++) {
                final Element section = (Element) sections.item(i);
                final List<SurveyQuestion> questions = new ArrayList<>();
                // getElementsByTagName matches descendants at any depth, in document order, so
                // each list is gathered under its enclosing element rather than only from direct
                // children.
                final NodeList questionNodes = section.getElementsByTagName("question");
                for (int j = 0; j < questionNodes.getLength(); j++) {
                    final Element question = (Element) questionNodes.item(j);
                    final List<String> options = new ArrayList<>();
                    final NodeList optionNodes = question.getElementsByTagName("option");
                    for (int k = 0; k < optionNodes.getLength(); k++) {
                        // Trimming drops the line breaks and indentation around option text in an
                        // indented file.
                        options.add(optionNodes.item(k).getTextContent().trim());
                    }
                    questions.add(new SurveyQuestion(question.getAttribute("title"),
                            question.getAttribute("responseType"), new SurveyResponses(options)));
                }
                surveySections.add(new SurveySection(section.getAttribute("title"), questions));
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so sections added before it stay in the list
            // and the survey may be partial.
            Log.e("Survey", "Error in reading survey file " + fileName, e);
        }
    }

    public List<SurveySection> getSurveySections() {
        return surveySections;
    }
}
