/*
 * Runs a foreground service that downloads files one at a time from a queue of ConsentRecord
 * entries and keeps a single notification updated with progress, speed and the waiting titles. A
 * "VAI" intent adds a record (url, path, tag extras) to the in-memory queue, persists it to shared
 * preferences as JSON, and starts the download immediately only when the queue was empty. Each
 * download is a Fetch request whose listener, on completion, removes the finished record and calls
 * downloadItem again for the new head, so the queue drains sequentially. A "STOP" intent, or
 * swiping away the notification, pauses the queued requests and shuts the service down. A null
 * intent reloads the saved queue and resumes from its head.
 */
package com.melledor.iptvloaderfree.utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melledor.iptvloaderfree.R;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.HttpUrlConnectionDownloader;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import vpn.config.ConsentRecord;
import app.config.LocaleWrapper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

    public class ServiceDownload extends Service {

        /**
         * Rebuilt by setupNotification in onCreate and then mutated in place by every later
         * update, so title, style and progress set by one update remain unless overwritten.
         */
        NotificationCompat.Builder notificationBuilder;
        NotificationManagerCompat notificationManager;
        private Fetch fetch;
        FetchListener fetchListener;
        private String stopAction = "STOP";
        private String channelId = "miaapp_A";
        String appTitle = "IPTVLoader Free";
        /**
         * Every notify, cancel and startForeground call uses this id, so all updates replace one
         * notification instead of stacking.
         */
        int notificationId = 1;
        /**
         * Head element is the download in progress; later elements are waiting, which is why
         * counts shown to the user are size minus one.
         */
        List<ConsentRecord> queue = new ArrayList<>();
        /**
         * Kept only in memory for the service's lifetime; onStartCommand rejects a title found
         * here as well as one already queued.
         */
        List<String> finishedTitles = new ArrayList<>();
        int currentProgress = 0;
        /**
         * Holds the request of the current head so onProgress can ignore events from any other
         * download Fetch reports.
         */
        Request currentRequest = null;
        private SharedPreferences prefs;


        /**
         * Must run before the notification is built and shown with startForeground, since on API
         * 26+ a notification needs its channel to exist.
         */
        private void createNotificationChannel3() {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = appTitle;
                String description = "Iptvloader Free";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                channel.setDescription(description);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                NotificationManager notificationManager  = (NotificationManager) getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
        }

        /**
         * Reads the JSON written by saveQueue under key "coda"; the result can be null, which
         * onStartCommand checks before using it.
         */
        private List<ConsentRecord> loadQueue(){
            Gson gson = new Gson();
            List<ConsentRecord> queue =  new ArrayList<>();
            String json = prefs.getString("coda", "");
            queue = gson.fromJson(json, new TypeToken<List<ConsentRecord>>(){}.getType());
            return queue;
        }

        /**
         * Stores currentRequest's Fetch id in the record's timestamp field and persists it; the
         * stop action later casts that value back to int to pause the request.
         */
        private void onEnqueued(final ConsentRecord message, Request request) {
            message.setTimestamp(currentRequest.getId());
            saveQueue();
        }
        /**
         * Replaces the notification text with the error string and the number of records waiting
         * behind the head.
         */
        private void onEnqueueFailed(final ConsentRecord messageOption, com.tonyodev.fetch2.Error error) {
            int queuelength = queue.size() - 1;
            if (queuelength < 0)
                queuelength = 0;

            notificationBuilder.setContentTitle(messageOption.getTitle());
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(getResources().getString(R.string.erroredownload) + " \n" + queuelength + " " + getResources().getString(R.string.incoda))).setContentTitle(messageOption.getTitle());
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
        /**
         * Drops a record whose download failed or could not be queued: the error notification is
         * shown, the queue saved, and the next record starts, or the service stops when none is left.
         */
        private void dropFailed(final ConsentRecord messageOption, com.tonyodev.fetch2.Error error) {
            queue.remove(messageOption);
            onEnqueueFailed(messageOption, error);
            saveQueue();
            fetch.removeListener(fetchListener);
            if (queue.size() <= 0) {
                stopDownloadService();
            } else {
                downloadItem(true, queue.get(0));
            }
        }
        /**
         * Shows the queue notification at the current progress and then starts the download for
         * the given record; any exception from either step switches the notification to the error
         * text instead.
         */
        private void showQueueNotification(ConsentRecord message){
            try {
                notificationManager = NotificationManagerCompat.from(this);
                // Example: a queue of three records gives 2 waiting; a single record or an empty
                // queue gives 0 after clamping.
                int queuelength = queue.size() - 1;
                if (queuelength < 0)
                    queuelength = 0;

                notificationBuilder
                        .setContentTitle(message.getTitle())
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText( queuelength + " " + getResources().getString(R.string.incoda)))
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setProgress(100, currentProgress, false);
                notificationManager.notify(notificationId,notificationBuilder.build());
                boolean start = true;
                downloadItem(start, message);
            }catch(Exception e){
                int queuelength = queue.size() - 1;
                if (queuelength < 0)
                    queuelength = 0;

                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Errore download \n" + queuelength + " in coda"));
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
        /**
         * Serialises the whole in-memory queue, including each record's stored request id, so a
         * restart with a null intent can resume it.
         */
        private void saveQueue(){
            SharedPreferences.Editor editor = prefs.edit();
            Gson gson = new Gson();
            String json = gson.toJson(queue);
            editor.putString("coda", json);
            editor.apply();
        }
        /**
         * Cancels and closes Fetch only when still open, because stopDownloadService can run after
         * onDestroy or twice in a row.
         */
        private void stopDownloadService(){
            if (!fetch.isClosed()) {
                fetch.cancelAll();
                fetch.close();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Value 1 is STOP_FOREGROUND_REMOVE, so the foreground notification is removed
                // along with the foreground state.
                stopForeground(1);
            }else{
                stopForeground(true);
            }
            notificationManager.cancel(notificationId);
            stopSelf();

        }

        @Override
        protected void attachBaseContext(Context newBase) {
            super.attachBaseContext(LocaleWrapper.wrap(newBase));
        }

        /**
         * Divides by 1024 until the value is below 1024, advancing one unit each time. Example:
         * 1536 with precision 2 becomes 1.5 after one division, giving "1.50 KB"; 800 stays
         * "800.00 bytes".
         */
        public String formatBytes(double bytes, int precision)
        {
            String[] units;
            double maxDiv;
            int posPoint;
            units = new String[]{"bytes", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};
            maxDiv = 1024.0;
            posPoint = 0;
            while (bytes >= maxDiv && posPoint < units.length) {
                bytes /= maxDiv;
                posPoint++;
            }
            // Precision is spliced into the format pattern, so 0 yields a pattern with no decimal
            // places.
            return String.format("%." + precision + "f", bytes) + " " + units[posPoint];
        }

        /**
         * Both the delete intent and the cancel action send the same stop intent back to this
         * service, so dismissing the notification stops downloads just as the button does.
         */
        public void setupNotification(String title, String message) {
            Intent stopReceive = new Intent(this, ServiceDownload.class);
            stopReceive.setAction(stopAction);
            stopReceive.putExtra(channelId, channelId);
            // Request code 0 is fixed, so repeated calls reuse one PendingIntent for this service.
            PendingIntent pendingStopReceive = PendingIntent.getService(
                    this, 0, stopReceive, PendingIntent.FLAG_MUTABLE);
            //Build the notification
            notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.ic_iptvloader)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setDeleteIntent(pendingStopReceive)
                            .setVibrate(new long[] {0L})
                            .addAction(0, getResources().getString(R.string.cancel_button_label), pendingStopReceive)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // Get the NotificationManager
            notificationManager = NotificationManagerCompat.from(this);
        }

        /**
         * With flag true it builds a new listener bound to messageOption, creates the request and
         * enqueues it; with flag false it stops the service. Exceptions are swallowed and flag is
         * returned unchanged.
         */
        public boolean downloadItem(boolean flag, ConsentRecord messageOption){
            try {
                if(flag){
                    fetchListener = (new FetchListener() {
                        @Override
                        public void onQueued(@NotNull Download download, boolean waitingOnNetwork) {

                        }

                        @Override
                        public void onWaitingNetwork(@NotNull Download download) {

                        }

                        @Override
                        public void onAdded(@NotNull Download download) {

                        }

                        @Override
                        public void onProgress(Download download, long etaInMilliseconds, long downloadedBytesPerSecond) {
                            long downloadedBytesPerSec = downloadedBytesPerSecond;
                            // Fetch reports progress for every download it manages, so only events
                            // whose id matches the current request update the notification.
                            if(currentRequest != null && currentRequest.getId() == download.getId()){
                                final int progress = download.getProgress();
                                notificationBuilder.setProgress(100, progress, false);
                                notificationBuilder.setContentTitle(messageOption.getTitle());
                                int i = 0;
                                int queuelength = queue.size() - 1;
                                if (queuelength < 0)
                                    queuelength = 0;
                                // Builds the list of waiting titles, skipping the head. Example: a
                                // queue [A, B, C] yields "B\nC", since the newline is added only
                                // after the second and later titles and not after the last.
                                String incoda = "";
                                // list the waiting titles, skipping the one being downloaded
                                for(ConsentRecord messageOption2: queue){
                                    if(i>0) {
                                        incoda += messageOption2.getTitle();
                                    }
                                    i++;
                                    if(i < queue.size() && i > 1)
                                        incoda+="\n";
                                }

                                // Speed is formatted per second with two decimals, e.g. 2097152
                                // bytes/s shows as "2.00 MB/s".
                                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(progress + "% - " + formatBytes(downloadedBytesPerSec, 2) + "/s \n" + queuelength + " " + getResources().getString(R.string.incoda) + "\n" + incoda));
                                notificationManager.notify(notificationId, notificationBuilder.build());
                            }
                        }

                        @Override
                        public void onPaused(Download download) {

                        }

                        @Override
                        public void onResumed(Download download) {

                        }

                        @Override
                        public void onCancelled(@NotNull Download download) {

                        }

                        @Override
                        public void onDeleted(@NotNull Download download) {

                        }

                        @Override
                        public void onRemoved(@NotNull Download download) {

                        }

                        @Override
                        public void onCompleted(Download download) {
                            int queuelength = queue.size() - 1;
                            if (queuelength < 0  )
                                queuelength = 0;

                            // Setting progress to 0 of 0 removes the progress bar from the
                            // notification.
                            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(getResources().getString(R.string.downloadcompleto) + " \n" + queuelength + " " + getResources().getString(R.string.incoda))).setProgress(0, 0, false);

                            notificationManager.notify(notificationId, notificationBuilder.build());
                            // Recording the title here prevents the same title from being queued
                            // again while the service lives.
                            finishedTitles.add(messageOption.getTitle());
                            for (ConsentRecord message : queue) {
                                // Records are matched by title, so only the first record with the
                                // finished title is removed; the break also ends iteration right
                                // after the removal.
                                if(message.getTitle().equals(messageOption.getTitle())){
                                    queue.remove(message);
                                    break;
                                }
                            }
                            if(queue.size() <= 0) {
                                Toast.makeText(ServiceDownload.this, getResources().getString(R.string.DownloadCompletato), Toast.LENGTH_LONG).show();
                                stopDownloadService();
                            } else {
                                //NEXT to queue
                                ConsentRecord message = queue.get(0);
                                saveQueue();
                                // The listener for the finished item is removed before a new one
                                // bound to the next record is added, so each completion is handled
                                // by only one listener.
                                fetch.removeListener(fetchListener);
                                downloadItem(true, message);
                            }
                        }

                        @Override
                        public void onError(@NotNull Download download, @NotNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
                            // A failed item leaves the queue with the error text, and the next
                            // one starts as after a completion.
                            Toast.makeText(ServiceDownload.this, getResources().getString(R.string.erroredownload) + " " + messageOption.getTitle(), Toast.LENGTH_LONG).show();
                            dropFailed(messageOption, error);
                        }

                        @Override
                        public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int totalBlocks) {

                        }

                        @Override
                        public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> list, int i) {

                        }
                    });

                    // The URL comes from the record's body and the destination file is the footer
                    // directory joined with the title.
                    currentRequest = new Request(messageOption.getBody(), messageOption.getFooter() + "/" + messageOption.getTitle());
                    currentRequest.setPriority(Priority.HIGH);
                    currentRequest.setNetworkType(NetworkType.ALL);
                    currentRequest.setAutoRetryMaxAttempts(10);
                    fetch.addListener(fetchListener);
                    // Enqueue results arrive through the two callbacks: success stores the request
                    // id, failure shows the error notification, drops the record and moves on.
                    fetch.enqueue(currentRequest, (req) -> ServiceDownload.this.onEnqueued(messageOption , req), (err) -> ServiceDownload.this.dropFailed(messageOption, err));
                } else {
                    stopDownloadService();
                }
            } catch (Exception ex){
            }
            return flag;
        }

        @Override
        @androidx.annotation.Nullable
        public IBinder onBind(Intent intent) {
            // Returns null, so the service can only be started, not bound.
            return null;
        }

        @Override
        public void onCreate() {
            try {
                // Holds the persisted queue under the key read by loadQueue and written by
                // saveQueue.
                prefs = getSharedPreferences("gestionecoda", MODE_PRIVATE);
                createNotificationChannel3();
                // The queue is still empty here, so the initial text always shows 0 waiting.
                int queuelength = queue.size() - 1;
                if (queuelength < 0)
                    queuelength = 0;

                setupNotification(appTitle, getResources().getString(R.string.downloadprogress) + " \n" + queuelength + " " + getResources().getString(R.string.incoda));

                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .build();

                // A concurrency limit of 1 matches the one-at-a-time queue; only the head's
                // request runs at once.
                FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                        .setDownloadConcurrentLimit(1)
                        .preAllocateFileOnCreation(false)
                        .setHttpDownloader(new HttpUrlConnectionDownloader(Downloader.FileDownloaderType.SEQUENTIAL))
                        .setHttpDownloader(new OkHttpDownloader(okHttpClient))
                        .setAutoRetryMaxAttempts(10)
                        .build();
                fetch = Fetch.Impl.getInstance(fetchConfiguration);
                // Clears failed downloads left by earlier runs before new requests are enqueued.
                fetch.removeAllWithStatus(Status.FAILED);
                Notification notification = notificationBuilder.build();
                // Called in onCreate so the service is in the foreground before any command is
                // handled.
                startForeground(notificationId, notification);
            } catch (Exception ex){
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Guarded because stopDownloadService may already have closed Fetch before stopSelf
            // leads here.
            if (!fetch.isClosed()) {
                fetch.cancelAll();
                fetch.close();
            }

        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                // A null intent means the system restarted the service after START_STICKY, so the
                // queue is restored from preferences instead of read from extras.
                if(intent != null) {
                    String action = intent.getAction();

                    if (action.equalsIgnoreCase(stopAction)) {
                        // Each record's timestamp holds the Fetch id set in onEnqueued; records
                        // not yet enqueued still hold 0L.
                        for (ConsentRecord message : queue) {
                            fetch.pause(((int) message.getTimestamp()));
                        }
                        Toast.makeText(ServiceDownload.this, getResources().getString(R.string.DownloadInterrotto), Toast.LENGTH_LONG).show();
                        stopDownloadService();
                        return START_STICKY;
                    } else if (action.equalsIgnoreCase("VAI")){
                        String url = intent.getStringExtra("url");
                        String path = intent.getStringExtra("path");
                        String title = intent.getStringExtra("tag");
                        boolean alreadyinqueue = false;
                        // Duplicates are detected by title only, against both the waiting queue
                        // and the finished titles; url and path are not compared.
                        for(ConsentRecord message: queue){
                            if(message.getTitle().equals(title)){
                                alreadyinqueue = true;
                                break;
                            }
                        }
                        for (String titlefin: finishedTitles) {
                            if(titlefin.equals(title)){
                                alreadyinqueue = true;
                                break;
                            }
                        }
                        if (!alreadyinqueue) {
                            ConsentRecord message = new ConsentRecord(title, url, path, 0L);
                            message.setTitle(title);
                            message.setFooter(path);
                            message.setBody(url);
                            // Size is read before the add, so a value of 0 means this record
                            // became the head and must be started now; otherwise onCompleted
                            // starts it when its turn comes.
                            int queuelength = queue.size();
                            queue.add(message);
                            saveQueue();
                            if(queuelength < 1) {
                                showQueueNotification(message);
                                Toast.makeText(ServiceDownload.this, getResources().getString(R.string.Download) + " " + message.getTitle(), Toast.LENGTH_LONG).show();
                            }else {
                                Toast.makeText(ServiceDownload.this, getResources().getString(R.string.Download) + " " + message.getTitle() + " " + getResources().getString(R.string.incoda), Toast.LENGTH_LONG).show();
                            }
                        }
                        return START_STICKY;
                    }
                } else {
                    queue = loadQueue();
                    // Empty or missing saved state means nothing to resume, so the service stops
                    // instead of staying in the foreground.
                    if(queue == null || queue.size() <= 0){
                        stopDownloadService();
                    } else {
                        showQueueNotification(queue.get(0));
                    }
                }
            }catch(Exception e){
                // Any failure while handling the command leaves the service running and only
                // switches the notification to the error text with the waiting count.
                int queuelength = queue.size() - 1;
                if (queuelength < 0)
                    queuelength = 0;

                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(getResources().getString(R.string.erroredownload) + " \n" + queuelength + " " + getResources().getString(R.string.incoda)));
                notificationManager.notify(notificationId, notificationBuilder.build());
            }

            return START_STICKY;
        }
    }
