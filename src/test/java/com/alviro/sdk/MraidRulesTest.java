/*
 * Checks MRAID rules that need no user interaction. mraid.js is run in Rhino to test listener
 * removal, the property parsers are checked for defaults and refusals through assertRefused, one
 * banner on the ad server shows the state machine refusing commands, and schedule turns a
 * recurrence into the calendar intent's rrule text.
 */
package com.alviro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the MRAID commands rest on: mraid.js's events, the properties' JSON, the state
 * machine's refusals and the calendar repeat rule.
 */
@RunWith(RobolectricTestRunner.class)
public class MraidRulesTest {

    /**
     * Passes only when parse throws JSONException. Accepted input fails with the JSON in the
     * message, and any other exception propagates and fails the test.
     */
    private static void assertRefused(String json, Parser parser) {
        try {
            parser.parse(json);
            fail("Accepted " + json);
        } catch (JSONException expected) {
        }
    }

    /**
     * Lets static factories that throw the checked JSONException be passed as method references.
     */
    interface Parser {
        void parse(String json) throws JSONException;
    }

    @Test
    public void aListenerThatRemovesItselfLetsTheNextOneHearTheEvent() {
        // Entering a Rhino Context gives a JavaScript runtime, and try-with-resources exits it
        // when the block ends.
        try (Context js = Context.enter()) {
            Scriptable page = js.initStandardObjects();
            // window and a minimal mraidBridge object are defined before Mraid.SCRIPT, so the
            // script has these globals outside a WebView.
            String script = "var window = this; var mraidBridge = {onMraidInjected: function () {}};\n" + Mraid.SCRIPT
                    + "var heard = [];\n"
                    + "var once = function () { heard.push('once'); mraid.removeEventListener('ready', once); };\n"
                    + "mraid.addEventListener('ready', once);\n"
                    + "mraid.addEventListener('ready', function () { heard.push('next'); });\n"
                    + "mraid._notifyReady(); mraid._notifyReady(); heard.join();";
            // First _notifyReady: once runs and removes itself, and next still hears the event,
            // giving "once,next". Second _notifyReady: only next remains, giving "once,next,next".
            assertEquals("once,next,next", Context.toString(js.evaluateString(page, script, "mraid.js", 1, null)));
        }
    }

    @Test
    public void propertiesReadTheirJsonWithDefaultsAndRefuseBadValues() throws Exception {
        // With customClosePosition and allowOffscreen absent, TOP_RIGHT and true are the defaults.
        // The negative offsetX is accepted.
        MraidResizeProperties resize = MraidResizeProperties.createFromJson("{\"width\": 300, \"height\": 250, \"offsetX\": -5, \"offsetY\": 7}");
        assertEquals(MraidClosePosition.TOP_RIGHT, resize.getCustomClosePosition());
        assertTrue(resize.isAllowOffscreen());
        // Writing to JSON and reading it back keeps the offset of -5.
        assertEquals(-5, MraidResizeProperties.createFromJson(resize.toJson()).getOffsetXDp());
        // Without offsetY the JSON is refused. In the next check, "left" is refused because it is
        // not a close position.
        assertRefused("{\"width\": 300, \"height\": 250, \"offsetX\": 0}", MraidResizeProperties::createFromJson);
        assertRefused("{\"width\": 300, \"height\": 250, \"offsetX\": 0, \"offsetY\": 0, \"customClosePosition\": \"left\"}", MraidResizeProperties::createFromJson);

        // useCustomClose defaults to false and isModal to true; without a height the JSON is
        // refused.
        MraidExpandProperties expand = MraidExpandProperties.createFromJson("{\"width\": 320, \"height\": 480}");
        assertFalse(expand.isUseCustomClose());
        assertTrue(expand.isModal());
        assertRefused("{\"width\": 320}", MraidExpandProperties::createFromJson);

        // An empty object gives the defaults: orientation change allowed, no forced orientation.
        MraidOrientationProperties orientation = MraidOrientationProperties.createFromJson("{}");
        assertTrue(orientation.isAllowOrientationChange());
        assertEquals(MraidForceOrientation.NONE, orientation.getForceOrientation());
        assertEquals("portrait", MraidOrientationProperties.createFromJson("{\"forceOrientation\": \"portrait\"}").getForceOrientation().getMraidName());
        assertRefused("{\"forceOrientation\": \"upside-down\"}", MraidOrientationProperties::createFromJson);
    }

