/*
 * Downloads one file of a Mod in the background and reports its progress through a notification
 * and through broadcasts. Each start request carries the Mod and the index of one of its
 * downloads; onStartCommand counts it in running and starts a DownloadTask on the shared thread
 * pool. The task streams the URL into a file under the app cache folder, sending throttled
 * progress through sendNotification and sendIntent, then a final broadcast of 100 on success or -1
 * on failure. onPostExecute decrements running and stops the service once the count reaches zero.
 */
package com.alvara.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.alvara.R;
import com.alvara.model.Download;
import com.alvara.model.Mod;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;

public class DownloadService extends Service {
    private NotificationManager notificationManager;
    private static final String channelId = "mods_channel";
    private static final String channelName = "Channel MODS";
    /**
     * Number of tasks started but not yet finished; it changes only in onStartCommand and
     * onPostExecute, which both run on the main thread.
     */
    private int running;
    private SharedPreferences preferences;
    /**
     * Created by the first task's onPreExecute on Android O and later, then reused by later tasks
     * of the same service instance.
     */
    private NotificationChannel mChannel;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The intent must hold a Mod under mod and the download index under position, which
        // defaults to 0; the index must be valid for the Mod's downloads list, or the task
        // constructor throws.
        Mod mod = (Mod) intent.getSerializableExtra("mod");
        int position = intent.getIntExtra("position", 0);
        running++;
        new DownloadTask(DownloadService.this, mod, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // START_REDELIVER_INTENT asks the system to deliver the last intent again if the process
        // is killed while the service is running, so the download starts over.
        return START_REDELIVER_INTENT;
    }


    public class DownloadTask extends AsyncTask<Void, ProgressDownload, Boolean> {
        private NotificationCompat.Builder builder;
        File file;
        private Context context;
        private Mod mod;
        private Download fileDownload;
        private int position;

        public DownloadTask(Context context, Mod mod, int position) {
            this.mod = mod;
            this.position = position;
            this.context = context;
            fileDownload = mod.getDownloads().get(position);
            try {
                // getFile rejects a file name that resolves outside the app cache folder; the task
                // then keeps a null file, so doInBackground fails at once and a -1 broadcast
                // follows.
                file = FileUtil.getFile(DownloadService.this, fileDownload.getFileName());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                file = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (mChannel == null) {
                    mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    mChannel.enableVibration(false);
                    mChannel.setVibrationPattern(null);
                    mChannel.enableLights(false);
                    mChannel.setSound(null, null);
                    notificationManager.createNotificationChannel(mChannel);
                }
            }
            // Every task posts under notification id 0, so only one download notification shows at
            // a time and each update replaces the one before.
            builder = new NotificationCompat.Builder(context, channelId);
            builder.setSmallIcon(R.drawable.ic_cloud_download_24px);
            builder.setContentTitle(fileDownload.getTitle());
            builder.setContentText("Download...");
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            // This later call replaces the small icon set a few lines above.
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setOnlyAlertOnce(true);
            builder.setSound(null);
            builder.setVibrate(null);
            Notification notification = builder.build();
            notificationManager.notify(0, notification);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (file == null)
                return false;
            URLConnection connection = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                java.net.URL url = new URL(fileDownload.getUrl());
                connection = url.openConnection();
                connection.setRequestProperty("Cookie", mod.getCookie());
                connection.setRequestProperty("Referer", mod.getUrl());
                connection.setRequestProperty("Accept-Encoding", "gzip, deflate, br");
                connection.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.5,en;q=0.3");
                connection.setRequestProperty("Connection", "keep-alive");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:70.0) Gecko/20100101 Firefox/70.0");
                connection.connect();
                // Taken from the response header, or -1 when the server sends none; it feeds both
                // the percentage and the total shown in the notification, where readableFileSize
                // turns -1 into "0".
                int lenghtOfFile = connection.getContentLength();
                byte[] data = new byte[1024 * 4];
                long fileSize = 0;
                input = new BufferedInputStream(connection.getInputStream(),
                        8192);
                output = new FileOutputStream(file);
                long startTime = System.currentTimeMillis();
                int timeCount = 1;

