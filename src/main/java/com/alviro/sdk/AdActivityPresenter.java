/*
 * Launches AdActivity with a command and tracks the screens it presents through broadcasts. show
 * registers a receiver for the notification action and starts the activity with this presenter's
 * random token. The receiver drops broadcasts carrying another token and counts PresentScreen and
 * DismissScreen in screenDepth. It forwards each notification to the Listener, and it unregisters
 * itself and clears showing when the count returns to zero. close broadcasts a close action
 * carrying the same token.
 */
package com.alviro.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.security.SecureRandom;

import com.alviro.sdk.AdCreativeView.Listener.Reason;

class AdActivityPresenter {

    private Context context;
    private BroadcastReceiver broadcastReceiver;
    private IntentFilter broadcastReceiverIntentFilter;
    /**
     * Screens presented and not yet dismissed for this token; for example, PresentScreen,
     * PresentScreen, DismissScreen leaves 1, and the receiver stays registered.
     */
    private int screenDepth;
    private boolean showing;
    private Listener listener;
    /**
     * One token per presenter, fixed at construction; it goes into the launch intent and the close
     * broadcast and is matched on incoming broadcasts.
     */
    private final int communicationToken = createCommunicationToken();

    public AdActivityPresenter(Context context) {
        this.context = context;
        broadcastReceiver = createBroadcastReceiver();
        broadcastReceiverIntentFilter = createBroadcastReceiverIntentFilter();
    }

    public void show(int command, Bundle parameters, Reason reason) {
        // showing turns true before any PresentScreen arrives and turns false only when the depth
        // returns to zero.
        showing = true;
        // Registered before the activity starts, so the PresentScreen sent from its onCreate is
        // caught.
        context.registerReceiver(broadcastReceiver, broadcastReceiverIntentFilter);
        Intent intent = new Intent(context, AdActivity.class);
        // Command extras are copied first, so the three SDK extras put afterwards overwrite any
        // same-named key in parameters.
        intent.putExtras(parameters);
        intent.putExtra(AdActivity.INTENT_EXTRA_COMMAND_ID, command);
        intent.putExtra(AdActivity.INTENT_EXTRA_COMMUNICATION_TOKEN, getCommunicationToken());
        intent.putExtra(AdActivity.INTENT_EXTRA_REASON, reason.toString());
        Utils.startActivity(context, intent);
    }

    public boolean isShowing() {
        return showing;
    }

    public void close() {
        // Broadcast inside this app's package, carrying this presenter's token.
        Intent intent = new Intent();
        intent.setAction(AdActivityShowAdCreativeView.ACTION_CLOSE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(AdActivity.ACTION_EXTRA_COMMUNICATION_TOKEN, getCommunicationToken());
        context.sendBroadcast(intent);
    }

    private BroadcastReceiver createBroadcastReceiver() {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, Intent intent) {
                int communicationToken = intent.getIntExtra(AdActivity.ACTION_EXTRA_COMMUNICATION_TOKEN,
                        AdActivity.COMMUNICATION_TOKEN_INVALID);
                // Every presenter's activity uses the same action, so broadcasts with another
                // token are ignored here.
                if (communicationToken == getCommunicationToken()) {
                    String name = intent.getStringExtra(AdActivity.ACTION_NOTIFICATION_NAME);
                    // name is assumed non-null; notifyReceiver always sets it.
                    if (name.equals(AdActivity.NOTIFICATION_PRESENT_SCREEN)) {
                        if (listener != null) {
                            Reason reason = Reason.valueOf(intent
                                    .getStringExtra(AdActivity.ACTION_NOTIFICATION_PARAMETER));
                            listener.onPresentScreen(AdActivityPresenter.this, reason);
                        }
                        // Counted after the listener call; for example, one show gives depth 1
                        // here.
                        screenDepth += 1;
                    } else if (name.equals(AdActivity.NOTIFICATION_REFRESH_SCREEN)) {
                        if (listener != null) {
                            Reason reason = Reason.valueOf(intent
                                    .getStringExtra(AdActivity.ACTION_NOTIFICATION_PARAMETER));
                            listener.onRefreshScreen(AdActivityPresenter.this, reason);
                        }
                    } else if (name.equals(AdActivity.NOTIFICATION_DISMISS_SCREEN)) {
                        screenDepth -= 1;
                        // When the last screen is dismissed, the receiver unregisters itself
                        // through the context it was given; for example, depth 1 drops to 0, which
                        // unregisters it and clears showing before the listener hears of it.
                        if (screenDepth == 0) {
                            context.unregisterReceiver(broadcastReceiver);
                            showing = false;
                        }
                        if (listener != null) {
                            Reason reason = Reason.valueOf(intent
                                    .getStringExtra(AdActivity.ACTION_NOTIFICATION_PARAMETER));
                            listener.onDismissScreen(AdActivityPresenter.this, reason);
                        }
                    } else if (name.equals(AdActivity.NOTIFICATION_LEAVE_APPLICATION)) {
                        if (listener != null) {
                            Reason reason = Reason.valueOf(intent
                                    .getStringExtra(AdActivity.ACTION_NOTIFICATION_PARAMETER));
                            listener.onLeaveApplication(AdActivityPresenter.this, reason);
                        }
                    } else {
                        // Any other name passes through as a custom notification with its raw
                        // parameter, which may be null.
                        if (listener != null) {
                            listener.onCustomNotification(AdActivityPresenter.this, name,
                                    intent.getStringExtra(AdActivity.ACTION_NOTIFICATION_PARAMETER));
                        }
                    }
                }
            }

        };
    }

    private IntentFilter createBroadcastReceiverIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AdActivity.ACTION_NOTIFICATION);
        return intentFilter;
    }

    private int getCommunicationToken() {
        return communicationToken;
    }

    /**
     * Redraws whenever SecureRandom yields -1, so a real token never equals the sentinel that
     * makes notifyReceiver send nothing.
     */
    private static int createCommunicationToken() {
        SecureRandom random = new SecureRandom();
        int token;
        do {
            token = random.nextInt();
        } while (token == AdActivity.COMMUNICATION_TOKEN_INVALID);
        return token;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Receives each notification that matches this presenter's token, with the Reason parsed from
     * the broadcast parameter.
     */
    public static interface Listener {
        public void onPresentScreen(AdActivityPresenter presenter, Reason reason);
        public void onRefreshScreen(AdActivityPresenter presenter, Reason reason);
        public void onDismissScreen(AdActivityPresenter presenter, Reason reason);
        public void onLeaveApplication(AdActivityPresenter presenter, Reason reason);
        public void onCustomNotification(AdActivityPresenter presenter, String name, String parameter);
    }

}
