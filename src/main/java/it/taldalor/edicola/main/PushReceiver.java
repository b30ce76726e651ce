/*
 * Turns each received push broadcast into a status-bar notification that opens the splash screen,
 * and keeps the sender id used to register with Google Cloud Messaging. setsenderID must run
 * before getRegistrationID, since registration reads the static SENDER_ID; the splash screen calls
 * them in that order. sendNotification builds the notification and posts it. On Android O and
 * later it first creates the high-importance channel if that channel is missing.
 */
package it.taldalor.edicola.main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.taldalor.edicola.R;
import it.taldalor.utility.DSLog;

import java.io.IOException;

public class PushReceiver extends WakefulBroadcastReceiver
{
    public static String TAG = "PushAndroid";

    /**
     * Static and shared by every caller in the process; it stays null until setsenderID runs.
     */
    public static String SENDER_ID;


    private String action = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        DSLog.d(TAG, "ARRIVATA PUSH "+action);
        try
        {
            // sendNotification declares ClassNotFoundException; catching it only prints the trace,
            // so the broadcast then ends without a notification.
            sendNotification(context , intent);
        } catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    public static void setsenderID(Context context , String senderId)
    {
        // An empty id from the server falls back to the sender_id string resource; any other value
        // is used as given.
        SENDER_ID = senderId.equals("") ? context.getString(R.string.sender_id) : senderId;
    }

    public static String getRegistrationID(Context context)
    {
        if (context != null)
        {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

            try
            {
                // Blocking network call, so it has to run off the main thread, as the splash
                // loader does; an IOException or a null context yields null.
                return gcm.register(SENDER_ID);
            } catch (IOException e1)
            {
                e1.printStackTrace();
            }

        }
        return null;
    }

    public static void sendNotification(Context context , Intent intent) throws ClassNotFoundException
    {
        Intent splashIntent = new Intent(context , SplashScreen.class);
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The current time in ms cast to int keeps only the low 32 bits; the same value is both
        // the PendingIntent request code and the notification id, so pushes arriving in different
        // milliseconds show as separate notifications instead of replacing each other.
        int requestID = (int) System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getActivity(context , requestID , splashIntent , PendingIntent.FLAG_UPDATE_CURRENT);


        String title = context.getString(context.getApplicationInfo().labelRes);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder;

        String channelId = "default_channel_notification_id";
        String channelName = "default_channel_notification_id";

        // The message text comes from the "default" extra and the title from the application label
        // resource; without the extra the notification has no body text.
        mBuilder = new NotificationCompat.Builder(context , channelId)
                .setContentTitle(title)
                .setContentText(intent.getStringExtra("default"))
                .setSmallIcon(R.drawable.icon_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources() , R.drawable.icon_notification))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        // Below Android O there are no channels, so the channel id given to the builder has no
        // effect there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel mChannel = mNotificationManager.getNotificationChannel(channelId);
            Uri gcmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // Android fixes a channel's sound, vibration and importance once it is created, so
            // these settings apply only on first creation; later pushes reuse the existing channel
            // unchanged.
            if (mChannel == null)
            {
                mChannel = new NotificationChannel(channelId , channelName , NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription(channelId);
                mChannel.enableVibration(true);
                mChannel.setSound(gcmSound ,audioAttributes);

                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        mNotificationManager.notify(requestID , mBuilder.build());
    }
}
