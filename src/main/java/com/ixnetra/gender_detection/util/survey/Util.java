package com.ixnetra.gender_detection.util.survey;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** Saves response files and uploads files to the study server. */
public class Util {

    // The study server's upload address; the system property "upload.uri" points it elsewhere
    private static final String UPLOAD_URI = "http://localhost:8080/upload";
    private static final String BOUNDARY = "*****GenderDetectionUpload*****";

    /** Writes one response a line to dir/fileName, then uploads that file on another thread. */
    public void saveResponseAndUploadFile(final File dir, final List<String> responses, final String fileName) {
        final File file = new File(dir, fileName);
        try (PrintWriter out = new PrintWriter(file)) {
            for (final String response : responses) {
                out.println(response);
            }
        } catch (IOException e) {
            Log.e("I/O Exception", "Error in saving response file " + fileName);
            return;
        }

        // Start uploading
        new Thread(new Runnable() {
            public void run() {
                uploadFile(file.getAbsolutePath());
            }
        }).start();
    }

    /** Sends the file as the multipart/form-data part "uploaded_file" to the study server.
     * Returns the server's HTTP status, or -1 when the file can't be read or the server can't be reached.
     */
    public int uploadFile(final String path) {
        final File file = new File(path);
        try (FileInputStream in = new FileInputStream(file)) {
            final HttpURLConnection connection = (HttpURLConnection)
                    new URL(System.getProperty("upload.uri", UPLOAD_URI)).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                out.writeBytes("--" + BOUNDARY + "\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\"; filename=\""
                        + file.getName() + "\"\r\n\r\n");
                final byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
            }

            final int responseCode = connection.getResponseCode();
            connection.disconnect();
            return responseCode;
        } catch (IOException e) {
            Log.e("Upload Error", "Error in uploading file " + path + ": " + e.getMessage());
            return -1;
        }
    }
}
