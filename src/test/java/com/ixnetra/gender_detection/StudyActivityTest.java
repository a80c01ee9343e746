/*
 * Drives the reading task under Robolectric. Setup registers shadow accelerometer, uncalibrated
 * gyroscope and uncalibrated magnetometer sensors, opens StudyActivity with the participant's
 * answers as extras and presses the start button. Tests then push sensor events and advance the
 * main looper clock so rows get logged, and they finish through the dialogs. They check the CSV
 * log, its upload to StudyServerRule's local server, the next activity and the wake lock. message
 * and answer are shared with QuizActivityTest, which reads and answers its dialogs the same way.
 */
package com.ixnetra.gender_detection;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StudyActivityTest {

    private static final String THANK_YOU =
            "Thank you for completing the reading task. Next, you will be asked to answer a quiz.";

    @Rule
    public final StudyServerRule studyServer = new StudyServerRule();
    private ShadowSensorManager sensors;
    private ActivityController<StudyActivity> controller;
    private StudyActivity activity;
    private Button button;

    @Before
    public void openReadingTask() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        // send looks each sensor up with getDefaultSensor, so a type left out here has no sensor
        // to send from.
        for (final int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE_UNCALIBRATED,
                Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        // The log file name is built from these extras; "Right hand" appears as "Right_hand" in
        // the name that log() checks.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudyActivity.class)
                .putExtra("age", "25").putExtra("gender", "Female")
                .putExtra("phone_holding_position", "Right hand").putExtra("unique_id", "A1B2C3D4");
        controller = Robolectric.buildActivity(StudyActivity.class, intent).setup();
        activity = controller.get();
        button = activity.findViewById(R.id.startExperiment);
        // Pressing start begins the reading task, and from then on the same button reads "Finish".
        button.performClick();
    }

    /**
     * The event goes to the listeners registered for that sensor. The uncalibrated sensors take
     * six values, and only the first three of them appear in the log rows.
     */
    private void send(final int type, final float... values) {
        final SensorManager manager = activity.getSystemService(SensorManager.class);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(type)).setValues(values).setTimestamp(1).build());
    }

    /** Lets the phone's clock run on, so the log takes a row every 20 ms. */
    private static void record(final int millis) throws InterruptedException {
        // Steps in 20 ms slices, rounding up: record(100) makes 5 steps and record(200) makes 10.
        for (int i = 0; i < millis; i += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void answer(final int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        // Idling runs whatever the click posted to the main looper, so the caller's next check
        // sees its effect.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Expects exactly one file in the files dir, named with digits, then id, holding position,
     * gender and age joined by hyphens, and returns it.
     */
    private File log() {
        final File[] files = activity.getFilesDir().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("\\d+-A1B2C3D4-Right_hand-Female-25\\.csv"));
        return files[0];
    }

    @Test
    public void recordsTheSensorsUploadsTheLogAndOpensTheQuiz() throws Exception {
        assertEquals("Finish", button.getText().toString());
        assertEquals("IMPORTANCE OF SAYING NO", ((TextView) activity.findViewById(R.id.articleTitle)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.article)).getText().toString().startsWith("We agree to many requests"));

        // Each row is a timestamp followed by x, y, z and magnitude for each of the three sensors,
        // 13 columns in all. Here 3,4,0 gives 5.0, 1,2,2 gives 3.0 and 2,3,6 gives 7.0.
        send(Sensor.TYPE_ACCELEROMETER, 3, 4, 0);
        send(Sensor.TYPE_GYROSCOPE_UNCALIBRATED, 1, 2, 2, 0, 0, 0);
        send(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, 2, 3, 6, 0, 0, 0);
        record(200);
        button.performClick();
        assertEquals("Are you sure you want to finish?", message());
        // Declining the finish prompt keeps recording, so the button still reads Finish.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Finish", button.getText().toString());

        // Only the accelerometer changes, to 6,8,0 with magnitude 10.0; the last row below still
        // carries the earlier gyroscope and magnetic readings.
        send(Sensor.TYPE_ACCELEROMETER, 6, 8, 0);
        record(200);
        button.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        final List<String> rows = Files.readAllLines(log().toPath());
        // Two record(200) calls make 20 steps of 20 ms, and the test asks for at least 10 rows.
        assertTrue(rows.size() >= 10);
        for (final String row : rows) {
            assertEquals(row, 13, row.split(",").length);
        }
        assertTrue(rows.stream().anyMatch(row -> row.matches("\\d+,3.0,4.0,0.0,5.0,1.0,2.0,2.0,3.0,2.0,3.0,6.0,7.0")));
        assertTrue(rows.get(rows.size() - 1).matches("\\d+,6.0,8.0,0.0,10.0,1.0,2.0,2.0,3.0,2.0,3.0,6.0,7.0"));

        // The upload is compared right after this wait, so the test relies on the thank-you dialog
        // appearing only once the upload has finished.
        StudyServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && message().equals(THANK_YOU));
        assertArrayEquals(Files.readAllBytes(log().toPath()), Files.readAllBytes(studyServer.uploaded(log().getName()).toPath()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming the thank-you dialog must start QuizActivity with the same id and finish this
        // activity.
        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuizActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("A1B2C3D4", next.getStringExtra("unique_id"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyThenYesUploadsTheLogAndCloses() throws Exception {
        // Five 20 ms steps give the log some rows before the back key is pressed.
        record(100);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Are you sure you want to exit?", message());
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        // Exiting by the back key also uploads the log. A copy not yet written reads as length 0,
        // so the wait also requires a non-zero length before comparing.
        final File uploaded = studyServer.uploaded(log().getName());
        StudyServerRule.await(() -> uploaded.length() > 0 && uploaded.length() == log().length());
        assertArrayEquals(Files.readAllBytes(log().toPath()), Files.readAllBytes(uploaded.toPath()));

        // The wake lock is still held after the activity finishes, and it is released only when
        // the activity is destroyed.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void noServerSaysTheLogIsKeptAndStillOpensTheQuiz() throws Exception {
        // With nothing listening the upload fails, yet the same thank-you dialog and then the quiz
        // must follow.
        studyServer.stop();
        button.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        StudyServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && message().equals(THANK_YOU));
        // After the failure the progress bar is hidden again and the instructions say the log
        // stays on the phone.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.instructions)).getText().toString().endsWith("it is kept on the phone."));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(QuizActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
