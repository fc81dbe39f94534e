package net.mivorio.dev24266.app205691;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that currently ignores all broadcasts.
 */
public class SoundboardIntentReceiver extends BroadcastReceiver {
    /**
     * Every broadcast is accepted and dropped; nothing happens here.
     */
    @Override
    public void onReceive( Context context, Intent intent ) {
    }
}
