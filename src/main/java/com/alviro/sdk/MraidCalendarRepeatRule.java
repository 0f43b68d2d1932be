/*
 * Parses the recurrence part of an MRAID calendar event into a frequency and an optional expiry
 * date. MraidCalendarEventScheduler turns these into the rrule extra and the end time.
 * createFromJSON accepts only the simple form: any day, week or month list makes it fail.
 */
package com.alviro.sdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MraidCalendarRepeatRule {

	private static final String JSON_FREQUENCY = "frequency";
	private static final String JSON_EXPIRES = "expires";
	private static final String JSON_DAYS_IN_WEEK = "daysInWeek";
	private static final String JSON_DAYS_IN_MONTH = "daysInMonth";
	private static final String JSON_DAYS_IN_YEAR = "daysInYear";
	private static final String JSON_WEEKS_IN_MONTH = "weeksInMonth";
	private static final String JSON_MONTH_IN_YEAR = "monthsInYear";
	
	private MraidFrequency frequency;
	private Date expires;
	
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);
	
	/**
	 * An empty string returns null rather than throwing, which is how MraidCalendarEvent signals
	 * no recurrence. The frequency is mandatory through getString and is converted by
	 * MraidFrequency.createFromJson.
	 */
	public static MraidCalendarRepeatRule createFromJSON(String string) throws JSONException {
		if(string.length() == 0) {
			return null;
		}
		
		JSONObject jsonObj = new JSONObject(string);
		
		String freqStringFromJSON = jsonObj.getString(JSON_FREQUENCY);
		MraidFrequency frequency = MraidFrequency.createFromJson(freqStringFromJSON);
		
		JSONArray daysInWeekJSONArray = jsonObj.optJSONArray(JSON_DAYS_IN_WEEK); 
		JSONArray daysInMonthJSONArray = jsonObj.optJSONArray(JSON_DAYS_IN_MONTH);
		JSONArray daysInYearJSONArray = jsonObj.optJSONArray(JSON_DAYS_IN_YEAR);
		JSONArray weeksInMonthJSONArray = jsonObj.optJSONArray(JSON_WEEKS_IN_MONTH);
		JSONArray monthsInYearJSONArray = jsonObj.optJSONArray(JSON_MONTH_IN_YEAR);
		
		// Any one of the five list keys, even with an empty array, rejects the rule with
		// JSONException. That fails the whole event parse.
		if(daysInWeekJSONArray == null && daysInMonthJSONArray == null &&
				daysInYearJSONArray == null && weeksInMonthJSONArray == null &&
				monthsInYearJSONArray == null) {
			// We only support basic recurrence rule at the moment.
		} else {
			throw new JSONException("Parse exception: unsupported RepeatRule format.");
		}
		
		// A missing expires key yields the empty default, which SimpleDateFormat cannot parse, so
		// expires stays null. A malformed date is dropped the same way instead of failing the
		// parse.
		Date expires = null;
		try {
			expires = SIMPLE_DATE_FORMAT.parse(Utils.optString(jsonObj, JSON_EXPIRES, ""));
		} catch(ParseException pe) {
			// no expiry date.
		}
		
		return new MraidCalendarRepeatRule(frequency, expires);	
	}
	
	public MraidCalendarRepeatRule(MraidFrequency frequency, Date expires) {
		this.frequency = frequency;
		this.expires = expires;
	}
	
	public MraidFrequency getFrequency() {
		return frequency;
	}
	
	public Date getExpires() {
		return expires;
	}
	
}
