/*
 * Turns each incoming Firebase data message into a notification that opens MainActivity when
 * tapped. The payload's message, type and data fields are read, and sendNotification builds the
 * launch intent from the type: type 0 carries a latitude and longitude split from data, while any
 * other type, including a missing one, opens with fragmentType 20. Each notification gets an ID
 * from the current time, which is reused as the pending intent's request code.
 */
package com.velrano.wmapp.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velrano.wmapp.R;
import com.velrano.wmapp.activity.MainActivity;

import java.math.BigDecimal;

public class MessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        String message = remoteMessage.getData().get("message");
        String type = remoteMessage.getData().get("type");
        String data = remoteMessage.getData().get("data");

        Log.d("LOGGGG", message);
        sendNotification(message, type, data);
    }

    private void sendNotification(String message, String type, String data) {

        Intent intent;
        // equals is called on the literal, so a null type falls through to the else branch instead
        // of throwing.
        if ("0".equals(type)) {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("fragmentType", type);

            // data is "latitude;longitude"
            String[] latLng = data.split(";");
            // Data such as 12.5;99.0 gives the parts 12.5 and 99.0, passed on as strings; data
            // without a semicolon leaves no second part, and indexing it throws.
            Log.d("LATLONG : ", latLng[0] + " " + latLng[1]);
            intent.putExtra("latitude", latLng[0]);
            intent.putExtra("longitude", latLng[1]);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("fragmentType", "20");
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // BigDecimal.intValue keeps only the low 32 bits of the millisecond clock, so the ID may
        // be negative, but notifications a millisecond or more apart get different IDs and do not
        // replace each other.
        int notificationId = new BigDecimal(System.currentTimeMillis()).intValue();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder;
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle("WMApp")
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
