/*
 * Starts ChatService whenever this receiver gets a broadcast, without checking the intent's
 * action.
 */
package com.example.push_sns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.service.ChatService;

public class PhoneStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        
        Intent chatService = new Intent(context, ChatService.class);
        context.startService(chatService);
    }
}
