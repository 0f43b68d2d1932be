/*
 * Opens a URL by starting AdActivity and reports that activity's progress to an optional listener.
 * openUrl registers a receiver on the view's context, then starts AdActivity with command 1, the
 * URL, and a token taken from this object's hash code. Broadcasts for the presented, dismissed and
 * leave-application actions reach the receiver through the filter. Only those carrying the
 * matching token are forwarded to the listener, which is read when each broadcast arrives. The
 * receiver unregisters itself once the activity reports dismissal.
 */
package com.alviro.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class AdCreativeViewUrlOpener
{
    private AdCreativeView adCreativeView;
    private BroadcastReceiver broadcastReceiver;
    private IntentFilter broadcastReceiverIntentFilter;
    private AdCreativeView.Listener listener;

    public AdCreativeViewUrlOpener(AdCreativeView adCreativeView)
    {
        this.adCreativeView = adCreativeView;

        // Built once per opener, so the instance that is registered is also the one unregistered
        // on dismissal.
        broadcastReceiver = createBroadcastReceiver();
        broadcastReceiverIntentFilter = createBroadcastReceiverIntentFilter();
    }

    public void openUrl(String url)
    {
        Context context = adCreativeView.getContext();

        // Must come before startActivity so the presented broadcast can be received.
        context.registerReceiver(broadcastReceiver, broadcastReceiverIntentFilter);

        Intent i = new Intent(context, AdActivity.class);

        i.putExtra("CommandId", 1);
        // hashCode is not overridden here, so this is an identity hash that separates this
        // opener's replies from those of other instances.
        i.putExtra("CommunicationToken", hashCode());
        i.putExtra("Url", url);

        context.startActivity(i);
    }

    private BroadcastReceiver createBroadcastReceiver()
    {
        return new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                int communicationToken = intent.getIntExtra("CommunicationToken", -1);

                // A broadcast missing the extra yields -1 and is compared like any other value.
                if(communicationToken == AdCreativeViewUrlOpener.this.hashCode())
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
                        // Unregistering on dismissal closes the exchange begun in openUrl, before
                        // the finish callback runs.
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
