/*
 * Connects an ad creative running in a web view to the native ad view, using MRAID-style calls
 * exposed through the @JavascriptInterface methods or sent as messages to handleMessage. Action
 * calls (initialize, expand, resize, close) go through performAction. It looks up a transition
 * table by current state and action, runs the state's exit and enter work, and sends state-change
 * events back as injected script. Position and size data arrive as JSON in updatePositions, are
 * kept in fields and served back as JSON by the getters. The first acceptable update after the
 * view has loaded moves the bridge from loading to default. Every native view call is posted to
 * the main looper by an inner proxy. Scripts sent through notifyMraid are dropped until the state
 * has left loading and the creative has reported its mraid script as injected.
 */
package com.alviro.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that messages posted to the handler created in
 * onAdCreativeViewLoaded reach the same update, viewability, close and error methods the creative
 * calls directly.
 */
class MraidBridge implements Handler.Callback {

    /**
     * Second gate for injectMraidDebugScript: the debug script is injected only when both this
     * constant and the runtime debug flag are true, so while this is false it never runs.
     */
    private static final boolean DEBUG_INJECT_MRAID_DEBUG_SCRIPT = false;

    // Message types
    public static final int MSG_UPDATE_POSITIONS    = 0;
    /**
     * Together with MSG_UPDATE_POSITIONS above, each value is a msg.what case in handleMessage and
     * an index into MSG_METHOD_NAME; for example MSG_CLOSE = 2 pairs with "close". The expected
     * msg.obj is a JSON String for position updates, a Boolean for viewable changes, nothing for
     * close, and a two-element String array of message and action name for errors.
     */
    public static final int MSG_VIEWABLE_CHANGE     = 1;
    public static final int MSG_CLOSE               = 2;
    public static final int MSG_NOTIFY_ERROR        = 3;

    /**
     * Names are in the same order as the MSG_* values, so a new message type needs its name added
     * here at the matching index.
     */
    public static final String[] MSG_METHOD_NAME    = new String[] {
        "updatePositions",
        "onViewableChange",
        "close",
        "notifyError",
    };

    // Json keys
    public static final String JSON_DEFAULT_POSITION = "defaultPosition";
    /**
     * Together with JSON_DEFAULT_POSITION, these are the top-level keys updatePositions requires;
     * each must hold an object that is parsed into the matching position or size field.
     */
    public static final String JSON_CURRENT_POSITION = "currentPosition";
    public static final String JSON_MAX_SIZE         = "maxSize";
    public static final String JSON_SCREEN_SIZE      = "screenSize";

    /**
     * Checked by supports through the feature names and by storePicture and createCalendarEvent
     * through enum values; it is iterated without a null check, so it must not be null.
     */
    private Set<Feature> supportedFeatures;

    /**
     * Supplies the placement type to the creative and, together with the state, decides whether
     * orientation properties are pushed to the view.
     */
    private AdType adType;
    /**
     * Created in the constructor and only updated in place afterwards, so callers use it without a
     * null check; its sizes may still be -1 until getValidExpandProperties resolves them.
     */
    private MraidExpandProperties expandProperties;
    private MraidOrientationProperties orientationProperties;
    /**
     * Stays null until the first setResizeProperties call that parses; resize refuses to act while
     * it is null.
     */
    private MraidResizeProperties resizeProperties;
    /**
     * Both positions and both sizes stay null until updatePositions accepts its first update;
     * until then the matching JSON getters return null.
     */
    private MraidPosition currentPosition;
    private MraidPosition defaultPosition;
    private MraidSize maxSize;
    private MraidSize screenSize;

    /**
     * Set by onMraidInjected; notifyMraid sends nothing while this is false.
     */
    private boolean mraidInjected;
    /**
     * Set once the creative view reports it has loaded; it gates handler creation, position and
     * viewability updates while loading, and the move out of loading.
     */
    private boolean adCreativeViewLoaded;
    /**
     * Last viewability value given to onViewableChange, starting at false; only a different value
     * produces a viewableChange event.
     */
    private boolean viewable;

    // State machine
    private final State stateLoading;
    /**
     * One instance per state, created once in the constructor; states are compared by identity
     * through equals, and every transition row refers to these same instances.
     */
    private final State stateDefault;
    private final State stateExpanded;
    private final State stateResized;
    private final State stateHidden;

    /**
     * Starts at stateLoading and is reassigned only by performAction.
     */
    private State state;

    /**
     * Every native view call goes through this proxy, which posts the call to the main looper
     * instead of making it on the calling thread.
     */
    private AdCreativeViewThreadSafeProxy adCreativeView;

    // Thread safe
    private volatile Handler handler;
    /**
     * Volatile like handler above: handler is null until onAdCreativeViewLoaded, and debug may be
     * written from a different thread than the one that reads it in onMraidInjected.
     */
    private volatile boolean debug;

    /**
     * Each feature's name is the exact string a creative must pass to supports for that feature to
     * match.
     */
    public enum Feature {
        SMS             ("sms"),
        TEL             ("tel"),
        CALENDAR        ("calendar"),
        STORE_PICTURE   ("storePicture"),
        INLINE_VIDEO    ("inlineVideo");

