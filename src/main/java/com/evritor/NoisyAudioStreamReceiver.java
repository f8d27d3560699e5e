package com.evritor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the headset plug state (0 unplugged, 1 plugged) from the last ACTION_HEADSET_PLUG
 * broadcast, for Bridge.GetCurrentAudioState.
 */
public class NoisyAudioStreamReceiver extends BroadcastReceiver
{
    public int m_nCurrentState = 0;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
        {
            m_nCurrentState = intent.getIntExtra("state", 0);
        }
    }
}
