/*
 * Downloads one file over FTP in the background into a local directory behind a horizontal
 * ProgressDialog and reports the outcome to a Handler. execute takes the local directory, the
 * remote file name and a language flag. The transfer is skipped, still as success, when the server
 * file is not newer than the local copy. onPreExecute creates pd, the copy-stream listener
 * advances it against fileSize measured before the transfer, and onPostExecute dismisses it and
 * posts MESSAGE_DOWNLOAD_OK or MESSAGE_DOWNLOAD_NOK.
 */
package hu.talrato.gatemanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamAdapter;

class webFTPTask extends AsyncTask<String, Integer, Boolean> {
    private final Context context;
    /**
     * Taken from arg[2] so onPostExecute can pass it on as arg2.
     */
    private String language;
    private long fileSize;
    private final Handler mHandler;
    private final String title;
    private final String server;
    private final int port;
    private final String user;
    private final String password;
    private ProgressDialog pd = null;

    webFTPTask(Context context, String title, Handler mHandler, String server, int port, String user, String password) {
        this.context = context;
        this.title = title;
        this.mHandler = mHandler;
        this.server = server;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    @Override
    protected void onPreExecute() {
        pd = new ProgressDialog(context);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setTitle(title);
        pd.setIndeterminate(false);
        pd.setProgress(0);
        pd.show();
    }

    @Override
    protected Boolean doInBackground(String... arg) {
        FTPClient mFTPClient = new FTPClient();
        boolean ret = false;
        File fpath = new File(arg[0]);
        String filename = arg[1];
        language = arg[2];
        File target = new File(fpath + "/" + filename);
        try {
            mFTPClient.connect(server, port);
            // Passive mode lets the client open the data connection itself.
            mFTPClient.enterLocalPassiveMode();
            // Attempt to login to the FTP server
            mFTPClient.login(user, password);
            // Set the file type to BINARY
            mFTPClient.setFileType(FTPClient.BINARY_FILE_TYPE);

            // Set the listener for the progress dialog
            mFTPClient.setCopyStreamListener(streamListener);

            fileSize = getFileSize(mFTPClient, filename);

            // lastModified() is 0 for a missing target, so the date is the epoch and any server
            // timestamp forces a download.
            Date d= new Date(target.lastModified());
            // An empty listing makes this index throw; the catch logs it and ret stays false.
            FTPFile ftpFile = mFTPClient.listFiles(filename)[0];
            if (ftpFile.getTimestamp().getTime().after(d)) {    // cak akkor toltse le a file-t ha a szerveroldali file ujabb!!!
                // Create an output stream to write the file to
                try(OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(target))) {
                    ret = mFTPClient.retrieveFile(filename, outputStream);
                }
            } else
                ret = true; // ha nem modosult a server, akkor sincs gond, fileOK
        } catch (Exception e) {
            // Any connect, listing or transfer failure lands here with ret false.
            e.printStackTrace();
        } finally {
            // The nested finally runs disconnect even when logout throws, e.g. after a failed
            // connect.
            try {
                try {
                    mFTPClient.logout();
                } finally {
                    mFTPClient.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        pd.dismiss();
        if (result) {
            // arg1 is 1 on success and 0 otherwise, arg2 is 1 only when the language argument was
            // "1", and obj carries the Boolean outcome.
            mHandler.obtainMessage(CClass.MESSAGE_DOWNLOAD_OK, 1, language.equals("1") ? 1 : 0, true).sendToTarget();
        } else {
            mHandler.obtainMessage(CClass.MESSAGE_DOWNLOAD_NOK, 0, language.equals("1") ? 1 : 0, result).sendToTarget();
        }
    }

    private final CopyStreamAdapter streamListener = new CopyStreamAdapter() {
        // FTPClient calls this as blocks are copied; totalBytesTransferred * 100 / fileSize gives
        // whole percent, e.g. 512 of 2048 bytes gives 25.
        @Override
        public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
            // Update the progress dialog
            int percent = (int) ( totalBytesTransferred * 100 / fileSize);
            pd.setProgress(percent);
        }
    };

    /**
     * Returns the size only when path lists exactly one entry that is a regular file, otherwise 0,
     * as for a directory or a missing name.
     */
    private long getFileSize(FTPClient ftpClient, String path) throws Exception {
        long fileSize = 0;
        FTPFile[] files = ftpClient.listFiles(path);

        if (files.length == 1 && files[0].isFile()) {
            fileSize = files[0].getSize();
        }

        Log.i("TAG", "File size = "+fileSize);

        return fileSize;
    }

}
