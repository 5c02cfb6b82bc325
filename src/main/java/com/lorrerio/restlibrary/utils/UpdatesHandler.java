/*
 * Downloads an update package over HTTP into the app's cache directory while broadcasting percent
 * progress, checks it against an optional MD5, and then either installs it through a root shell or
 * records its path in the "upgrade_pref" preferences for a later install. downloadApp hands the
 * response to saveStream, which calls saveFile and then installApp or saveForFutureInstall.
 * checkIfDownloadReady later reads the stored flag and path and installs the saved file. The kind
 * of package is chosen by whether its file name contains "Smartphone", "Tablet" or "Updater",
 * which picks the progress broadcast and the app started after install.
 */
package com.lorrerio.restlibrary.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lorrerio.restlibrary.R;
import com.lorrerio.restlibrary.attivitapp.RestClient;
import com.lorrerio.restlibrary.attivitapp.httpQueue.PostUpdateUpdaterJob;
import com.lorrerio.restlibrary.attivitapp.httpQueue.RestQueuePersistManager;
import com.lorrerio.restlibrary.attivitapp.ui.MessageDialogActivity;
import com.lorrerio.restlibrary.model.GenericError;
import com.lorrerio.restlibrary.model.UpdateResponse;
import com.lorrerio.restlibrary.model.event.Event;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdatesHandler {

    /**
     * Created on the first getInstance call and then shared by every caller in the process.
     */
    private static UpdatesHandler instance;

    public static final String INTENT_GMS_UPDATE_PROGRESS = "INTENT_GMS_UPDATE_PROGRESS";
    /**
     * Broadcast for "Smartphone" or "Tablet" files, carrying "progress_app" as a percent from 0 to
     * 100, or -1 when an install ends or a download fails verification.
     */
    public static final String INTENT_APP_UPDATE_PROGRESS = "INTENT_APP_UPDATE_PROGRESS";
    /**
     * Same as the app action but for "Updater" files, with the extra "progress_updater".
     */
    public static final String INTENT_UPDATER_UPDATE_PROGRESS = "INTENT_UPDATER_UPDATE_PROGRESS";

    public static UpdatesHandler getInstance() {
        if (instance == null) instance = new UpdatesHandler();
        return instance;
    }

    /**
     * downloadApp calls success(null) on this before the download even starts, so it marks that an
     * update has begun, not that it has finished.
     */
    public GenericCallback<GenericError> updateCallback;

    /**
     * With async the request is queued on OkHttp's own thread; otherwise it runs on the caller's
     * thread, and an IOException from the request or from saveStream shows the error dialog
     * through the callback and is rethrown. A non-2xx reply in the synchronous branch is only
     * logged.
     */
    public void downloadApp(final Context context, final boolean show_activity, final boolean install, boolean async, UpdateResponse response) throws IOException {
        if (updateCallback != null) {
            updateCallback.success(null);
        }
        if (show_activity) {
            Intent intent = new Intent(context, MessageDialogActivity.class);
            intent.putExtra("message", context.getResources().getString(R.string.update_app));
            intent.putExtra("hard_block", true);
            // Needed because the context may not be an Activity, and starting an activity from
            // such a context requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        // Each of the connect, write and read phases may take up to ten minutes before OkHttp
        // fails the call.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder
                .connectTimeout(10, TimeUnit.MINUTES)
                .writeTimeout(10, TimeUnit.MINUTES)
                .readTimeout(10, TimeUnit.MINUTES);
        final OkHttpClient client = builder.build();

        Request request = new Request.Builder().url(response.getFile_url()).build();
        // Kept in a final local because onResponse's own parameter named response hides the method
        // parameter inside the callback.
        final UpdateResponse updateResponse = response;

        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.info("File download fail IOException");
                if (show_activity) {
                    showUpdateError(context);
                }
                // e is null when this is called from the synchronous branch below.
                if (e != null) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    Logger.info("File download fail");
                    // The body is never read on this path, so it is closed here to release the
                    // connection.
                    response.close();
                    if (show_activity) {
                        showUpdateError(context);
                    }
                    return;
                }
                Logger.info("LORRERIO", "File downloaded, saveStream");
                try {
                    saveStream(context, response, updateResponse, install);
                } catch (IOException e) {
                    Logger.error("IOEXCEPTION saving file");
                    if (show_activity) {
                        showUpdateError(context);
                    }
                }
            }
        };
        if (async) {
            client.newCall(request).enqueue(callback);
        } else {
            try {
                // execute blocks until the reply arrives and saveStream then reads the whole body
                // on this same thread, so this branch cannot run on Android's main thread.
                Response response_temp = client.newCall(request).execute();
                if (response_temp.isSuccessful()) {
                    saveStream(context, response_temp, updateResponse, install);
                } else {
                    Logger.info("File download fail");
                    response_temp.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.info("File download fail IOException");
                // Reuses the asynchronous failure path, so the error dialog still appears when
                // show_activity is set.
                callback.onFailure(null, null);
                throw new IOException();
            }
        }
    }

    /**
     * Unlike the update dialog, this one carries no "hard_block" extra, and its message is a fixed
     * Italian string rather than a resource.
     */
    private void showUpdateError(final Context context) {
        Intent intent = new Intent(context, MessageDialogActivity.class);
        intent.putExtra("message", "C'è stato un errore con l'aggiornamento, riavvia il dispositivo");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    private void saveStream(final Context context, Response response, final UpdateResponse updateResponse, final boolean install) throws IOException {
        // The local name is the text after the last '/' of the URL, so a URL ending in
        // /dl/App_Tablet.apk gives App_Tablet.apk. contentLength is -1 when the server sends no
        // length, and saveFile then reports 0 percent.
        File file = saveFile(context, updateResponse.getFile_url().substring(updateResponse.getFile_url().lastIndexOf("/") + 1), response.body().byteStream(), response.body().contentLength());
        if (file != null && updateResponse.getMd5() == null) {
            Logger.info("UPDATER no md5 provided, the downloaded file is not verified");
        }
        // A null file means saveFile failed. A missing MD5 accepts the file as it is, and
        // otherwise the checksum must match.
        if (file != null && (updateResponse.getMd5() == null || MD5.checkMD5(updateResponse.getMd5(), file))) {
            Logger.debug("UPDATER savedStream, install=" + install);
            if (install) {
                installApp(context, file);
            } else {
                saveForFutureInstall(context, true, file);
            }
        } else {
            Logger.error("Md5 File fail");
            // Deleting here keeps a file that failed verification from being installed later.
            if (file != null && !file.delete()) {
                Logger.error("Unable to delete the invalid file");
            }
            sendBroadcastEndOrError(context);
            throw new IOException();
        }
    }

    /**
     * Sends -1 on both progress actions whatever kind of package it was. setPackage limits
     * delivery to this app's own receivers.
     */
    private void sendBroadcastEndOrError(Context context) {
        Intent intent = new Intent(INTENT_APP_UPDATE_PROGRESS);
        intent.putExtra("progress_app", -1);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

        Intent intent2 = new Intent(INTENT_UPDATER_UPDATE_PROGRESS);
        intent2.putExtra("progress_updater", -1);
        intent2.setPackage(context.getPackageName());
        context.sendBroadcast(intent2);
    }

    /**
     * With a file, stores its path and sets the flag to save. With save false and no file, clears
     * the flag and deletes the file at the stored path but leaves the path string itself. apply
     * writes asynchronously.
     */
    public void saveForFutureInstall(Context context, boolean save, File file) {
        SharedPreferences mPrefs = context.getSharedPreferences("upgrade_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("upgrade_avaiable", save);
        if (file != null) {
            editor.putString("file_path", file.getAbsolutePath());
        } else if (!save) {
            String path = mPrefs.getString("file_path", "");
            File file1 = new File(path);
            if (file1.exists()) {
                file1.delete();
            }
        }
        editor.apply();
        Logger.info("LORRERIO", "File saved for future install, upgrade_avaiable=" + save);
    }

    /**
     * Calls success and installs only when the flag is set and the stored file still exists. Any
     * other case calls failure(null, "").
     */
    public void checkIfDownloadReady(final Context context, final GenericCallback<GenericError> callback) {
        SharedPreferences mPrefs = context.getSharedPreferences("upgrade_pref", Context.MODE_PRIVATE);
        if (mPrefs.getBoolean("upgrade_avaiable", false)) {
            String path = mPrefs.getString("file_path", "");
            final File file = new File(path);
            if (file.exists()) {
                callback.success(null);
                Intent intent = new Intent(context, MessageDialogActivity.class);
                intent.putExtra("message", context.getResources().getString(R.string.update_app));
                intent.putExtra("hard_block", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                Logger.error("UPDATER Runnable installApp");
                // A successful install clears the flag and deletes the file through
                // saveForFutureInstall(false, null).
                installApp(context, file);
            } else {
                callback.failure(null, "");
            }
        } else {
            callback.failure(null, "");
        }
    }

    /**
     * Runs on a new thread because the root shell commands block. Without root it sleeps six
     * seconds and calls itself again, starting a fresh thread each time, until root becomes
     * available.
     */
    private void installApp(final Context context, final File file) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.error("UPDATER installApp");
                Logger.error("UPDATER check root");

                if (RootShell.isAvailable()) {
                    Logger.error("UPDATER su avaiable");
                    String startCommand = "";
                    // The checks run in order, so a path containing both "Smartphone" and "Tablet"
                    // takes the first branch. A path with none of the three words installs without
                    // starting any app.
                    if (file.getPath().contains("Smartphone")) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("reboot_at_start", true);
                        editor.apply();
                        startCommand = "am start -n com.lorrerio.attivitapp_smartphone/.ui.LoginActivity";
                    } else if (file.getPath().contains("Tablet")) {
                        startCommand = "am start -n com.lorrerio.attivitapp_tablet/.ui.MainActivity";
                    } else if (file.getPath().contains("Updater")) {
                        RestClient.getInstance().postEvent(new Event(context, Event.TYPE.upgrade.name(), Event.VALUE.updater.name()));
                        startCommand = "am start -n com.lorrerio.unipiazzapartnerupdater/.MainActivity";
                    }

                    RootShell.output("chmod 777 " + shellQuote(file.getAbsolutePath()));
                    // One command: installing this app ends its process, so a later command
                    // would never be sent.
                    RootShell.output("pm install -r -d " + shellQuote(file.getAbsolutePath())
                            + (startCommand.isEmpty() ? "" : " && sleep 5 && " + startCommand));
                    // Runs only if the shell returns to this process, and then clears the stored
                    // update and signals the end with -1.
                    Logger.info("App installed");
                    saveForFutureInstall(context, false, null);
                    sendBroadcastEndOrError(context);
                } else {
                    Logger.error("UPDATER no su tryCount=1");
                    try {
                        Thread.sleep(6000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    installApp(context, file);
                }
            }
        });
        thread.start();
    }

    // A name of plain characters needs no quotes; any other is quoted for the shell.
    private static String shellQuote(String s) {
        // For example, /cache/App Tablet.apk becomes '/cache/App Tablet.apk'. Each single quote
        // inside becomes '\'' which closes the quoting, adds an escaped quote and reopens it.
        return s.matches("[A-Za-z0-9_./-]+") ? s : "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Writes into the external cache directory when one exists, else the internal one, replacing
     * any file of the same name. Returns null when an IOException occurs.
     */
    private File saveFile(Context context, String filename, InputStream inputStream, long fileSize) {
        File outputFile = null;
        FileOutputStream outputStream = null;
        try {
            File rootPath;
            if (context.getExternalCacheDir() != null) {
                rootPath = context.getExternalCacheDir();
            } else {
                rootPath = context.getCacheDir();
            }
            Logger.info("rootPath=" + rootPath);

            outputFile = new File(rootPath.getAbsolutePath() + "/" + filename);
            outputStream = new FileOutputStream(outputFile);

            // The body is copied in chunks of 1024 bytes.
            byte[] buff = new byte[1024];
            int progress;
            long downloaded = 0;

            int prevProgress = -1;
            while (true) {
                final int readed = inputStream.read(buff);

                if (readed == -1) {
                    break;
                }

                outputStream.write(buff, 0, readed);
                downloaded += readed;

                // The product is computed in long, so large files do not overflow. With fileSize
                // 2048, the first chunk gives 1024 * 100 / 2048 = 50.
                progress = fileSize > 0 ? (int) (downloaded * 100 / fileSize) : 0;

                // A progress broadcast goes out after every chunk, but a log line only when the
                // percent changes. Names containing none of the three words are saved without
                // broadcasts.
                if (outputFile.getName().contains("Smartphone") || outputFile.getName().contains("Tablet")) {
                    Intent intent = new Intent(INTENT_APP_UPDATE_PROGRESS);
                    intent.putExtra("progress_app", progress);
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                    if (prevProgress != progress) {
                        Logger.info("App download progress=" + progress);
                    }
                } else if (outputFile.getName().contains("Updater")) {
                    Intent intent = new Intent(INTENT_UPDATER_UPDATE_PROGRESS);
                    intent.putExtra("progress_updater", progress);
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                    if (prevProgress != progress) {
                        Logger.info("Updater download progress=" + progress);
                    }
                }

                prevProgress = progress;
            }
        } catch (IOException e) {
            e.printStackTrace();
            outputFile = null;
        } finally {
            // Closing the body's byte stream here is what releases the HTTP response, since
            // saveStream never closes it.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Returning here also swallows any unchecked error raised above
            return outputFile;
        }
    }

    /**
     * Only a device with root queues a PostUpdateUpdaterJob on the persistent job manager, and it
     * runs in the background. Without root nothing happens.
     */
    public void checkUpdaterApp(final Context context) {
        if (RootShell.isAvailable()) {
            PostUpdateUpdaterJob job = new PostUpdateUpdaterJob();
            RestQueuePersistManager.getInstance(context).getJobManager().addJobInBackground(job);
        }
    }

    /**
     * Replaces any earlier callback. Passing null stops downloadApp from notifying anyone.
     */
    public void setUpdatesCallback(GenericCallback<GenericError> callback) {
        this.updateCallback = callback;
    }
}
