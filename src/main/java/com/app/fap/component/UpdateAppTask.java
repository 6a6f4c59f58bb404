/*
 * Downloads an APK, off the main thread, from the first URL passed to execute. It saves it in the
 * public Downloads directory as FAP_Version_<version>.apk and reports to the listener on the main
 * thread. doInBackground returns the saved file's full path, or null on any failure. onPostExecute
 * picks the done or failed callback from that value.
 */
package com.app.fap.component;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.app.fap.interfaces.IUpdateAppTaskListener;
import com.app.fap.librairies.GenericTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateAppTask extends AsyncTask<String, Void, String> {

    private Context context;
    private String version;
    private IUpdateAppTaskListener listener;

    public UpdateAppTask(Context context, String version, IUpdateAppTaskListener listener) {
        this.context = context;
        this.version = version;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        String path = "";

        try {

            URL url = new URL(urls[0]);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();

            // path first holds only the directory, so the directory can be created; the file name
            // is appended once the download has finished.
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

            File file = new File(path);
            file.mkdirs();


            File outputFile = new File(file, "FAP_Version_" + version + ".apk");
            // A previous download of the same version is removed before writing.
            if (outputFile.exists()) {
                outputFile.delete();
            }
            FileOutputStream fos = new FileOutputStream(outputFile);

            InputStream is = c.getInputStream();

            // Copies in 1024-byte chunks until read returns -1 at end of stream, writing only the
            // len1 bytes actually read each time.
            byte[] buffer = new byte[1024];
            int len1 = 0;
            while ((len1 = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len1);
            }
            fos.close();
            is.close();
            // The full path is set only after the whole body is written, e.g. version "2.1" ends
            // in "/FAP_Version_2.1.apk".
            path = path + "/FAP_Version_" + version + ".apk";
        } catch (Exception e) {
            // Any failure (bad URL, connection, storage) makes the result null, which
            // onPostExecute treats as a failed download.
            path = null;
            Log.e("UpdateAPP", "Update error! " + e.getMessage());
        }
        return path;
    }

    @Override
    protected void onPostExecute(String path) {
        super.onPostExecute(path);


        // A null or empty path triggers the failed callback with a fixed message.
        if (!GenericTools.isNullOrEmpty(path)) {
            listener.downloadAppNewVersionDone(path);
        } else {
            listener.downloadAppNewVersionFailed("Error when downloading APK.");
        }
    }
}
