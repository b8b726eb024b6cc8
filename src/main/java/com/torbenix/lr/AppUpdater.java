/*
 * Downloads an APK from a URL on a background thread, saves it under a fixed name in the external
 * storage "download" folder, and then opens it with the system package installer. The constructor
 * builds a cancelable progress dialog that starts indeterminate. downloadAndUpdateApp sets the
 * dialog message, starts a DownloadTask and wires the dialog's cancel to the task. The task takes
 * a partial wake lock and shows the dialog before the transfer, streams the file while it reports
 * percentages, then either opens the installer or reports "download_fail" through the activity's
 * view callback. The context must be an LRMainActivity, because both classes cast it.
 */
package com.torbenix.lr;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUpdater {

    private Context mContext;
    private ProgressDialog mProgressDlg;

    public AppUpdater(Context cxt) {

        mContext = cxt;
        // The dialog is shared by every DownloadTask this updater starts, since the task methods
        // reach it through the outer instance.
        mProgressDlg = new ProgressDialog(mContext);
// instance progressdialog
        mProgressDlg.setIndeterminate(true);
        mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Being cancelable lets the back button cancel the dialog, and the listener set in
        // downloadAndUpdateApp turns that into a task cancel.
        mProgressDlg.setCancelable(true);
    }
    /**
     * cbid is handed back through onCallbackFail with "cancel" or "download_fail"; on success
     * nothing is reported and the installer is started instead. Each call makes a new task and
     * replaces the dialog's cancel listener, so the dialog can cancel only the latest task.
     */
    public void downloadAndUpdateApp(String apkurl, String msg, final int cbid) {
        mProgressDlg.setMessage(msg);
        final LRMainActivity activity = (LRMainActivity)mContext;
        final DownloadTask task = new DownloadTask(activity, cbid);
        task.execute(apkurl);
        mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(true) also interrupts the worker; the copy loop checks isCancelled once
                // per chunk, and onCancelled then runs in place of onPostExecute.
                task.cancel(true); //cancel the task and report it
                activity.mView.onCallbackFail(cbid, "cancel");
            }
        });
    }

    /**
     * The String result is null on success or cancel, and otherwise holds an error text that is
     * shown to the user.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private PowerManager.WakeLock mWakeLock;
        private final int cbid;

        public DownloadTask(Context context, int cbid) {
            this.context = context;
            this.cbid = cbid;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // Any status other than 200 ends the task before the output file is opened; a 404,
                // for example, yields a result starting "Server returned HTTP 404".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();

// this will be useful to display download percentage
// might be -1: server did not report the length
                int fileLength = connection.getContentLength();
// download the file
                input = connection.getInputStream();
                // This path is rebuilt in onPostExecute and the two must match. The result of
                // mkdirs is ignored; if the folder is missing, FileOutputStream throws and the
                // exception text becomes the result.
                String ApkDir = Environment.getExternalStorageDirectory() + "/download/";
                String ApkFilename = ApkDir  + "lr_upgrade_.apk";
                new File(ApkDir).mkdirs();
                File outputFile = new File(ApkFilename);
                // A file left by an earlier download is overwritten from the start.
                output = new FileOutputStream(outputFile);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // read returns -1 at end of stream and may return fewer than 4096 bytes, so only
                // count bytes are written.
                while ((count = input.read(data)) != -1) {
// allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // total is a long, so total * 100 cannot overflow for large files; with
                    // fileLength 2,000,000 and total 500,000 the progress published is 25.
                    total += count;
// publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Bad URLs, I/O errors and security errors all become their toString text, and the
                // finally block still closes the streams and connection.
                return e.toString();
            } finally {
                // Close errors are swallowed so they cannot replace the result already chosen.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
// take CPU lock to prevent CPU from going off if the user
// presses the power button during download
            try {
                // If the wake lock cannot be acquired because of a SecurityException, that is
                // swallowed and the download goes on without it.
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                mWakeLock.acquire();
            }catch (SecurityException e) {}
            // onPreExecute runs on the thread that called execute, so the dialog is showing before
            // the background work starts.
            mProgressDlg.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
// if we get here, length is known, now set indeterminate to false
            mProgressDlg.setIndeterminate(false);
            mProgressDlg.setMax(100);
            mProgressDlg.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so the lock is released here.
            mWakeLock.release();
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread with the value doInBackground returned; it is not called for a
            // cancelled task.
            mWakeLock.release();
            mProgressDlg.dismiss();
            if (result != null){
                Toast.makeText(context,"Download error: " + result, Toast.LENGTH_LONG).show();
                final LRMainActivity activity = (LRMainActivity)context;
                // context is the activity passed in by downloadAndUpdateApp, so the cast holds.
                activity.mView.onCallbackFail(cbid, "download_fail");
            }
            else {
                Log.i("ejoy", "download success");
                // Must match the path written in doInBackground.
                String ApkDir = Environment.getExternalStorageDirectory() + "/download/";
                String ApkFilename = ApkDir  + "lr_upgrade_.apk";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The package-archive MIME type makes the system open the file with the package
                // installer; FLAG_ACTIVITY_NEW_TASK lets the intent start outside the caller's
                // task.
                intent.setDataAndType(Uri.fromFile(new File(ApkFilename)), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }
    }
}