        private String name;

        private Feature(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Actions accepted by performAction; the name is used in its verbose log and in the
     * can't-perform error sent to the creative.
     */
    private enum Action {
        INITIALIZE  ("initialize"),
        EXPAND      ("expand"),
        RESIZE      ("resize"),
        CLOSE       ("close");

        private String name;

        private Action(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }
    }

    /**
     * enter receives the parameters passed to performAction for the action that led here; exit
     * runs only when a transition leads to a different state.
     */
    private interface State {

        String getName();
        void enter(Object... params);
        void exit();

    }

    /**
     * Has no entry or exit work; the bridge waits in this state until initialize moves it to
     * default.
     */
    private class StateLoading implements State {

        @Override
        public String getName() {
            return "loading";
        }

        @Override
        public void enter(Object... params) {

        }

        @Override
        public void exit() {

        }
    }

    private class StateDefault implements State {

        /**
         * Set on first entry so the ready event is sent once and not again when returning to
         * default from expanded or resized.
         */
        private boolean firstRun;

        @Override
        public String getName() {
            return "default";
        }

        @Override
        public void enter(Object... params) {

            if (!firstRun) {

                firstRun = true;

                // This can reach the creative because performAction has already switched the state
                // to default before calling enter. If mraidInjected is still false, the ready
                // event is dropped and not sent later, since firstRun is already set.
                notifyMraid(
                    "mraid._notifyReady();"
                );

            }

        }

        @Override
        public void exit() {

        }
    }

    private class StateExpanded implements State {

        public StateExpanded() {
        }

        @Override
        public String getName() {
            return "expanded";
        }

        @Override
        public void enter(Object... params) {

            // params[0] is the result of getValidExpandProperties. It is non-null here because
            // expand only triggers from default or resized, and default is reached only after
            // updatePositions has stored a screen size.
            MraidExpandProperties expandProperties = (MraidExpandProperties) params[0];
            String url = null;

            // A second parameter is passed only by expand(url); without it url stays null.
            if (params.length > 1) {
                url = (String) params[1];
            }

            // The sizes are stored in dp and converted to pixels before the view is told to
            // expand.
            int width = Utils.dpToPx(expandProperties.getWidthDp());
            int height = Utils.dpToPx(expandProperties.getHeightDp());
            boolean useCustomClose = expandProperties.isUseCustomClose();

            adCreativeView.startExpand(url, width, height, useCustomClose);

        }

        @Override
        public void exit() {

            // Undoes the expansion when leaving expanded, which the table allows only through
            // CLOSE back to default.
            adCreativeView.finishExpand();

        }
    }

    private class StateResized implements State {

        @Override
        public String getName() {
            return "resized";
        }

        @Override
        public void enter(Object... params) {

            // params[0] is resizeProperties, which resize passes only after checking it is
            // non-null; offsets and sizes are converted from dp to pixels below.
            MraidResizeProperties resizeProperties = (MraidResizeProperties) params[0];
            int offsetX = Utils.dpToPx(resizeProperties.getOffsetXDp());
            int offsetY = Utils.dpToPx(resizeProperties.getOffsetYDp());
            int width = Utils.dpToPx(resizeProperties.getWidthDp());
            int height = Utils.dpToPx(resizeProperties.getHeightDp());
            int closeButtonGravity = resizeProperties.getCustomClosePosition().getGravity();
            boolean allowOffscreen = resizeProperties.isAllowOffscreen();

            // A second resize while resized calls this again without finishResize in between,
            // because performAction skips exit when the state stays the same.
            adCreativeView.startResize(offsetX, offsetY, width, height, closeButtonGravity, allowOffscreen);

        }

        @Override
        public void exit() {

            // Runs when leaving resized for expanded or default, before the next state's enter.
            // Because the proxy posts in order, the view is restored before any expansion starts.
            adCreativeView.finishResize();

        }
    }

    private class StateHidden implements State {

        /**
         * Keeps hide from being requested twice while in hidden; exit clears it.
         */
        private boolean hidden;

        @Override
        public String getName() {
            return "hidden";
        }

        @Override
        public void enter(Object... params) {

            if (!hidden) {
                adCreativeView.hide();
                hidden = true;
            }

        }

        @Override
        public void exit() {

            hidden = false;

        }
    }

    /**
     * One row of the transition table: from inState, action leads to outState. When
     * triggerStateChange is false the action is accepted and nothing happens, with no state
     * change, no event and no enter call.
     */
    private class StateTransition {

        private State inState;
        private Action action;
        private State outState;
        private boolean triggerStateChange;

        public StateTransition(State inState, Action action, State outState, boolean triggerStateChange) {
            this.inState = inState;
            this.action = action;
            this.outState = outState;
            this.triggerStateChange = triggerStateChange;
        }

        public State getInState() {
            return inState;
        }

        public Action getAction() {
            return action;
        }

        public State getOutState() {
            return outState;
        }

        public boolean isTriggerStateChange() {
            return triggerStateChange;
        }
    }

    /**
     * Searched by performAction. A state and action pair that has no row is reported to the
     * creative as an error, while a row with triggerStateChange false silently accepts the action.
     */
    private final StateTransition[] stateMachine;

    /**
     * Builds the states and the transition table and starts in loading. No script is sent and no
     * handler exists until the creative view reports that it has loaded.
     */
    public MraidBridge(AdType adType, AdCreativeView adCreativeView, Set<Feature> supportedFeatures) {

        this.adType = adType;
        this.adCreativeView = new AdCreativeViewThreadSafeProxy(adCreativeView);
        this.supportedFeatures = supportedFeatures;

        // Default initial custom expand properties, so a creative may set them, or custom close,
        // while still loading. -1 width/height means the screen size is used
        expandProperties = new MraidExpandProperties(
            -1,
            -1,
            false, true
        );
        // Until the creative sets its own values, orientation changes are allowed and no
        // orientation is forced.
        orientationProperties = new MraidOrientationProperties(true, MraidForceOrientation.NONE);
        resizeProperties = null;

        stateLoading = new StateLoading();
        stateDefault = new StateDefault();
        stateExpanded = new StateExpanded();
        stateResized = new StateResized();
        stateHidden = new StateHidden();

        // Worked paths: loading with INITIALIZE goes to default. Default with EXPAND goes to
        // expanded, and CLOSE from there returns to default. Default with CLOSE hides the ad, and
        // hidden then ignores every action. Expanded has no RESIZE row, so resize while expanded
        // produces the can't-perform error, as does INITIALIZE in any state but loading.
        stateMachine = new StateTransition[] {

            new StateTransition(stateLoading,   Action.INITIALIZE,  stateDefault,    true),
            new StateTransition(stateLoading,   Action.EXPAND,      stateLoading,    false),
            new StateTransition(stateLoading,   Action.RESIZE,      stateLoading,    false),
            new StateTransition(stateLoading,   Action.CLOSE,       stateLoading,    false),

            new StateTransition(stateDefault,   Action.EXPAND,      stateExpanded,   true),
            new StateTransition(stateDefault,   Action.RESIZE,      stateResized,    true),
            new StateTransition(stateDefault,   Action.CLOSE,       stateHidden,     true),

            new StateTransition(stateExpanded,  Action.EXPAND,      stateExpanded,   false),
            new StateTransition(stateExpanded,  Action.CLOSE,       stateDefault,    true),

            new StateTransition(stateResized,   Action.RESIZE,      stateResized,    true),
            new StateTransition(stateResized,   Action.EXPAND,      stateExpanded,   true),
            new StateTransition(stateResized,   Action.CLOSE,       stateDefault,    true),

            new StateTransition(stateHidden,    Action.EXPAND,      stateHidden,     false),
            new StateTransition(stateHidden,    Action.RESIZE,      stateHidden,     false),
            new StateTransition(stateHidden,    Action.CLOSE,       stateHidden,     false),
        };

        // Initial state
        state = stateLoading;
        // StateLoading.enter has no work, so this call only keeps the rule that every current
        // state has been entered.
        state.enter();

    }

    // Event executed in javascript context

    private void initialize() {

        // Called only from updatePositions, after the view has loaded and the first usable
        // positions are stored. Moving from loading to default sends the state-change event and
        // then the ready event.
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "On mraid initialize.");
        }

