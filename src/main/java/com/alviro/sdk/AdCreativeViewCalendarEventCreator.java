/*
 * Asks AdActivity to create a calendar event from a JSON string and passes that activity's
 * broadcasts on to the listener. createCalendarEvent registers a receiver on the view's context,
 * then starts AdActivity with command 2, a token taken from this object's hash code, and the JSON.
 * The receiver ignores broadcasts that carry another token. It maps the presented, dismissed and
 * leave-application actions to the three listener callbacks. On dismissal it unregisters itself.
 * The listener field is read when each broadcast arrives, so setListener may be called before or
 * after the request.
 */
package com.alviro.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class AdCreativeViewCalendarEventCreator
{
    private AdCreativeView adCreativeView;
    private BroadcastReceiver broadcastReceiver;
    private IntentFilter broadcastReceiverIntentFilter;
    private AdCreativeView.Listener listener;

    public AdCreativeViewCalendarEventCreator(AdCreativeView adCreativeView)
    {
        this.adCreativeView = adCreativeView;

        // The receiver and filter are built once, so each request registers the same receiver
        // instance, and the dismissal branch unregisters that same instance.
        broadcastReceiver = createBroadcastReceiver();
        broadcastReceiverIntentFilter = createBroadcastReceiverIntentFilter();
    }

    public void createCalendarEvent(String calendarEventJSON)
    {
        Context context = adCreativeView.getContext();

        // Registered before the activity starts, so broadcasts sent early by the activity are not
        // missed.
        context.registerReceiver(broadcastReceiver, broadcastReceiverIntentFilter);

        Intent i = new Intent(context, AdActivity.class);

        i.putExtra("CommandId", 2);
        // The class does not override hashCode, so the token is this instance's identity hash,
        // which lets the receiver pick out replies meant for it.
        i.putExtra("CommunicationToken", hashCode());
        i.putExtra("CalendarEventJSON", calendarEventJSON);

        context.startActivity(i);
    }

    private BroadcastReceiver createBroadcastReceiver()
    {
        return new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                // If the extra is missing, the token reads as -1.
                int communicationToken = intent.getIntExtra("CommunicationToken", -1);

                if(communicationToken == AdCreativeViewCalendarEventCreator.this.hashCode())
                {
                    String action = intent.getAction();

                    if(action.equals(AdActivity.ACTION_AD_PRESENTED))
                    {
                        if(listener != null)
                        {
                            listener.onAdCreativeViewStartOpenUrl(adCreativeView);
                        }
                    }
                    else if(action.equals(AdActivity.ACTION_AD_DISMISSED))
                    {
                        // Dismissal ends the exchange, so the receiver stops listening before the
                        // last callback fires.
                        context.unregisterReceiver(broadcastReceiver);

                        if(listener != null)
                        {
                            listener.onAdCreativeViewFinishOpenUrl(adCreativeView);
                        }
                    }
                    else if(action.equals(AdActivity.ACTION_LEAVE_APPLICATION))
                    {
                        if(listener != null)
                        {
                            listener.onAdCreativeViewLeaveApplication(adCreativeView);
                        }
                    }
                }
            }
        };
    }

    private IntentFilter createBroadcastReceiverIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(AdActivity.ACTION_AD_PRESENTED);
        intentFilter.addAction(AdActivity.ACTION_AD_DISMISSED);
        intentFilter.addAction(AdActivity.ACTION_LEAVE_APPLICATION);

        return intentFilter;
    }

    public AdCreativeView.Listener getListener()
    {
        return listener;
    }

    public void setListener(AdCreativeView.Listener listener)
    {
        this.listener = listener;
    }
}
