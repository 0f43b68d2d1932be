/*
 * A Command that parses a calendar event from a JSON string extra and schedules it through
 * MraidCalendarEventScheduler. It reports LeaveApplication only when scheduling succeeds. A parse
 * or scheduling failure returns false, so AdActivity closes at once. Otherwise the activity stays
 * open until its second onResume.
 */
package com.alviro.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.FrameLayout;

import org.json.JSONException;

class AdActivityCreateCalendarEvent implements AdActivity.Command {

    private static String PREFIX = AdActivityCreateCalendarEvent.class.getCanonicalName() + ".";
    static final String INTENT_EXTRA_CALENDAR_EVENT_JSON = PREFIX + "CalendarEventJSON";

    private AdActivity activity;
    /* package */ boolean initialized;

    @Override
    public boolean initialize(AdActivity activity, FrameLayout rootContainer, Intent intent, int communicationToken, AdCreativeView.Listener.Reason reason) {
        this.activity = activity;

        String calendarEventJSON = intent.getStringExtra(INTENT_EXTRA_CALENDAR_EVENT_JSON);
        
        // JSON errors are logged and leave calendarEvent null, which turns into a false result
        // instead of an exception.
        MraidCalendarEvent calendarEvent = null;
        try {
            calendarEvent = MraidCalendarEvent.createFromJson(calendarEventJSON);
        } catch (JSONException exception) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Invalid calendar event json.", exception);
            }
        }

        boolean success = calendarEvent != null;

        if (success) {
            success = MraidCalendarEventScheduler.scheduleEvent(calendarEvent, activity);
        }

        if (success) {
            activity.notifyReceiver(communicationToken, AdActivity.NOTIFICATION_LEAVE_APPLICATION, reason.toString());
        }
        
        return success;
    }

    @Override
    public void onResume() {
        // The first onResume follows creation and only sets the flag; the next one means the
        // activity was covered and uncovered, so it finishes.
        if (!initialized) {
            initialized = true;
        } else {
            activity.finish();
        }
    }

    @Override
    public void onPause() {}

    @Override
    public void onBackPressed() {}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {}

    @Override
    public void onConfigurationChanged(Configuration config) {}

}
