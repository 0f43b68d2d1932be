/*
 * Full-screen host activity whose behaviour is chosen by an integer command id in the launch
 * intent. It creates the matching Command, calls initialize, and then forwards resume, pause,
 * back, focus and configuration events to it. Screen changes are reported to the launcher through
 * package-scoped broadcasts tagged with the communication token. PresentScreen goes out at
 * creation, and DismissScreen goes out when initialization fails, when the command id is unknown,
 * or when the activity pauses while finishing. Static code checks that the app manifest declares
 * this activity with the configChanges flags it needs, and builds the declaration to show when it
 * does not.
 */
package com.alviro.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.alviro.sdk.AdCreativeView.Listener.Reason;

/**
 * The activity that ads created by this SDK are shown in.
 */
public class AdActivity extends Activity {
    
    /**
     * Prefixing with the canonical class name keeps these extra and action keys distinct from
     * other apps' keys.
     */
    private static final String PREFIX = AdActivity.class.getCanonicalName() + ".";
    static final String INTENT_EXTRA_COMMAND_ID = PREFIX + "CommandId";
    static final String INTENT_EXTRA_COMMUNICATION_TOKEN = PREFIX + "CommunicationToken";
    static final String INTENT_EXTRA_REASON = PREFIX + "Reason";
    
    /**
     * Sentinel for no receiver; notifyReceiver sends nothing when given it.
     */
    static final int COMMUNICATION_TOKEN_INVALID = -1;
    
    /**
     * Ids mapped to Command implementations by the switch in onCreate; any other value leaves
     * command null and the activity finishes at once.
     */
    static final int COMMAND_SHOW_AD_CREATIVE_VIEW = 0;
    static final int COMMAND_SHOW_OPEN_URL = 1;
    static final int COMMAND_CREATE_CALENDAR_EVENT = 2;
    static final int COMMAND_OPEN_WEBVIEW_WINDOW = 3;
    static final int COMMAND_SHOW_NATIVE_VIDEO_INTERSTITIAL = 4;

    /**
     * Action of every broadcast sent by notifyReceiver; the presenter's receiver filters on it.
     */
    static final String ACTION_NOTIFICATION = PREFIX + "Notification";
    static final String ACTION_NOTIFICATION_NAME = PREFIX + "Name";
    static final String ACTION_NOTIFICATION_PARAMETER = PREFIX + "Parameter";

    static final String NOTIFICATION_PRESENT_SCREEN = "PresentScreen";
    static final String NOTIFICATION_DISMISS_SCREEN = "DismissScreen";
    static final String NOTIFICATION_REFRESH_SCREEN = "RefreshScreen";
    static final String NOTIFICATION_LEAVE_APPLICATION = "LeaveApplication";
    
    /**
     * Same string as INTENT_EXTRA_COMMUNICATION_TOKEN, since both are PREFIX +
     * "CommunicationToken"; this one names the token inside broadcasts.
     */
    static final String ACTION_EXTRA_COMMUNICATION_TOKEN = PREFIX + "CommunicationToken";

    /* package */ interface Command {
        /**
         * Returns false when the command could not start; onCreate then finishes the activity and
         * reports DismissScreen.
         */
        public boolean initialize(AdActivity activity, FrameLayout rootContainer, Intent intent, int communicationToken, Reason reason);
        public void onResume();
        public void onPause();
        public void onBackPressed();
        public void onWindowFocusChanged(boolean hasFocus);
        public void onConfigurationChanged(Configuration config);
    }
    
