/*
 * Hands an MraidCalendarEvent to the device's calendar app by starting an ACTION_EDIT intent with
 * the calendar event MIME type, so the user confirms the event in that app. isSupported asks the
 * package manager whether any activity answers that same intent. scheduleEvent copies each
 * non-null event field into extras and maps the status and transparency text to integer codes. It
 * also adds a recurrence rule and reports whether the activity could be started.
 */
package com.alviro.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.Date;
import java.util.List;

class MraidCalendarEventScheduler {

    private final static String RRULE = "rrule";
    private final static String ID = "id";
    private final static String TITLE = "title";
    private final static String DESCRIPTION = "description";

    private final static String BEGIN_TIME = "beginTime";
    private final static String END_TIME = "endTime";

    private final static String EVENT_LOCATION = "eventLocation";
    private final static String STATUS = "eventStatus";

    /**
     * Integer codes written under eventStatus; scheduleEvent maps the status text onto them.
     */
    private final static int STATUS_TENTATIVE = 0;
    private final static int STATUS_CONFIRMED = 1;
    private final static int STATUS_CANCELED = 2;

    private final static String AVAILABILITY = "availability";
    private final static int AVAILABILITY_BUSY = 0;
    private final static int AVAILABILITY_FREE = 1;

    public static boolean isSupported(Context context) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");

        return deviceCanHandleIntent(context, intent);
    }

    /**
     * The title extra carries the event description, and the description extra carries the
     * summary. Returns false only when starting the activity throws ActivityNotFoundException.
     */
    public static boolean scheduleEvent(MraidCalendarEvent calendarEvent, Context context) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");

        if(calendarEvent.getId() != null) {
            intent.putExtra(ID, calendarEvent.getId());
        }

        if(calendarEvent.getDescription() != null) {
            intent.putExtra(TITLE, calendarEvent.getDescription());
        }

        if(calendarEvent.getSummary() != null) {
            intent.putExtra(DESCRIPTION, calendarEvent.getSummary());
        }

        if(calendarEvent.getStart() != null) {
            Date startDate = calendarEvent.getStart();
            intent.putExtra(BEGIN_TIME, startDate.getTime());
        }

        if(calendarEvent.getEnd() != null) {
            Date endDate = calendarEvent.getEnd();
            intent.putExtra(END_TIME, endDate.getTime());
        }

        if(calendarEvent.getLocation() != null) {
            intent.putExtra(EVENT_LOCATION, calendarEvent.getLocation());
        }

        // Matching ignores case: "Confirmed" gives 1 and "cancelled" gives 2. Any other text gives
        // 0 (tentative), including the empty string createFromJson stores when status is absent.
        String status = calendarEvent.getStatus();
        if(status != null) {
            if(status.equalsIgnoreCase("confirmed")) {
                intent.putExtra(STATUS, STATUS_CONFIRMED);
            } else if(status.equalsIgnoreCase("cancelled")) {
                intent.putExtra(STATUS, STATUS_CANCELED);
            } else {
                intent.putExtra(STATUS, STATUS_TENTATIVE);
            }
        }

        // Only "transparent" (free, 1) and "opaque" (busy, 0) set availability. Any other value,
        // including the empty string, leaves that extra unset.
        String transparency = calendarEvent.getTransparency();
        if(transparency != null) {
            if(transparency.equalsIgnoreCase("transparent")) {
                intent.putExtra(AVAILABILITY, AVAILABILITY_FREE);
            }
            else if(transparency.equalsIgnoreCase("opaque")) {
                intent.putExtra(AVAILABILITY, AVAILABILITY_BUSY);
            }
        }

        if(calendarEvent.getCalendarRepeatRule() != null) {
            if(calendarEvent.getCalendarRepeatRule().getFrequency() != null) {
                MraidFrequency frequency = calendarEvent.getCalendarRepeatRule().getFrequency();

                // The rule text is FREQ= followed by the frequency's toString value. A WEEKLY rule
                // gets ;BYDAY=SU appended.
                String extraValue = "FREQ=" + frequency.toString();

                // Weekly repetition is always on Sunday
                if(frequency == MraidFrequency.WEEKLY) {
                    extraValue += ";BYDAY=SU";
                }

                intent.putExtra(RRULE, extraValue);

                // putExtra replaces the endTime written above. When a repeat rule has an expiry,
                // the intent's end time therefore becomes that expiry instead of the event's end.
                if(calendarEvent.getCalendarRepeatRule().getExpires() != null) {
                    Date expires = calendarEvent.getCalendarRepeatRule().getExpires();
                    intent.putExtra(END_TIME, expires.getTime());
                }
            }
        }

        boolean ok;
        try {
            Utils.startActivity(context, intent);
            ok = true;
        } catch(ActivityNotFoundException e) {
            if(Logger.isLoggable(Log.ERROR)) {
                Logger.e(MraidCalendarEventScheduler.class, "Failed to create calendar event.", e);
            }
            ok = false;
        }

        return ok;
    }

    /**
     * True when at least one activity resolves the intent; the flags value 0 applies no extra
     * filtering.
     */
    private static boolean deviceCanHandleIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);

        return activities.size() > 0;
    }
}
