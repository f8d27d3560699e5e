package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Stand-in for the GCM client library's service (not served here): it dispatches registration
 * and message intents to the callbacks, and registers again with getSenderIds when the
 * registration service was unavailable.
 */
public abstract class GCMBaseIntentService extends IntentService
{
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService()
    {
        super("GCMIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent)
    {
        Context context = getApplicationContext();
        if (ACTION_REGISTRATION.equals(intent.getAction()))
        {
            String registrationId = intent.getStringExtra("registration_id");
            String unregistered = intent.getStringExtra("unregistered");
            String error = intent.getStringExtra("error");
            if (registrationId != null)
            {
                onRegistered(context, registrationId);
            }
            else if (unregistered != null)
            {
                onUnregistered(context, unregistered);
            }
            else if ("SERVICE_NOT_AVAILABLE".equals(error))
            {
                // This registers again at once, where the GCM library retries later with a
                // backoff.
                try
                {
                    onRegistered(context, GoogleCloudMessaging.getInstance(context).register(getSenderIds(context)));
                }
                catch (IOException e)
                {
                    onError(context, e.getMessage());
                }
            }
            else
            {
                onError(context, error);
            }
        }
        else if (ACTION_RECEIVE.equals(intent.getAction()))
        {
            if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(intent.getStringExtra("message_type")))
            {
                String total = intent.getStringExtra("total_deleted");
                onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
            }
            else
            {
                onMessage(context, intent);
            }
        }
    }

    protected String[] getSenderIds(Context context)
    {
        // This always throws here, as the library does when no sender ids were given to its
        // constructor, which this stub lacks, so a SERVICE_NOT_AVAILABLE error ends in this
        // uncaught exception unless a subclass overrides it.
        throw new IllegalStateException("no sender ids");
    }

    protected void onDeletedMessages(Context context, int total)
    {
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
