/*
 * Hands a WebView window Message to AdActivity so the activity can open a new window, and relays
 * that activity's broadcasts to the listener. A Message is not put into the intent. Instead it is
 * stored in the SDK depot under its own hash code, and the intent carries that key with command 3
 * and a token from this object's hash code. A receiver registered beforehand forwards matching
 * presented, dismissed and leave-application broadcasts to the listener, then unregisters itself
 * on dismissal.
 */
package com.alviro.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

public class AdCreativeViewWebViewWindowOpener
{
  private AdCreativeView adCreativeView;
  private BroadcastReceiver broadcastReceiver;
  private IntentFilter broadcastReceiverIntentFilter;
  private AdCreativeView.Listener listener;

  public AdCreativeViewWebViewWindowOpener(AdCreativeView adCreativeView)
  {
    this.adCreativeView = adCreativeView;

    // Created once in the constructor, so registering and later unregistering both use this one
    // receiver object.
    this.broadcastReceiver = createBroadcastReceiver();
    this.broadcastReceiverIntentFilter = createBroadcastReceiverIntentFilter();
  }

  public void openWebViewWindow(Message msg)
  {
    Context context = this.adCreativeView.getContext();

    // Registered before the activity launches so its first broadcast is not lost.
    context.registerReceiver(this.broadcastReceiver, this.broadcastReceiverIntentFilter);

    Intent intent = new Intent(context, AdActivity.class);
    intent.putExtra("CommandId", 3);
    // This class does not override hashCode, so the token is this opener's identity hash and tells
    // its replies apart from other openers'.
    intent.putExtra("CommunicationToken", hashCode());
    intent.putExtra("MessageDepotId", msg.hashCode());

    // The message is stored in the depot before the activity is started, and its key matches the
    // MessageDepotId extra.
    SDK.getInstance().pushMessageToDepot(msg.hashCode(), msg);

    context.startActivity(intent);
  }

  private BroadcastReceiver createBroadcastReceiver()
  {
    return new BroadcastReceiver()
    {

      public void onReceive(Context context, Intent intent)
      {
        // A missing token extra is read as -1.
        int token = intent.getIntExtra("CommunicationToken", -1);

        if (token == AdCreativeViewWebViewWindowOpener.this.hashCode()) {
            String action = intent.getAction();

            if (action.equals(AdActivity.ACTION_AD_PRESENTED))
            {
                if (AdCreativeViewWebViewWindowOpener.this.listener != null)
                    AdCreativeViewWebViewWindowOpener.this.listener.onAdCreativeViewStartOpenUrl(AdCreativeViewWebViewWindowOpener.this.adCreativeView);
            }
            else if (action.equals(AdActivity.ACTION_AD_DISMISSED))
            {
                // Dismissal ends the exchange, so listening stops before the finish callback.
                context.unregisterReceiver(AdCreativeViewWebViewWindowOpener.this.broadcastReceiver);
                if (AdCreativeViewWebViewWindowOpener.this.listener != null)
                    AdCreativeViewWebViewWindowOpener.this.listener.onAdCreativeViewFinishOpenUrl(AdCreativeViewWebViewWindowOpener.this.adCreativeView);
            }
            else if (action.equals(AdActivity.ACTION_LEAVE_APPLICATION))
            {
                if (AdCreativeViewWebViewWindowOpener.this.listener != null)
                    AdCreativeViewWebViewWindowOpener.this.listener.onAdCreativeViewLeaveApplication(AdCreativeViewWebViewWindowOpener.this.adCreativeView);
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
    return this.listener;
  }

  public void setListener(AdCreativeView.Listener listener)
  {
    this.listener = listener;
  }
}