    /**
     * Chosen once in onCreate from the command id; every later lifecycle forward goes to it.
     */
    private AdActivity.Command command;
    private Reason reason;
    private int communicationToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, so window setup runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout rootContainer = new FrameLayout(this);
        rootContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootContainer);

        Intent startupIntent = getIntent();
        // A missing command id defaults to -1, which matches no case in the switch.
        int commandId = startupIntent.getIntExtra(INTENT_EXTRA_COMMAND_ID, -1);
        communicationToken = startupIntent.getIntExtra(INTENT_EXTRA_COMMUNICATION_TOKEN, COMMUNICATION_TOKEN_INVALID);
        // Enum valueOf throws on a null or unknown name, so the launch intent must carry a valid
        // Reason name.
        reason = Reason.valueOf(startupIntent.getStringExtra(INTENT_EXTRA_REASON));
        // PresentScreen is sent before the command is even chosen, so every later DismissScreen
        // has a matching present for the presenter's depth count.
        notifyReceiver(communicationToken, NOTIFICATION_PRESENT_SCREEN, reason.toString());

        switch (commandId) {
            case COMMAND_SHOW_AD_CREATIVE_VIEW:
                command = new AdActivityShowAdCreativeView();
                break;
            case COMMAND_SHOW_OPEN_URL:
                command = new AdActivityOpenUrl();
                break;
            case COMMAND_CREATE_CALENDAR_EVENT:
                command = new AdActivityCreateCalendarEvent();
                break;
            case COMMAND_OPEN_WEBVIEW_WINDOW:
                command = new AdActivityOpenWebViewWindow();
                break;
            case COMMAND_SHOW_NATIVE_VIDEO_INTERSTITIAL:
                command = new AdActivityShowNativeVideoInterstitial();
                break;
        }

        if (command != null) {
            boolean success = command.initialize(this, rootContainer, getIntent(), communicationToken, reason);
            if (!success) {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(this, "Failed to initialize ad activity. commandId: " + commandId);
                }
                // finish() inside onCreate skips onPause, so the DismissScreen that onPause would
                // send is sent here to balance the PresentScreen above.
                finish();
                notifyReceiver(communicationToken, NOTIFICATION_DISMISS_SCREEN, reason.toString());
            }
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "Invalid command. commandId: " + commandId);
            }
            // Same balancing as above for an unknown command id.
            finish();
            notifyReceiver(communicationToken, NOTIFICATION_DISMISS_SCREEN, reason.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        command.onResume();
    }

    @Override
    protected void onPause() {
        command.onPause();
        
        // Only a pause that ends the activity reports dismissal; a pause caused by another screen
        // on top keeps this one counted as present.
        if (isFinishing()) {
            notifyReceiver(communicationToken, NOTIFICATION_DISMISS_SCREEN, reason.toString());
        }
        
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The command decides what back does; the activity itself never closes on it.
        command.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        command.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        command.onConfigurationChanged(newConfig);
    }

    /* package */ void notifyReceiver(int communicationToken, String name, String parameter) {
        // With the invalid token no broadcast is sent at all; otherwise setPackage keeps it inside
        // this app.
        if (communicationToken != COMMUNICATION_TOKEN_INVALID) {
            Intent intent = new Intent();
            intent.setAction(ACTION_NOTIFICATION);
            intent.setPackage(getPackageName());
            intent.putExtra(ACTION_NOTIFICATION_NAME, name);
            // The parameter extra is left out when null, and the receiver then reads null for it.
            if (parameter != null) {
                intent.putExtra(ACTION_NOTIFICATION_PARAMETER, parameter);
            }
            intent.putExtra(ACTION_EXTRA_COMMUNICATION_TOKEN, communicationToken);
            sendBroadcast(intent);
        }
    }

    // ---- Manifest config assertion

    private static int requiredConfigChanges = 0;
    /**
     * Mask and manifest text are built side by side, so the error snippet names the flags the
     * check uses.
     */
    private static String requiredConfigChangesString = "";
    static {
        // Get common required config changes
        requiredConfigChanges |= ActivityInfo.CONFIG_KEYBOARD;
        requiredConfigChangesString += "keyboard";
        requiredConfigChanges |= ActivityInfo.CONFIG_KEYBOARD_HIDDEN;
        requiredConfigChangesString += "|" + "keyboardHidden";
        requiredConfigChanges |= ActivityInfo.CONFIG_ORIENTATION;
        requiredConfigChangesString += "|" + "orientation";
        requiredConfigChanges |= ActivityInfo.CONFIG_UI_MODE;
        requiredConfigChangesString += "|" + "uiMode";
        requiredConfigChanges |= ActivityInfo.CONFIG_SCREEN_LAYOUT;
        requiredConfigChangesString += "|" + "screenLayout";

        // Get device version specific required config changes
        addHoneycombRequiredConfigChanges();
    }

    /**
     * The screen size bits join the mask only on API 13 and later, but the text lists them on
     * every version.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static void addHoneycombRequiredConfigChanges() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            requiredConfigChanges |= ActivityInfo.CONFIG_SCREEN_SIZE;
            requiredConfigChanges |= ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE;
        }
        
        requiredConfigChangesString += "|" + "screenSize";
        requiredConfigChangesString += "|" + "smallestScreenSize";
    }

    /**
     * Throws RuntimeException when package info can't be read, when the activity is not declared,
     * or when its configChanges lacks any required bit.
     */
    static /* package */ void assertManifestConfigurationIsValid(Context context) {
        String activityName = AdActivity.class.getCanonicalName();
        String packageName = context.getPackageName();

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException exception) {
            throw new RuntimeException("Failed to find package info. package: " + packageName, exception);
        }

        ActivityInfo adActivityInfo = findActivityInfo(AdActivity.class.getCanonicalName(), packageInfo);

        if (adActivityInfo != null) {
            // Ad activity was found in the manifest, check for properly configured required config changes
            boolean requiredConfigChangesAreSet = (adActivityInfo.configChanges & requiredConfigChanges) == requiredConfigChanges;
            if (!requiredConfigChangesAreSet) {
                throw new RuntimeException(activityName + " is not properly configured in AndroidManifest.xml. Please " +
                        "add below config to your AndroidManifest.xml:\n" + validManifestConfig());
            }
        } else {
            // Ad activity was not found in the manifest
            throw new RuntimeException("AndroidManifest.xml is missing " + AdActivity.class.getCanonicalName() + " declaration\n" +
                    "Please add below config to your AndroidManifest.xml:\n" + validManifestConfig());
        }
    }

    /**
     * Compares against ActivityInfo.name, the fully qualified class name; the first match wins,
     * and null means not declared.
     */
    private static ActivityInfo findActivityInfo(String activityName, PackageInfo packageInfo) {
        ActivityInfo result = null;
        for (ActivityInfo activityInfo : packageInfo.activities) {
            if (activityInfo.name.equals(activityName)) {
                result = activityInfo;
                break;
            }
        }
        return result;
    }

    private static String validManifestConfig() {
        String className = AdActivity.class.getCanonicalName();

        // A single-line snippet, e.g. <activity    android:name="com.alviro.sdk.AdActivity"
        // android:configChanges="keyboard|...|smallestScreenSize" />.
        String result = "<activity";
        result += "    android:name=\"" + className + "\"";
        result += "    android:configChanges=\"" + requiredConfigChangesString + "\" />";

        return result;
    }

}
