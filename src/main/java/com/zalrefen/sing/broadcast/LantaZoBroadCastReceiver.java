package com.zalrefen.sing.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.zalrefen.sing.service.LantaZoService;

/**
 *  Starts the LantaZoService foreground service when a notification action is clicked.
 */

public class LantaZoBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Passes the clicked action through unchanged, since LantaZoService.onStartCommand
        // switches on it to pick the step to run.
        Intent serviceIntent = new Intent(context, LantaZoService.class);
        serviceIntent.setAction(intent.getAction());
        ContextCompat.startForegroundService(context, serviceIntent);
    }
}
