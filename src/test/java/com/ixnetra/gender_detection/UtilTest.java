/*
 * Tests Util against StudyServerRule's local upload server, with files in a temporary folder. A
 * saved response must arrive intact, and uploadFile must report 200 only when the file exists and
 * the server answers.
 */
package com.ixnetra.gender_detection;

import com.ixnetra.gender_detection.util.survey.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Rule
    public final StudyServerRule studyServer = new StudyServerRule();
    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void savedResponseFileArrivesWholeAtTheServer() throws Exception {
        // Saving happens before this call returns, but the upload runs on another thread, hence
        // the wait on the copy's length.
        new Util().saveResponseAndUploadFile(dir.getRoot(), Arrays.asList("Q1 : a;", "Q2 : b;c;"), "1_ID_Survey_Response.txt");

        final File saved = new File(dir.getRoot(), "1_ID_Survey_Response.txt");
        assertEquals(Arrays.asList("Q1 : a;", "Q2 : b;c;"), Files.readAllLines(saved.toPath()));
        final File uploaded = studyServer.uploaded("1_ID_Survey_Response.txt");
        StudyServerRule.await(() -> uploaded.length() == saved.length());
        assertEquals(Arrays.asList("Q1 : a;", "Q2 : b;c;"), Files.readAllLines(uploaded.toPath()));
    }

    @Test
    public void uploadGivesNo200WithoutServerOrFile() throws Exception {
        final File file = dir.newFile("log.csv");
        // A freshly created, empty file still uploads with status 200.
        assertEquals(200, new Util().uploadFile(file.getAbsolutePath()));
        // A missing file fails when it is opened, and uploadFile returns -1 before any connection
        // is made.
        assertNotEquals(200, new Util().uploadFile(new File(dir.getRoot(), "missing.csv").getAbsolutePath()));
        studyServer.stop();
        // Once the server is stopped the connection fails, and uploadFile returns -1 as well.
        assertNotEquals(200, new Util().uploadFile(file.getAbsolutePath()));
    }
}
