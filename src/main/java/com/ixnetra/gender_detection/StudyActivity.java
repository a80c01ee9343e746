/*
 * Runs a standing reading task while logging the phone's motion sensors to a CSV file, then
 * uploads that file and moves the participant on to a quiz. onCreate reads the participant fields
 * from the launching intent, holds a bright screen wake lock, registers accelerometer,
 * uncalibrated gyroscope and uncalibrated magnetometer listeners, and starts a background handler
 * thread. onSensorChanged keeps only the latest reading of each sensor in static fields guarded by
 * sensorLock, and runnableCode on the handler thread samples them into one line per tick. The
 * Start/Finish button opens the writer chain in startDataCollection and, after confirmation,
 * closes it in stopDataCollection, so a stop is only valid after a start that opened the file.
 */
package com.ixnetra.gender_detection;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.ixnetra.gender_detection.util.survey.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class StudyActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Its uploadFile result is compared with 200 to decide whether the log reached its
     * destination.
     */
    private final Util util = new Util();
    /**
     * Writer chain over outFile: out wraps bw, which wraps fw; all are opened in
     * startDataCollection and closed in the stop methods, and stay null until the first start.
     */
    PrintWriter out;
    BufferedWriter bw;
    FileWriter fw;
    File outFile;
    /**
     * Folder created under external storage in onCreate; the log file itself is written to the
     * app's internal files directory instead.
     */
    File dir;
    /**
     * Checked once in onCreate; any permission not yet granted triggers showPermissionDialog.
     */
    public static final String[] PERMISSIONS = { // If there is a need to add more
            // permission then add on this array list
            Manifest.permission.INTERNET,
    };
    private Button startStopButton;
    private TextView title;
    private TextView instructions;
    private TextView articleTitle;
    private TextView article;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    /**
     * PATH is built in onCreate; TRACKER_LOG_FILE is rebuilt on every button press.
     */
    private String PATH;
    private final String PROJECT_DIR = "GENDER_DETECTION";
    private String TRACKER_LOG_FILE;

    /**
     * Filled from the intent extras with spaces turned into underscores, so they can be joined
     * into the log file name; only id is passed on to the quiz.
     */
    private String id;
    private String age;
    private String gender;
    private String position;

    /**
     * Latest reading per axis plus its vector length, static so they are shared by every instance;
     * they start at 0, so rows written before a sensor's first event carry zeros for it.
     */
    private static double RAW_ACC_X = 0;
    private static double RAW_ACC_Y = 0;
    private static double RAW_ACC_Z = 0;
    private static double RAW_ACC_MAG = 0;
    private static double RAW_GYRO_X = 0;
    private static double RAW_GYRO_Y = 0;
    private static double RAW_GYRO_Z = 0;
    private static double RAW_GYR_MAG = 0;
    private static double RAW_MAG_X = 0;
    private static double RAW_MAG_Y = 0;
    private static double RAW_MAG_Z = 0;
    private static double RAW_MAG_MAG = 0;
    /**
     * Guards the static readings so a row never mixes axes from two different events of one
     * sensor.
     */
    private static final Object sensorLock = new Object();
    private SensorManager mSensorManager = null;
    private Sensor mAccelerometer = null;
    private Sensor mGyroscopeUncalibrated = null;
    private Sensor mMagnetometer = null;

    final int TIMER_DELAY = 20; //20ms == 50Hz Polling Frequency
    /**
     * Set true only after the file is opened and sampling is posted; the button and both dialogs
     * branch on it.
     */
    boolean isExperimentRunning = false;

    /**
     * Runs runnableCode off the main thread; created in onCreate, so the stop and destroy paths
     * rely on it being non-null.
     */
    private Handler mHandler; // Reference to a handler
    private HandlerThread mHandlerThread; // Reference to a handler thread, which host the aforementioned handler

    @Override
    @SuppressLint("InvalidWakeLockTag")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);

        Intent intent = getIntent();
        // getStringExtra gives null for a missing extra and replaceAll would then throw, so the
        // launching intent must carry all four keys.
        id = intent.getStringExtra("unique_id").replaceAll(" ", "_");
        age = intent.getStringExtra("age").replaceAll(" ", "_");
        gender = intent.getStringExtra("gender").replaceAll(" ", "_");
        position = intent.getStringExtra("phone_holding_position").replaceAll(" ", "_");

        // Get an instance of the PowerManager
        pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Create a bright wake lock
        wl = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GENDER DETECTION");
        // Acquire wake lock
        wl.acquire();

        // Views must be bound before any start or stop method touches them.
        initializeUI();

        // Creates the folder only if absent; nothing later in this class writes into it.
        PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + PROJECT_DIR + File.separator;
        dir = new File(PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Obtain references to the default accelerometer, uncalibrated gyroscope and uncalibrated magnetometer.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Default sensors of each type; the uncalibrated types report the raw readings without
        // bias correction.
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mGyroscopeUncalibrated = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        // Register sensor listeners at the fastest rate; a separate timer samples the latest values
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        mSensorManager.registerListener(this, mGyroscopeUncalibrated, SensorManager.SENSOR_DELAY_FASTEST);
        mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_FASTEST);

        // Instantiate a Handler Thread
        mHandlerThread = new HandlerThread("SensorService.HandlerThread");
        // Start the thread
        mHandlerThread.start();
        // Create a handler on the thread
        mHandler = new Handler(mHandlerThread.getLooper());

        // Only the first check shows the dialog; the request itself happens when the user presses
        // Ok.
        if (!hasPermissions(getApplicationContext(), PERMISSIONS)) {
            showPermissionDialog();
        }
    }

    /**
     * Request code 1 identifies this request to any permission result callback.
     */
    private void getPermission() {
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }
    }

    /**
     * Returns false at the first permission not granted; a null context, a null array or an empty
     * array all return true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Not cancelable, so the only way to dismiss it is Ok, which always calls getPermission.
     */
    private void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage("Please give necessary permissions to the application")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getPermission();
                    }
                }).show();
    }

    /**
     * Binds views, sets the fixed task text and wires the single button that both starts and
     * finishes the task.
     */
    private void initializeUI(){

        title = findViewById(R.id.title);
        title.setText("Article Reading Task".toUpperCase());

        instructions = findViewById(R.id.instructions);
        instructions.setText("In this task, you are expected to read the article presented to you while maintaining your normal body posture. " +
                "You should stand throughout the task, and refrain from using arm support such as arm rest, table, desk, etc. to support your arm(s) while completing the task. " +
                "Press \"Start\" button in the bottom of the screen when you are ready.");
        instructions.setTypeface(null,Typeface.BOLD);

        articleTitle = findViewById(R.id.articleTitle);

        article = findViewById(R.id.article);

        scrollView = findViewById(R.id.scrollView);

        progressBar = findViewById(R.id.progressBar);

        startStopButton = findViewById(R.id.startExperiment);
        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built on every press, Finish included, but only the start press uses it, because
                // outFile is fixed when the file is opened; e.g. id "P 01" becomes "P_01" in a
                // name such as "<millis>-P_01-hand-female-30.csv".
                TRACKER_LOG_FILE = System.currentTimeMillis() + "-" + id + "-" + position + "-" + gender + "-" + age + ".csv";

                // A press while running never stops directly; it asks for confirmation first.
                if(!isExperimentRunning){
                    startDataCollection();
                }
                else{
                    showDialogForStop();
                }
            }
        });

    }

   /**
    * Normal finish: cancels sampling, closes the writers, resets the button, then uploads and
    * always continues to the quiz dialog.
    */
   private void stopDataCollection(){

        try {
            progressBar.setVisibility(View.VISIBLE);
            // Removing the pending callback first keeps the timer from printing into a closed
            // writer.
            mHandler.removeCallbacks(runnableCode);
            // Flush pushes the last buffered rows to the file before the upload reads it.
            out.flush();
            out.close();
            bw.close();
            fw.close();

            startStopButton.setText("Start");
            isExperimentRunning = false;

            instructions.setText("Thank you for participating in the study.");
            articleTitle.setText("");
            article.setText("");

            // Start uploading
            new Thread(new Runnable() {
                public void run() {
                    final int retCode = util.uploadFile(outFile.getAbsolutePath());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            // Any code other than 200 keeps the file on the device and only adds a
                            // note; the quiz step still follows.
                            if(retCode != 200) {
                                // The log stays on the phone; the participant still goes on to the quiz
                                instructions.setText(instructions.getText() + " The sensor log could not be uploaded; it is kept on the phone.");
                            }
                            showDialogAfterExperimentCompletion();
                        }
                    });
                }
            }).start();

        }
        catch (IOException e) {
            Log.e("I/O Exception", "Error in closing log file");
        }
    }

    /**
     * Back-key exit path: same shutdown and upload as a normal finish, but it clears the texts,
     * shows no quiz and hides the spinner only when the upload returns 200.
     */
    private void stopDataCollectionWithoutProperStop(){

        progressBar.setVisibility(View.VISIBLE);

        try {
            mHandler.removeCallbacks(runnableCode);
            out.flush();
            out.close();
            bw.close();
            fw.close();

            startStopButton.setText("Start");
            isExperimentRunning = false;

            instructions.setText("");
            articleTitle.setText("");
            article.setText("");

            // Start uploading
            new Thread(new Runnable() {
                public void run() {
                    int retCode = util.uploadFile(outFile.getAbsolutePath());
                    if(retCode == 200) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            }).start();

        }
        catch (IOException e) {
            Log.e("I/O Exception", "Error in closing log file");
        }
    }

    /**
     * Shows the article, opens the log file and starts the sampling loop; the running flag is set
     * last, so a failed open leaves the button as Start.
     */
    private void startDataCollection(){

        try {

            // Appends to the current instruction text, so after a failed open, a second Start
            // press appends this paragraph again.
            instructions.setText(instructions.getText() + "\n\nPlease read the article below. When finished, press the \"Finish\" button in the bottom of the screen.\n\n");
            articleTitle.setText("IMPORTANCE OF SAYING NO");
            articleTitle.setTypeface(null, Typeface.BOLD_ITALIC);
            article.setText("We agree to many requests not because we want to do them, but because we don't want to be seen as rude, arrogant, or unhelpful. Often, you have to consider saying no to someone you will interact with again in the future—your co-worker, your spouse, your family, and friends.\n" +
                    "\n" +
                    "Saying no to these people can be particularly difficult because we like them and want to support them. Collaborating with others is an important element of life. The thought of straining the relationship outweighs the commitment of our time and energy.\n" +
                    "\n" +
                    "For this reason, it can be helpful to be gracious in your response. Do whatever favors you can, and be warm-hearted and direct when you have to say no.\n" +
                    "\n" +
                    "But even after we have accounted for these social considerations, many of us still seem to do a poor job of managing the tradeoff between yes and no. We find ourselves over-committed to things that don't meaningfully improve or support those around us, and certainly don't improve our own lives.\n" +
                    "\n" +
                    "Perhaps one issue is how we think about the meaning of yes and no.\n" +
                    "\n" +
                    "The words “yes” and “no” get used in comparison to each other so often that it feels like they carry equal weight in conversation. In reality, they are not just opposite in meaning, but of entirely different magnitudes in commitment.\n" +
                    "\n" +
                    "When you say no, you are only saying no to one option. When you say yes, you are saying no to every other option.\n" +
                    "\n" +
                    "Economist Tim Harford states, “Every time we say yes to a request, we are also saying no to anything else we might accomplish with the time.” Once you have committed to something, you have already decided how that future block of time will be spent.\n" +
                    "\n" +
                    "In other words, saying no saves you time in the future. Saying yes costs you time in the future. No is a form of time credit. You retain the ability to spend your future time however you want. Yes is a form of time debt. You have to pay back your commitment at some point.\n" +
                    "\n" +
                    "No is a decision. Yes is a responsibility.\n\n\n\n\n");

            // Open the file
            outFile = new File(getApplicationContext().getFilesDir(), TRACKER_LOG_FILE);
            // Opened in append mode; if a file with the same name already exists, new rows are
            // added after its old ones.
            fw = new FileWriter(outFile, true);
            bw = new BufferedWriter(fw);
            out = new PrintWriter(bw);

            // Start capturing
            mHandler.post(runnableCode); // Processes stored in queue on another thread, not Main thread
            // Button now reads Finish and the next press goes to showDialogForStop.
            startStopButton.setText("Finish");
            isExperimentRunning = true;

        } catch (IOException e) {
            Log.e("I/O Exception", "Error in opening log file"+e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Called for each registered sensor; only the branch matching the event's sensor type updates
     * its four fields.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent){

        synchronized (sensorLock){

            switch(sensorEvent.sensor.getType()){
                case Sensor.TYPE_ACCELEROMETER: {

                    // values[0..2] are the x, y and z axes in the sensor's frame.
                    RAW_ACC_X = sensorEvent.values[0];
                    RAW_ACC_Y = sensorEvent.values[1];
                    RAW_ACC_Z = sensorEvent.values[2];

                    // Euclidean length of the three axes, e.g. (3, 4, 0) gives sqrt(9 + 16 + 0) =
                    // 5; a phone at rest reads about 9.81 because gravity is included.
                    RAW_ACC_MAG = Math.sqrt((RAW_ACC_X * RAW_ACC_X) + (RAW_ACC_Y * RAW_ACC_Y) + (RAW_ACC_Z * RAW_ACC_Z));
                    break;
                }
                case Sensor.TYPE_GYROSCOPE_UNCALIBRATED: {

                    // The uncalibrated gyroscope also reports bias estimates after the first three
                    // values; only the raw rates are kept.
                    RAW_GYRO_X = sensorEvent.values[0];
                    RAW_GYRO_Y = sensorEvent.values[1];
                    RAW_GYRO_Z = sensorEvent.values[2];

                    RAW_GYR_MAG = Math.sqrt((RAW_GYRO_X * RAW_GYRO_X) + (RAW_GYRO_Y * RAW_GYRO_Y) + (RAW_GYRO_Z * RAW_GYRO_Z));
                    break;
                }
                case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:{

                    // The uncalibrated magnetometer likewise carries bias values after index 2,
                    // which are not logged.
                    RAW_MAG_X = sensorEvent.values[0];
                    RAW_MAG_Y = sensorEvent.values[1];
                    RAW_MAG_Z = sensorEvent.values[2];

                    RAW_MAG_MAG = Math.sqrt((RAW_MAG_X * RAW_MAG_X) + (RAW_MAG_Y * RAW_MAG_Y) + (RAW_MAG_Z * RAW_MAG_Z));
                    break;
                }
            }
        }
    }

    /**
     * Accuracy changes are neither logged nor used to filter readings.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        //Do nothing
    }

    /**
     * Builds one CSV row of 13 columns with no header: timestamp in ms, then x, y, z and magnitude
     * for accelerometer, gyroscope and magnetometer in that order.
     */
    private String getSensordata() {

        // Held for the whole row so all twelve values come from one consistent moment.
        synchronized (sensorLock) {

            String sensordata = System.currentTimeMillis() + ",";

            sensordata = sensordata + RAW_ACC_X + "," + RAW_ACC_Y + "," + RAW_ACC_Z + ","
                    + RAW_ACC_MAG + ",";

            sensordata = sensordata + RAW_GYRO_X + "," + RAW_GYRO_Y + "," + RAW_GYRO_Z + ","
                    + RAW_GYR_MAG + ",";

            sensordata = sensordata + RAW_MAG_X + "," + RAW_MAG_Y + "," + RAW_MAG_Z + ","
                    + RAW_MAG_MAG;

            return sensordata;
        }
    }

    /**
     * Runs on the handler thread: writes one row, then re-posts itself, forming the sampling loop
     * until removeCallbacks cancels it.
     */
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            appendFile(getSensordata());
            // Repeat after the polling delay
            try {
                // Delay is counted from after the write, so the real period is 20 ms plus the time
                // of the write, at most 50 rows per second.
                mHandler.postDelayed(this, TIMER_DELAY); // Stores processes in queue
            } catch(Exception e){
                Log.e("Sensor Capture Error", "Handler Error");
            }
        }
    };

    /**
     * Synchronized on the activity so concurrent callers cannot interleave their lines.
     */
    private synchronized boolean appendFile(String sensorData){

        try {
            // PrintWriter reports write failures through checkError rather than by throwing, so
            // the catch below only sees runtime exceptions.
            out.println(sensorData);
            return true;
        } catch (Exception e) {
            Log.e("Keypad File I/O Error", e.getMessage());
            return false;
        }
    }

    /**
     * Stops the loop, unregisters all three sensors, ends the thread and releases the wake lock
     * taken in onCreate.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        mHandler.removeCallbacks(runnableCode);
        mSensorManager.unregisterListener(this);
        mHandlerThread.quit();
        wl.release();
    }

    /**
     * Acquired in onCreate to keep the screen bright during reading; released only in onDestroy.
     */
    private PowerManager pm;
    private PowerManager.WakeLock wl;

    /**
     * Back is consumed and always returns true, so the system never closes the screen without the
     * exit dialog; other keys keep default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                showDialogBeforeExit();
                return true;
            }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The flag is checked again on Yes because the state may have changed while the dialog was
     * open.
     */
    private void showDialogForStop(){
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage("Are you sure you want to finish?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(isExperimentRunning){
                            stopDataCollection();
                        }
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).show();
    }

    /**
     * Yes always finishes the activity; it stops and uploads first only if a recording is running.
     */
    private void showDialogBeforeExit(){
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage("Are you sure you want to exit?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(isExperimentRunning){
                            StudyActivity.this.stopDataCollectionWithoutProperStop();
                        }
                        StudyActivity.this.finish();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).show();
    }

    /**
     * Shown after every normal finish, whatever the upload result; only id is passed on, and
     * finish keeps Back on the quiz from returning to this task.
     */
    private void showDialogAfterExperimentCompletion(){
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage("Thank you for completing the reading task. Next, you will be asked to answer a quiz.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(getApplicationContext(), QuizActivity.class);
                        intent.putExtra("unique_id", id);
                        StudyActivity.this.startActivity(intent);
                        StudyActivity.this.finish();
                    }
                }).show();
    }
}