        performAction(Action.INITIALIZE);

    }

    @JavascriptInterface
    public String getPlacementType() {
        // The placement type string comes from the ad type given to the constructor.
        return adType.getMraidName();
    }

    @JavascriptInterface
    public boolean isViewable() {

        // viewable is returned in every state; in loading or hidden the only difference is the
        // error log.
        boolean validState = !state.equals(stateLoading) && !state.equals(stateHidden);

        if (validState) {

            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "isViewable() viewable: " + viewable);
            }

        } else {

            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "isViewable() called in wrong state. " + "state: " + state.getName() + ", viewable: " + viewable);
            }

        }

        return viewable;

    }

    @JavascriptInterface
    public String getState() {
        // Returns "loading" until initialize runs, then whichever state performAction last set.
        return state.getName();
    }

    @JavascriptInterface
    public void open(final String url) {

        // Opening is refused while loading or hidden. The refusal goes through notifyError and so
        // through notifyMraid, which drops it while still loading, so in that state the creative
        // gets no error event.
        boolean validState = !state.equals(stateLoading) && !state.equals(stateHidden);

        if (validState) {

            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Open. url: " + url);
            }

            adCreativeView.openUrl(url);

        } else {

            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "open called in wrong state. " + "state: " + state.getName());
            }

            notifyError("Called in wrong state " + state.getName(), "open");

        }

    }

    @JavascriptInterface
    public void expand() {

        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Expand.");
        }

        // The -1 placeholders are resolved to the screen size at call time. In loading and hidden
        // the table ignores EXPAND, so a null result from getValidExpandProperties never reaches
        // StateExpanded.enter.
        performAction(Action.EXPAND, getValidExpandProperties());

    }

    @JavascriptInterface
    public void expand(String url) {

        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Expand. url: " + url);
        }

        // The url becomes params[1], which StateExpanded.enter passes to the view.
        performAction(Action.EXPAND, getValidExpandProperties(), url);

    }

    @JavascriptInterface
    public void resize() {

        String actionName;
        String msg;

        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Resize.");
        }

        // Without an earlier setResizeProperties there is nothing to resize. The error is injected
        // directly rather than through notifyMraid, so it reaches the creative even while loading.
        if (resizeProperties != null) {

            performAction(Action.RESIZE, resizeProperties);

        } else {

            actionName = "resize";
            msg = "Failed to resize. Resize properties are not set.";

            adCreativeView.injectJavascript(
                "mraid._notifyError(\"" + msg + "\", \"" + actionName + "\");"
            );

        }

    }

    @JavascriptInterface
    public void close() {

        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Close.");
        }

        // In default this hides the ad; in expanded or resized it returns to default; in loading
        // or hidden it is accepted and ignored.
        performAction(Action.CLOSE);

    }

    @JavascriptInterface
    public String getCurrentPosition() {

        // Returns null until updatePositions accepts a first update, or if serialization fails;
        // the other JSON getters below follow the same pattern.
        String json = null;

        if (currentPosition != null) {
            try {
                json = currentPosition.toJson();
            } catch (JSONException e) {
                if (Logger.isLoggable(Log.ASSERT)) {
                    Logger.wtf(this, "Can't write current position to json.", e);
                }
            }
        }

        return json;

    }

    @JavascriptInterface
    public String getMaxSize() {

        String json = null;

        if (maxSize != null) {
            try {
                json = maxSize.toJson();
            } catch (JSONException e) {
                if (Logger.isLoggable(Log.ASSERT)) {
                    Logger.wtf(this, "Can't write max size to json.", e);
                }
            }
        }

        return json;

    }

    @JavascriptInterface
    public String getDefaultPosition() {

        String json = null;

        if (defaultPosition != null) {
            try {
                json = defaultPosition.toJson();
            } catch (JSONException e) {
                if (Logger.isLoggable(Log.ASSERT)) {
                    Logger.wtf(this, "Can't write default position to json.", e);
                }
            }
        }

        return json;

    }

    @JavascriptInterface
    public String getScreenSize() {

        String json = null;

        if (screenSize != null) {
            try {
                json = screenSize.toJson();
            } catch (JSONException e) {
                if (Logger.isLoggable(Log.ASSERT)) {
                    Logger.wtf(this, "Can't write screen size to json.", e);
                }
            }
        }

        return json;

    }

    @JavascriptInterface
    public String getExpandProperties() {

        String json = null;

        // The creative sees the resolved sizes rather than -1, and gets null before any screen
        // size is known.
        MraidExpandProperties ep = getValidExpandProperties();
        if (ep != null) {
            try {
                json = ep.toJson();
            } catch (JSONException e) {
                if (Logger.isLoggable(Log.ASSERT)) {
                    Logger.wtf(this, "Can't write expand properties to json.", e);
                }
            }
        }
        return json;

    }

    /**
     * Resolves the -1 placeholder set in the constructor into the current screen size.
     */
    public MraidExpandProperties getValidExpandProperties() {
        // If either side is -1, both sides are taken from the screen size. For example, stored
        // (300, -1) on a 320x480 dp screen gives (320, 480). A new object is returned, so the
        // stored -1 is kept for later calls. Before the first position update there is no screen
        // size yet, and null is returned; expand does nothing while loading anyway.
        if (expandProperties.getWidthDp() == -1 || expandProperties.getHeightDp() == -1) {
            return screenSize == null ? null : new MraidExpandProperties(screenSize.getWidthDp(), screenSize.getHeightDp(), expandProperties.isUseCustomClose(), expandProperties.isModal());
        }

        return expandProperties;
    }

    @JavascriptInterface
    public void setExpandProperties(String json) {

        String actionName;
        String msg;

        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Set expand properties: " + json);
        }

        try {
            // If parsing fails, the stored properties stay as they were and an invalid-argument
            // error is injected directly, so it reaches the creative in any state.
            MraidExpandProperties newExpandProperties = MraidExpandProperties.createFromJson(json);
            // Copies into the existing object, which exists from the constructor on.
            expandProperties.set(newExpandProperties);
        } catch (JSONException e) {

            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Invalid expand properties json.", e);
            }

            actionName = "setExpandProperties";
            msg = "Invalid argument.";

            adCreativeView.injectJavascript(
                "mraid._notifyError(\"" + msg + "\", \"" + actionName + "\");"
            );

        }

    }

    @JavascriptInterface
    public String getOrientationProperties() {

        String json = null;

        if (orientationProperties != null) {
            try {
                json = orientationProperties.toJson();
            } catch (JSONException e) {
                if (Logger.isLoggable(Log.ASSERT)) {
                    Logger.wtf(this, "Can't write orientation properties to json.", e);
                }
            }
        }

        return json;

    }

    @JavascriptInterface
    public void setOrientationProperties(String json) {

        String actionName;
        String msg;

        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Set orientation properties: " + json);
        }

        try {

            MraidOrientationProperties newOrientationProperties = MraidOrientationProperties.createFromJson(json);
            // Copied into the instance created by the constructor, so the stored object is never
            // replaced.
            orientationProperties.set(newOrientationProperties);

            // Under Java precedence this reads as (interstitial and default) or expanded. An
            // interstitial applies the orientation in default, and any ad type applies it while
            // expanded; in all other cases the properties are only stored for later.
            if (adType.equals(AdType.INTERSTITIAL) && state.equals(stateDefault) || state.equals(stateExpanded)) {
                adCreativeView.setOrientation(orientationProperties.isAllowOrientationChange(), orientationProperties.getForceOrientation());
            }

        } catch (JSONException e) {

            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Invalid orientation properties json.", e);
            }

            actionName = "setOrientationProperties";
            msg = "Invalid argument.";

            adCreativeView.injectJavascript(
                "mraid._notifyError(\"" + msg + "\", \"" + actionName + "\");"
            );

        }

    }

    @JavascriptInterface
    public String getResizeProperties() {

        String json = null;

        if (resizeProperties != null) {
            try {
                json = resizeProperties.toJson();
            } catch (JSONException e) {
                if (Logger.isLoggable(Log.ASSERT)) {
                    Logger.wtf(this, "Invalid resize properties.", e);
                }
            }
        }

        return json;

    }

    @JavascriptInterface
    public void setResizeProperties(String json) {

        String actionName;
        String msg;

        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Set resize properties: " + json);
        }

        try {

            MraidResizeProperties newResizeProperties = MraidResizeProperties.createFromJson(json);

            // The first valid call stores the parsed object; later calls copy into it, so the same
            // instance is kept from then on.
            if (resizeProperties == null) {
                resizeProperties = newResizeProperties;
            } else {
                resizeProperties.set(newResizeProperties);
            }

        } catch (JSONException e) {

            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Invalid resize properties json.", e);
            }

            actionName = "setResizeProperties";
            msg = "Invalid argument.";

            adCreativeView.injectJavascript(
                "mraid._notifyError(\"" + msg + "\", \"" + actionName + "\");"
            );

        }

    }

    @JavascriptInterface
    public void useCustomClose(boolean flag) {

        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Use custom close: " + flag);
        }

        // Writes into the stored properties in any state, including loading. With -1 sizes, the
        // flag still reaches the resolved copy that getValidExpandProperties builds.
        expandProperties.setUseCustomClose(flag);

    }

    @JavascriptInterface
    public boolean supports(String featureName) {

        boolean result = false;

        // Matches on the feature's string name, so an unknown or differently cased name returns
        // false. The loop does not stop at a match, which does not change the result.
        for (Feature feature : supportedFeatures) {
            if (feature.getName().equals(featureName)) {
                result = true;
            }
        }

        return result;

    }

    @JavascriptInterface
    public void storePicture(String uri) {

        // Checked against the enum value rather than the name. When the feature is unsupported,
        // the error is injected directly and so reaches the creative in any state.
        if (isFeatureSupported(Feature.STORE_PICTURE)) {

            adCreativeView.storePicture(uri);

        } else {

            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Feature " + Feature.STORE_PICTURE.getName() + " is not supported.");
            }

            String actionName = "storePicture";
            String msg = "Feature " + Feature.STORE_PICTURE.getName() + " is not supported.";

            adCreativeView.injectJavascript(
                "mraid._notifyError(\"" + msg + "\", \"" + actionName + "\");"
            );

        }

    }

    @JavascriptInterface
    public void createCalendarEvent(String json) {

        String actionName;
        String msg;

        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Create calendar event. parameters: " + json);
        }

        // The JSON is handed to the view unparsed; the bridge only checks that the calendar
        // feature is in the supported set.
        if (isFeatureSupported(Feature.CALENDAR)) {

            adCreativeView.createCalendarEvent(json);

        } else {

            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Feature " + Feature.CALENDAR.getName() + " is not supported.");
            }

            actionName = "createCalendarEvent";
            msg = "Feature " + Feature.CALENDAR.getName() + " is not supported.";

            adCreativeView.injectJavascript(
                "mraid._notifyError(\"" + msg + "\", \"" + actionName + "\");"
            );

        }

    }

    @JavascriptInterface
    public void playVideo(String uri) {

        // Uses the same state rule as open: refused while loading or hidden, with the error sent
        // through notifyError and therefore dropped while loading.
        boolean validState = !state.equals(stateLoading) && !state.equals(stateHidden);

        if (validState) {

            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Play video. uri: " + uri);
            }

            adCreativeView.playVideo(uri);

        } else {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "playVideo called in wrong state. " + "state: " + state.getName());
            }

            notifyError("Called in wrong state " + state.getName(), "playVideo");

        }

    }

    @JavascriptInterface
    public void onMraidInjected() {

        // Accepted only while loading; a later call is only logged and leaves mraidInjected
        // unchanged.
        boolean validState = state.equals(stateLoading);

        if (validState) {

            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "On mraid injected.");
            }

            // From here on notifyMraid can send scripts, as soon as the state also leaves loading.
            mraidInjected = true;

            // Inject debug script for development purposes
            if (debug) {
                if (DEBUG_INJECT_MRAID_DEBUG_SCRIPT) {
                    injectMraidDebugScript();
                }
            }

        } else {

            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "onMraidInjected called in wrong state. " + "state: " + state.getName());
            }

        }

    }

    @JavascriptInterface
    public void onAdCreativeViewLoaded() {

        // Accepted once: after the first call the flag makes any further call fail this check as
        // well.
        boolean validState = (state.equals(stateLoading) && !adCreativeViewLoaded);

        if (validState) {

            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "On ad view loaded.");
            }

            // new Handler(this) binds to the calling thread's Looper and routes messages to
            // handleMessage; until this line getHandler returns null.
            handler = new Handler(this);

            // Both requests are posted through the proxy to the main looper and run there later,
            // not within this call.
            adCreativeView.requestMraidViewableUpdate();
            adCreativeView.requestMraidMeasurementsUpdate();

            adCreativeViewLoaded = true;

        } else {

            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "onAdCreativeViewLoaded called in wrong state. " + "state: " + state.getName() + ", adCreativeViewLoaded: " + adCreativeViewLoaded);
            }

        }

    }

    @JavascriptInterface
    public void updatePositions(String json) {

        // The state leaves loading only through initialize, which itself requires
        // adCreativeViewLoaded, so this check amounts to requiring that the view has loaded.
        boolean validState = (state.equals(stateLoading) && adCreativeViewLoaded) || !state.equals(stateLoading);

        if (validState) {

            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Update positions: " + json);
            }

            JSONObject jsonObj;
            MraidPosition defaultPosition = null;
            MraidPosition currentPosition = null;
            MraidSize maxSize = null;
            MraidSize screenSize = null;
            boolean success = false;

            try {

                // All four keys must be present with object values. Any JSONException drops the
                // whole update and leaves every stored value unchanged.
                jsonObj = new JSONObject(json);

                defaultPosition = MraidPosition.createFromJsonObj(jsonObj.getJSONObject(JSON_DEFAULT_POSITION));
                currentPosition = MraidPosition.createFromJsonObj(jsonObj.getJSONObject(JSON_CURRENT_POSITION));
                maxSize = MraidSize.createFromJsonObj(jsonObj.getJSONObject(JSON_MAX_SIZE));
                screenSize = MraidSize.createFromJsonObj(jsonObj.getJSONObject(JSON_SCREEN_SIZE));

                success = true;

            } catch (JSONException e) {

                if (Logger.isLoggable(Log.ASSERT)) {
                    Logger.wtf(this, "Failed to unpack json with positions.", e);
                }

            }

            // A first update whose position height is 0 is ignored

            if (success) {

                // Example: a very first update whose current height is 0 is dropped, and the
                // bridge stays in loading; a later update with height 50 is stored and
                // initializes. Once a position has been stored, later updates with height 0 are
                // accepted.
                boolean firstUpdatePositions = this.currentPosition == null;
                boolean damagedHeight = currentPosition.getHeightDp() == 0;
                boolean ignore = firstUpdatePositions && damagedHeight;

                if (!ignore) {

                    // The previous values are kept to detect a size change; a position that moves
                    // without changing size does not count.
                    MraidPosition prevPosition = this.currentPosition;
                    MraidPosition prevDefaultPosition = this.defaultPosition;

                    this.currentPosition = currentPosition;
                    this.defaultPosition = defaultPosition;
                    this.maxSize = maxSize;
                    this.screenSize = screenSize;

                    // Notify ad that size of ad view has changed

                    boolean sizeChanged = prevPosition == null ||
                        prevPosition.getWidthDp() != currentPosition.getWidthDp() || prevPosition.getHeightDp() != currentPosition.getHeightDp() ||
                        prevDefaultPosition == null ||
                        prevDefaultPosition.getWidthDp() != defaultPosition.getWidthDp() || prevDefaultPosition.getHeightDp() != defaultPosition.getHeightDp();

                    // Example: a previous current size of 320x50 and a new 320x50 at other
                    // coordinates sends nothing, while a new 320x250 sends _notifySizeChange(320,
                    // 250). On the first accepted update the previous values are null, so the
                    // check passes, but the event is dropped because the state is still loading.
                    if (sizeChanged) {
                        notifyMraid(
                            "mraid._notifySizeChange("+ currentPosition.getWidthDp() +", " + currentPosition.getHeightDp() + ");"
                        );
                    }

                    // initialize runs after the fields are assigned, so default and later expand
                    // can rely on screenSize being non-null.
                    if (state.equals(stateLoading) && adCreativeViewLoaded) {
                        initialize();
                    }

                }

            }

        }

    }

    @JavascriptInterface
    public void onViewableChange(boolean newViewable) {

        // Same gate as updatePositions: the view must have loaded.
        boolean validState = (state.equals(stateLoading) && adCreativeViewLoaded) || !state.equals(stateLoading);

        if (validState) {

            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "On viewable change: " + newViewable);
            }

            // viewable starts as false, so a first report of false sends nothing. During loading
            // the field is still updated, but notifyMraid drops the event.
            if (viewable != newViewable) {

                viewable = newViewable;

                notifyMraid(
                    "mraid._notifyViewableChange(" + Boolean.toString(viewable) + ");"
                );

            }

        }

    }

    @JavascriptInterface
    public void notifyError(String msg, String actionName) {

        // JSONObject.quote escapes each string and wraps it as a JSON string literal, so quotes
        // inside the message stay within the call's arguments.
        notifyMraid(
            "mraid._notifyError(" + JSONObject.quote(msg) + ", " + JSONObject.quote(actionName) + ");"
        );

    }

    @Override
    public boolean handleMessage(Message msg) {

        // Runs on the handler's thread and dispatches to the same methods the creative calls.
        // msg.obj must have the type that matches msg.what, or the cast fails. Unknown values of
        // what are ignored but still reported as handled.
        switch (msg.what) {

            case MraidBridge.MSG_UPDATE_POSITIONS:
                String updatePositionsJson = (String) msg.obj;
                updatePositions(updatePositionsJson);
                break;

            case MraidBridge.MSG_VIEWABLE_CHANGE:
                boolean viewable = (Boolean) msg.obj;
                onViewableChange(viewable);
                break;

            case MraidBridge.MSG_CLOSE:
                close();
                break;

            case MraidBridge.MSG_NOTIFY_ERROR:
                // The array needs at least two entries: the message first and the action name
                // second.
                String[] params = (String[]) msg.obj;
                String message = params[0];
                String actionName = params[1];
                notifyError(message, actionName);
                break;
        }

        return true;

    }

    // State machine

    public void performAction(Action action, Object... params) {

        // Finds the row for the current state and action. With no row, the creative gets a
        // can't-perform error; with a row whose triggerStateChange is false, nothing happens.
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Performing action: " + action.getName() + ", state: " + (state != null ? state.getName() : "null"));
        }

        StateTransition transition = null;

        // The loop keeps the last match, but the table holds at most one row for each state and
        // action, so there is only ever one match.
        for (StateTransition t : stateMachine) {
            if (t.getInState().equals(state) && t.getAction().equals(action)) {
                transition = t;
            }
        }

        if (transition != null) {

            if (transition.isTriggerStateChange()) {

                if (Logger.isLoggable(Log.VERBOSE)) {
                    Logger.v(this, "State change from " + transition.getInState().getName() + " to " + transition.getOutState().getName());
                }

                // exit is skipped for a transition into the same state, as in resized to resized,
                // so the view is resized again without first being restored.
                if (!transition.getInState().equals(transition.getOutState())) {
                    state.exit();
                }

                // The state is switched before the event and before enter, so notifyMraid no
                // longer sees loading when moving to default, and both the state-change and ready
                // events can be sent.
                state = transition.getOutState();

                notifyMraid(
                    "mraid._notifyStateChange(\"" + state.getName() + "\");"
                );

                // params come straight from the caller: properties for expand and resize, plus an
                // optional url for expand, and nothing for initialize and close.
                state.enter(params);
                
            }

        } else {

            String actionName;
            String msg;

            // Example: resize while expanded sends "Can't perform resize while in expanded state."
            // with action name "resize". It is injected directly, so it is sent in any state.
            msg = "Can't perform "+ action.getName() +" while in " + state.getName() + " state.";
            actionName = action.getName();

            adCreativeView.injectJavascript(
                "mraid._notifyError(\"" + msg+ "\", \"" + actionName +"\");"
            );

        }

    }

    /**
     * Adds console listeners and print helpers to the creative's mraid object; the whole script is
     * built as one string and injected in a single call.
     */
    private void injectMraidDebugScript() {

        String s = "";

        s += "console.debug('Init state: ' + mraid.getState());";
        s += "mraid.addEventListener('ready', function() { console.debug('Ready!'); mraid.printInfo(); });";
        s += "mraid.addEventListener('stateChange', function(state) { console.debug('State changed to: ' + state); });";
        s += "mraid.addEventListener('viewableChange', function (viewable) { console.debug('Viewable: ' + viewable); });";
        s += "mraid.addEventListener('sizeChange', function (width, height) { console.debug('SizeChange   : ' + width + ', ' + height); });";
        s += "mraid.addEventListener('error', function (msg, action) { console.error('Action: ' + action + ', Message: ' + msg); });";

        s += "mraid.printInfo = function() {";
        s += "  console.debug('Mraid info:');";
        s += "  console.debug('|- version    : ' + mraid.getVersion());";
        s += "  console.debug('|- type       : ' + mraid.getPlacementType());";
        s += "  console.debug('|- state      : ' + mraid.getState());";
        s += "  console.debug('|- viewable   : ' + mraid.isViewable());";
        s += "  console.debug('|- defaultPos : ' + JSON.stringify(mraid.getDefaultPosition()));";
        s += "  console.debug('|- curPos     : ' + JSON.stringify(mraid.getCurrentPosition()));";
        s += "  console.debug('|- maxSize    : ' + JSON.stringify(mraid.getMaxSize()));";
        s += "  console.debug('|- screenSize : ' + JSON.stringify(mraid.getScreenSize()));";
        s += "  console.debug('|- expandProps: ' + JSON.stringify(mraid.getExpandProperties()));";
        s += "  console.debug('|- resizeProps: ' + JSON.stringify(mraid.getResizeProperties()));";
        s += "  console.debug('|- supports   : ' + 'sms          - ' + mraid.supports('sms'));";
        s += "  console.debug('|- supports   : ' + 'tel          - ' + mraid.supports('tel'));";
        s += "  console.debug('|- supports   : ' + 'calendar     - ' + mraid.supports('calendar'));";
        s += "  console.debug('|- supports   : ' + 'storePicture - ' + mraid.supports('storePicture'));";
        s += "  console.debug('`- supports   : ' + 'inlineVideo  - ' + mraid.supports('inlineVideo'));";
        s += "};";

        s += "mraid.printSizeInfo = function() {";
        s += "  console.debug('Mraid size info:');";
        s += "  console.debug('|- defaultPos : ' + JSON.stringify(mraid.getDefaultPosition()));";
        s += "  console.debug('|- curPos     : ' + JSON.stringify(mraid.getCurrentPosition()));";
        s += "  console.debug('|- maxSize    : ' + JSON.stringify(mraid.getMaxSize()));";
        s += "  console.debug('`- screenSize : ' + JSON.stringify(mraid.getScreenSize()));";
        s += "};";

        adCreativeView.injectJavascript(s);

    }

    // Helper methods

    private boolean isFeatureSupported(Feature feature) {

        // Compares enum values, so the result does not depend on the set's iteration order.
        boolean result = false;

        for (Feature f : supportedFeatures) {

            if (f.equals(feature)) {
                result = true;
            }

        }

        return result;

    }

    private void notifyMraid(String script) {

        // Drops the script unless the state has left loading and the mraid script has been
        // injected; dropped scripts are neither queued nor resent.
        if (!state.equals(stateLoading) && mraidInjected) {
            adCreativeView.injectJavascript(script);
        }

    }

    // Getters / Setters

    public Handler getHandler() {
        // Null until onAdCreativeViewLoaded, so callers that post MSG_* messages must wait until
        // the view has loaded.
        return handler;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Read only in onMraidInjected, so it affects the debug script only if it is set before that
     * call.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Each method captures its arguments and posts one Runnable to the main looper, returning at
     * once. The runnables run in posting order, so a finishResize posted by exit runs before the
     * startExpand posted by the following enter.
     */
    private class AdCreativeViewThreadSafeProxy {

        private AdCreativeView adCreativeView;
        private Handler handler;

        public AdCreativeViewThreadSafeProxy(AdCreativeView adCreativeView) {

            this.adCreativeView = adCreativeView;
            // The main looper is requested explicitly, so posts target the main thread no matter
            // which thread builds the bridge.
            this.handler = new Handler(Looper.getMainLooper());

        }

        public void openUrl(final String url) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.openUrl(url);
                }
            });

        }

        public void startExpand(final String url, final int width, final int height, final boolean useCustomClose) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.startExpand(url, width, height, useCustomClose);
                }
            });

        }

        public void finishExpand() {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.finishExpand();
                }
            });

        }

        public void startResize(final int offsetX, final int offsetY, final int width, final int height, final int closeButtonGravity, final boolean allowOffscreen) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.startResize(offsetX, offsetY, width, height, closeButtonGravity, allowOffscreen);
                }
            });

        }

        public void finishResize() {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.finishResize();
                }
            });

        }

        public void setOrientation(final boolean allowOrientationChange, final MraidForceOrientation forceOrientation) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.setOrientation(allowOrientationChange, forceOrientation);
                }
            });

        }

        public void hide() {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.hide();
                }
            });

        }

        public void storePicture(final String uri) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.storePicture(uri);
                }
            });

        }

        public void createCalendarEvent(final String calendarEvent) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.createCalendarEvent(calendarEvent);
                }
            });

        }

        public void playVideo(final String url) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.playVideo(url);
                }
            });

        }

        public void injectJavascript(final String script) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Scripts run on the main thread in the order they were posted, so a
                    // state-change event is injected before the ready event that follows it.
                    adCreativeView.injectJavascript(script);
                }
            });

        }

        public void requestMraidViewableUpdate() {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.requestMraidViewableUpdate();
                }
            });

        }

        public void requestMraidMeasurementsUpdate() {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.requestMraidMeasurementsUpdate();
                }
            });

        }

    }

}