    @Test
    public void stateMachineRefusesCommandsInTheWrongState() throws Exception {
        // The banner below loads from the server, so it has to be running.
        TestSupport.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        AdView adView = new AdView(activity, "mraid-site", AdSize.MEDIUM_RECTANGLE);
        layout.addView(adView);
        List<String> events = new ArrayList<String>();
        adView.setListener(AdViewTest.recorder(events));
        adView.loadAd();
        TestSupport.waitFor(() -> !events.isEmpty());
        // The bridge is the object exposed to JavaScript under "mraidBridge", so the calls below
        // go where the creative's own calls would.
        MraidBridge bridge = (MraidBridge) TestSupport.browser(adView).getJavascriptInterface("mraidBridge");

        // Loading: open does nothing, close is accepted and ignored.
        bridge.open("http://127.0.0.1/landing");
        bridge.close();
        TestSupport.idle();
        // open and close were both ignored while loading: the state has not moved and no activity
        // was started.
        assertEquals("loading", bridge.getState());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Running the creative moves the state to default, which lets expand go on to expanded.
        TestSupport.runCreative(adView);
        AdCreativeView creative = TestSupport.find(adView, AdCreativeView.class);
        bridge.expand();
        bridge.setResizeProperties("{\"width\": 100, \"height\": 100, \"offsetX\": 0, \"offsetY\": 0}");
        bridge.resize();
        TestSupport.idle();
        assertEquals("expanded", bridge.getState());
        List<String> scripts = TestSupport.browser(creative).getEvaluatedScripts();
        // resize is refused while expanded, and the creative is told why through _notifyError
        // naming the command.
        assertTrue(scripts.contains("mraid._notifyError(\"Can't perform resize while in expanded state.\", \"resize\");"));
    }

    /**
     * Builds an event with the given recurrence JSON, asserts that the scheduler accepted it and
     * returns the intent it started.
     */
    private static Intent schedule(String recurrence) throws JSONException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String json = "{\"description\": \"Sale\", \"start\": \"2027-01-10T10:00+0000\", \"recurrence\": " + recurrence + "}";
        assertTrue(MraidCalendarEventScheduler.scheduleEvent(MraidCalendarEvent.createFromJson(json), activity));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void repeatRuleBecomesTheRruleText() throws Exception {
        assertEquals("FREQ=DAILY", schedule("{\"frequency\": \"daily\"}").getStringExtra("rrule"));
        // A weekly rule with no daysInWeek is written with BYDAY=SU.
        assertEquals("FREQ=WEEKLY;BYDAY=SU", schedule("{\"frequency\": \"weekly\"}").getStringExtra("rrule"));
        Intent yearly = schedule("{\"frequency\": \"yearly\", \"expires\": \"2030-01-01T00:00+0000\"}");
        assertEquals("FREQ=YEARLY", yearly.getStringExtra("rrule"));
        // The recurrence's expires value is carried in the endTime extra.
        assertEquals(1893456000000L, yearly.getLongExtra("endTime", 0));

        // "hourly" is not an accepted frequency, and daysInWeek [1] is refused for weekly.
        assertRefused("{\"frequency\": \"hourly\"}", MraidCalendarRepeatRule::createFromJSON);
        assertRefused("{\"frequency\": \"weekly\", \"daysInWeek\": [1]}", MraidCalendarRepeatRule::createFromJSON);
        // An empty string gives null, meaning no repeat, rather than an exception.
        assertNull(MraidCalendarRepeatRule.createFromJSON(""));
    }
}