                while (true) {
                    int count = input.read(data);
                    if (count == -1)
                        break;
                    fileSize += count;
                    // Percent done, e.g. 2,097,152 of 8,388,608 bytes gives 25. A server that
                    // sends no length makes lenghtOfFile -1, and the value stays 0.
                    int progress = lenghtOfFile > 0 ? (int) (fileSize * 100 / lenghtOfFile) : 0;
                    long currentTime = System.currentTimeMillis() - startTime;
                    ProgressDownload download = new ProgressDownload();
                    download.setTotalFileSize(lenghtOfFile);
                    // Updates are sent only when elapsed time passes the next multiple of 300 ms.
                    // For example, with updates at 350 ms and 650 ms, timeCount reaches 3. After a
                    // stall to 1000 ms, the next reads still pass 600 and 900, so several updates
                    // fire back to back until the count catches up.
                    if (currentTime > 300 * timeCount) {
                        download.setCurrentFileSize(fileSize);
                        download.setProgress(progress);
                        download.setId(fileDownload.getFileName());
                        sendNotification(download, builder);
                        timeCount++;
                    }
                    output.write(data, 0, count);
                }
                onDownloadComplete(mod, position, file);
                output.flush();
                output.close();
                input.close();
                return true;

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // Closed on every path, a failed download's too; closing twice does nothing.
                try {
                    if (input != null)
                        input.close();
                    if (output != null)
                        output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (connection instanceof HttpURLConnection)
                    ((HttpURLConnection) connection).disconnect();
            }
        }

        /**
         * A failed download clears its notification and is broadcast with a progress of -1; the
         * service stops once its last download ends.
         */
        @Override
        protected void onPostExecute(Boolean done) {
            if (!done) {
                notificationManager.cancel(0);
                ProgressDownload failed = new ProgressDownload();
                failed.setProgress(-1);
                failed.setId(fileDownload.getFileName());
                sendIntent(failed);
            }
            // stopSelf with no start id stops the service whatever requests are still pending,
            // which is why it waits until running falls to zero.
            if (--running == 0)
                stopSelf();
        }
    }

    private void sendNotification(ProgressDownload progress, NotificationCompat.Builder builder) {
        sendIntent(progress);
        // The bar's maximum is 100, matching the percentage computed in doInBackground.
        builder.setProgress(100, progress.getProgress(), false);
        String text = "Download " + readableFileSize(progress.getCurrentFileSize()) + "/" + readableFileSize(progress.getTotalFileSize());
        builder.setContentText(text);
        notificationManager.notify(0, builder.build());
    }

    private void sendIntent(ProgressDownload pr) {
        // Receivers get the ProgressDownload under the extra item on the action message_progress;
        // its id is the file name, which lets a receiver tell downloads apart.
        Intent intent = new Intent("message_progress");
        intent.putExtra("item", pr);
        sendBroadcast(intent);
    }

    private void onDownloadComplete(Mod mod, int position, File file) {
        ProgressDownload download = new ProgressDownload();
        download.setProgress(100);
        // The id comes from the same file name as the earlier progress messages, so a receiver can
        // match this final 100 to them.
        download.setId(mod.getDownloads().get(position).getFileName());
        sendIntent(download);
        notificationManager.cancel(0);
    }

    public String readableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        // Number of whole 1024 steps in size. For example, 1,572,864 bytes gives log base 1024 of
        // about 2.06, so 2, and 1,572,864 / 1,048,576 = 1.5 prints as "1.5 MB"; 1023 gives 0 and
        // prints as "1,023 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Clears the download notification when the user removes the app's task.
        notificationManager.cancel(0);
    }

}
