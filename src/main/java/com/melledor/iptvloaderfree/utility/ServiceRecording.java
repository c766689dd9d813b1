/*
 * Runs a foreground Android service that records a stream from a URL into a file for a set number
 * of minutes. A start intent builds a ConsentRecord holding title, URL, folder and duration, saves
 * it as JSON in shared preferences and starts recording; a sticky restart with no intent reloads
 * that record. Recording starts a one-shot Timer and a CountDownTimer that both end it, while a
 * background thread appends the HTTP body to the file and reconnects after each break. The
 * volatile completed and stopRequested flags are set by the stop action, the countdown or an HTTP
 * error, and they tell the download loop when to quit for good.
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
import android.os.CountDownTimer;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melledor.iptvloaderfree.R;

import app.config.LocaleWrapper;
import vpn.config.ConsentRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class ServiceRecording extends Service {

    /**
     * Action string put on the notification's pending intent; onStartCommand compares it
     * case-insensitively to tell a stop request from a start.
     */
    private String actionStop = "STOP";

    private String channelId = "miaapp_A";
    String channelName = "IPTVLoader Free";

    int notificationId = 1;
    ConsentRecord currentItem;
    long scheduledTime;

    Timer timer;

    /**
     * Runs once, when the scheduled duration has elapsed; it is the only task ever given to timer.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            stopRecording();
        }
    };

    NotificationCompat.Builder notificationBuilder;

    int progress = 0;
    NotificationManagerCompat notificationManager;
    /**
     * Both flags are written on the main thread, the timer threads or the download thread and read
     * by the download thread, so they are volatile; the download ends for good only when both are
     * true.
     */
    volatile boolean completed = false;
    volatile boolean stopRequested = false;
    CountDownTimer countDownTimer = null;

    private SharedPreferences prefs;
    String elapsedText = "";

    /**
     * Must run before any notification is built on API 26 and later, since the builder posts to
     * channelId.
     */
    private void createNotificationChannel2() {
        // Create the NotificationChannel, only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = channelName;
            String description = "Iptvloader Free";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The duration is stored in minutes, so 90 gives 90 * 1000 * 60 = 5,400,000 ms for both the
     * timer and the countdown. The timers are made only once per service instance, but each call
     * still starts a new download thread.
     */
    private void startDownload(boolean firstTime,ConsentRecord currentItem){
        if (timer==null){
            timer = new Timer();
            timer.schedule(this.timerTask, currentItem.getExpiresAt() * 1000L * 60L);

            this.countDownTimer =  new CountDownTimer(currentItem.getExpiresAt() * 1000L * 60L, 500) {

                @Override
                public void onTick(long aLong) {
                    // Splits the remaining milliseconds into hours, minutes and seconds: 3,725,000
                    // ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, shown as
                    // 01:02:05.
                    elapsedText = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(aLong),
                            TimeUnit.MILLISECONDS.toMinutes(aLong) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(aLong)),
                            TimeUnit.MILLISECONDS.toSeconds(aLong) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(aLong)));

                    notificationBuilder.setProgress(100, 0, false);
                    notificationBuilder.setContentTitle(currentItem.getTitle());
                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(elapsedText+" "+getResources().getString(R.string.toend)));
                    notificationManager.notify(notificationId, notificationBuilder.build());

                }

                // Sets completed before stopRecording sets stopRequested, so the download's
                // finally block sees both flags and does not reconnect.
                @Override
                public void onFinish() {
                    Toast.makeText(ServiceRecording.this, getResources().getString(R.string.RegistrazioneCompletata), Toast.LENGTH_LONG).show();
                    completed=true;
                    stopRecording();
                }
            }.start();
        }


        Thread th=new Thread(){
            public void run(){

                FileOutputStream in=null;
                try{
                    URL url=null;

                    // The record's body, footer and title serve as the stream URL, the target
                    // folder and the file name.
                    url = new URL(currentItem.getBody());
                    String path = currentItem.getFooter();
                    File dir=new File(path);
                    // Folders are created on demand, and the file is opened in append mode so
                    // bytes written before a restart are kept.
                    if(!dir.exists()){
                        dir.mkdirs();
                    }

                    in=new FileOutputStream(new File(dir,currentItem.getTitle()),true);

                    downloadToFile(url,in,dir,currentItem);
                } catch (MalformedURLException e) {
                    e.printStackTrace();

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (in!=null){
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        th.start();
    }

    /**
     * Reuses the builder made by buildNotification in onCreate, so onCreate must have run first;
     * any exception while posting or starting leaves an error message on the same notification id.
     */
    private void startRecording(ConsentRecord currentItem){
        try {

            notificationManager=NotificationManagerCompat.from(this);

            notificationBuilder
                    .setContentTitle(currentItem.getTitle())
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(getResources().getString(R.string.recordingprogress)))
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setProgress(100, progress, false);

            notificationManager.notify(notificationId, notificationBuilder.build());
            startDownload(true, currentItem);
        }catch(Exception npe){
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(getResources().getString(R.string.erroreRecording)));

            notificationManager.notify(notificationId, notificationBuilder.build());

        }
    }


    /**
     * Returns false on every path, and the caller ignores the result. The out parameter is
     * replaced by a stream opened here, which the finally block closes.
     */
    private boolean downloadToFile(URL url, FileOutputStream out, File directory, ConsentRecord currentItem){
        HttpURLConnection urlConnection = null;
        BufferedOutputStream outStream = null;
        InputStream inStream = null;
        try{
            File destinationFile = new File(directory, currentItem.getTitle());
            FileOutputStream fos = new FileOutputStream(destinationFile, true);
            out = fos;
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.getRequestMethod();
            // Opening the stream above creates the file, so the Range header is always sent with
            // the current length, for example bytes=2048- after 2048 bytes were written, asking
            // for the stream from where the file ends.
            if (destinationFile.exists()) {
                urlConnection.setRequestProperty("Range", "bytes=" + destinationFile.length() + "-");
            }
            urlConnection.setDoInput(true);
            urlConnection.connect();
            // An HTTP error answer (e.g. 404) stops the recording as a stop does, drops the empty file
            // and leaves the error notification, instead of reconnecting.
            if (urlConnection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                // Setting completed and cancelling both timers keeps the countdown or timer from
                // stopping the service a second time; an empty file from a failed first connect is
                // deleted, while a partly filled one is kept.
                completed = true;
                countDownTimer.cancel();
                timer.cancel();
                if (destinationFile.length() == 0) destinationFile.delete();
                stopRecording();
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(getResources().getString(R.string.erroreRecording)));
                notificationManager.notify(notificationId, notificationBuilder.build());
                return false;
            }
            // The body is read from the same connection that carries the Range header.
            inStream = new BufferedInputStream(urlConnection.getInputStream());
            outStream = new BufferedOutputStream(fos, 1024);
            // Copies in 1024-byte chunks until read returns -1 at the end of the body or a stop
            // request is seen; the flag is checked after each write, so at most one more chunk is
            // written after a stop.
            byte[] buffer = new byte[1024];
            int bytesRead;
            do {
                bytesRead = inStream.read(buffer, 0, 1024);

                if (bytesRead < 0)
                    break;
                outStream.write(buffer, 0, bytesRead);

            }while (!stopRequested);



        }catch(MalformedURLException mlfe){

        }catch(IOException ioe){
        }catch(Throwable t){
        }finally{
            // Unless the recording was stopped, reconnect and resume appending to the file
            if (this.completed && stopRequested){
                // Both flags are true after the countdown finishes, after an HTTP error or after
                // the stop action, so the streams are closed and the connection dropped without
                // retrying.
                try {
                    if (outStream != null) outStream.close();
                    if (inStream != null) inStream.close();
                    out.close();
                }catch(Exception ee){

                }
                urlConnection.disconnect();
            }else{
                try {
                    if (outStream != null) outStream.close();
                    if (inStream != null) inStream.close();
                    out.close();
                }catch(Exception ee){

                }
                urlConnection.disconnect();
                // Pause before reconnecting, so a server that is down is not asked again at once.
                // Each reconnect recurses on the same thread, so the call stack grows by one frame
                // per dropped or ended connection until a stop request sets both flags.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                downloadToFile(url,out,directory,currentItem);
            }
        }



        return false;
    }


    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    /**
     * The start action builds and persists a new record; the stop action sets both flags, cancels
     * the timers and then falls through to stopRecording; any other action just returns.
     * START_STICKY lets the system restart the service with a null intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {

                String action = intent.getAction();
                if (action.equalsIgnoreCase(actionStop) == false) {

                    if (action.equalsIgnoreCase("VAI")) {
                        String url = intent.getStringExtra("url");
                        String path = intent.getStringExtra("path");
                        String channel = intent.getStringExtra("tag");
                        scheduledTime = 0;

                        // A missing or non-numeric time leaves the duration at 0 minutes, so the
                        // timer fires at once and the recording stops right away.
                        try {
                            scheduledTime = Long.parseLong(intent.getStringExtra("time"));
                        } catch (Exception ex1) {

                        }
                        currentItem = new ConsentRecord(channel, url, path, 0L);
                        currentItem.setTitle(channel);
                        currentItem.setFooter(path);
                        currentItem.setBody(url);
                        currentItem.setExpiresAt(scheduledTime);
                        Toast.makeText(this, getResources().getString(R.string.RegistrazioneAvviata), Toast.LENGTH_LONG).show();
                        startRecording(currentItem);
                        // Saved after starting, so that a sticky restart with a null intent can
                        // resume the same recording through loadItem.
                        saveItem();
                    }

                    return START_STICKY;
                }else {
                    stopRequested = true;
                    completed=true;
                    if (countDownTimer!=null) countDownTimer.cancel();
                    if (timer!=null) timer.cancel();
                    Toast.makeText(this, getResources().getString(R.string.RegistrazioneInterrotta), Toast.LENGTH_LONG).show();
                }
            } else {

                // The restart path resumes the saved record, which appends to the same file
                // because of the Range request.
                currentItem = loadItem();
                if (currentItem!=null) {
                    startRecording(currentItem);
                    return START_STICKY;
                }
            }
            stopRecording();
        }catch (Exception npe){
            // Uses the builder and manager made in onCreate to show the error on the foreground
            // notification.
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(getResources().getString(R.string.erroreRecording)));

            notificationManager.notify(notificationId, notificationBuilder.build());

        }
         return START_STICKY;
    }

    @Override
    public void onCreate() {

        // These preferences hold only the most recently started record, under the key
        // itemDownload.
        prefs = getSharedPreferences("gestioItemRecord", Context.MODE_PRIVATE);
        createNotificationChannel2();
        buildNotification(channelName,getResources().getString(R.string.recordingprogress)+" \n");
        new OkHttpClient.Builder().build();
        Notification notification = notificationBuilder.build();
        // Running in the foreground keeps the service alive during long recordings; later updates
        // reuse notificationId to replace this notification.
        startForeground(notificationId, notification);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Errors are swallowed, so a failed save only means a later restart cannot resume.
     */
    private void saveItem(){
        try {
            SharedPreferences.Editor editor = prefs.edit();

            Gson gson = new Gson();
            String json = gson.toJson(currentItem);
            editor.putString("itemDownload", json); // Guardar el objeto en preferencias
            editor.apply();
        }catch(Exception ee){

        }
    }
    /**
     * Returns null when nothing can be parsed, which makes onStartCommand stop the service.
     */
    private ConsentRecord loadItem(){
        Gson gson=new Gson();
        ConsentRecord item=null;
        try {
            String json = prefs.getString("itemDownload", "");
            item = gson.fromJson(json, new TypeToken<ConsentRecord>() {}.getType());
        }catch (Exception ee){

        }

        return item;

    }
    /**
     * Called from the timer thread, the countdown, the download thread or onStartCommand; it sets
     * stopRequested first so the download loop ends, then removes the foreground notification and
     * stops the service.
     */
    private void stopRecording(){
        stopRequested=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            stopForeground(STOP_FOREGROUND_REMOVE );
        } else {
            stopForeground(true);
        }

        notificationManager.cancel(notificationId);
        stopSelf();
    }


    /**
     * Tapping the cancel action or dismissing the notification sends the stop action back to
     * onStartCommand through the same pending intent.
     */
    public void buildNotification(String title, String message) {
        Intent intent = new Intent(this, ServiceRecording.class);
        intent.setAction(actionStop);
        intent.putExtra(channelId, channelId);
        PendingIntent stopPendingIntent =
                PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_iptvloader)
                .setContentTitle(title)
                .setContentText(message)
                .setDeleteIntent(stopPendingIntent)
                .setVibrate(new long[] { 0L })
                .setOngoing(true)
                .addAction(
                       0, getResources().getString(R.string.cancel_button_label), stopPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        notificationManager = NotificationManagerCompat.from(this);
    }



}
