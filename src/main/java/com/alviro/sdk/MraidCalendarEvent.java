/*
 * Parses an MRAID calendar event from a JSON string into a value object that
 * MraidCalendarEventScheduler turns into a calendar edit intent. createFromJson is the parsing
 * path: it reads each key, converts the id and the dates, and passes the recurrence text to
 * MraidCalendarRepeatRule.createFromJSON. It then hands everything to the constructor. Parse
 * failures surface as JSONException, so callers handle a single exception type.
 */
package com.alviro.sdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class MraidCalendarEvent {
    private static final String JSON_ID = "id";
    private static final String JSON_DESCRIPTION = "description";
    private static final String JSON_LOCATION = "location";
    private static final String JSON_SUMMARY = "summary";
    private static final String JSON_START = "start";
    private static final String JSON_END = "end";
    private static final String JSON_STATUS = "status";
    private static final String JSON_TRANSPARENCY = "freebusy";
    private static final String JSON_CALENDAR_REPEAT_RULE = "recurrence";
    private static final String JSON_REMINDER = "reminder";

    private Long id;
    private String description;
    private String location;
    private String summary;
    private Date start;
    private Date end;
    private String status;
    private String transparency;
    private MraidCalendarRepeatRule calendarRepeatRule;
    private String reminder;

    /**
     * Dates must give year-month-day, a literal T, then hours and minutes, followed by an RFC 822
     * zone offset such as +0100. MraidCalendarRepeatRule keeps its own instance with the same
     * pattern.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);

    /**
     * Description and start are mandatory: getString throws JSONException when either key is
     * missing. The other keys fall back to the defaults passed to Utils.optString, which are null
     * for id and end and an empty string for the rest.
     */
    public static MraidCalendarEvent createFromJson(String string) throws JSONException {
        JSONObject jsonObj = new JSONObject(string);
        String idString = Utils.optString(jsonObj, JSON_ID, null);
        Long id = null;

        // The id arrives as text. A non-numeric value such as "abc" makes Long.valueOf throw
        // NumberFormatException, which is rethrown as JSONException so the caller's single catch
        // still applies. A missing id leaves the field null, and the scheduler then omits the id
        // extra.
        if(idString != null) {
            try {
                id = Long.valueOf(idString);
            } catch(NumberFormatException e) {
                throw new JSONException("Failed to parse calendarEvent.id. " + e.getMessage());
            }
        }

        String description = jsonObj.getString(JSON_DESCRIPTION);
        String location = Utils.optString(jsonObj, JSON_LOCATION, "");
        String summary = Utils.optString(jsonObj, JSON_SUMMARY, "");
        Date start = null;
        Date end = null;

        try {
            start = SIMPLE_DATE_FORMAT.parse(jsonObj.getString(JSON_START));
        } catch(ParseException pe) {
            throw new JSONException("Failed to parse calendarEvent.start. " + pe.getMessage());
        }

        try {
            String endString = Utils.optString(jsonObj, JSON_END, null);
            // The end is optional. When it is absent the field stays null and no end time is sent.
            // When it is present but fails to parse, the whole event is rejected.
            if(endString != null) {
                end = SIMPLE_DATE_FORMAT.parse(endString);
            }
        } catch(ParseException pe) {
            throw new JSONException("Failed to parse calendarEvent.end: " + pe.getMessage());
        }

        String status = Utils.optString(jsonObj, JSON_STATUS, "");
        String transparency = Utils.optString(jsonObj, JSON_TRANSPARENCY, "");

        // The empty-string default makes createFromJSON return null, which means the event does
        // not repeat.
        MraidCalendarRepeatRule calendarRepeatRule = MraidCalendarRepeatRule.createFromJSON(Utils.optString(jsonObj, JSON_CALENDAR_REPEAT_RULE, ""));
        String reminder = Utils.optString(jsonObj, JSON_REMINDER, "");

        return new MraidCalendarEvent(id, description, location, summary, start, end, status, transparency, calendarRepeatRule, reminder);
    }

    /**
     * Stores the values as given, without checks; createFromJson applies the parsing rules before
     * calling it.
     */
    public MraidCalendarEvent(Long id, String description, String location, String summary, Date start, Date end, String status, String transparency, MraidCalendarRepeatRule calendarRepeatRule, String reminder) {
        this.id = id;
        this.description = description;
        this.location = location;
        this.summary = summary;
        this.start = start;
        this.end = end;
        this.status = status;
        this.transparency = transparency;
        this.calendarRepeatRule = calendarRepeatRule;
        this.reminder = reminder;
    }

    public Long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public String getSummary() {
        return summary;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public String getStatus() {
        return status;
    }

    public String getTransparency() {
        return transparency;
    }

    public MraidCalendarRepeatRule getCalendarRepeatRule() {
        return calendarRepeatRule;
    }

    public String getReminder() {
        return reminder;
    }

}
