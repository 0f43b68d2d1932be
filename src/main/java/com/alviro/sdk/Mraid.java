/*
 * Builds, once at class load, a JavaScript source string that installs a global mraid object in
 * the page and then tells a host object named mraidBridge that injection is done. The script keeps
 * per-event listener lists inside a closure. Events reach those lists only through the private
 * broadcastEvent, which the underscore-prefixed _notify methods expose to outside callers.
 * Property and action calls go straight to mraidBridge, with objects turned into JSON strings on
 * the way out and JSON strings parsed on the way back. mraidBridge must already exist as a global
 * when the string is evaluated, or the setup call at the end throws a ReferenceError after mraid
 * has been assigned.
 */
package com.alviro.sdk;

/**
 * Has no instances or methods of its own; its only member is SCRIPT, so first use of that constant
 * is what triggers the string build.
 */
class Mraid {

    /**
     * Assigned once, at the end of the static block, so every reader sees the complete script;
     * because the class is package-private, only code in this package can name it.
     */
    public static final String SCRIPT;

    static {
        // Starts empty and appends one script line per statement; this concatenation runs a single
        // time, during class initialization.
        String script = "";
        script += "(function initSDK(global) {\n";
        script += "  var VERSION = '2.0';\n";
        script += "\n";
        // Holds the shared contains function, which is written against this, so it reports on
        // whatever object it is called through rather than on GENERIC_STATIC_INFO itself.
        script += "  var GENERIC_STATIC_INFO = {\n";
        script += "    contains: function contains(content) {\n";
        script += "      var prop;\n";
        // for...in also visits inherited enumerable properties, and hasOwnProperty limits the
        // check to the object's own values. For EVENTS.contains('ready') the READY value matches
        // and true is returned; for EVENTS.contains('contains') the only candidate is the function
        // itself, which never equals a string, so false is returned.
        script += "      for (prop in this) {\n";
        script += "        if (this.hasOwnProperty(prop) &&\n";
        script += "            typeof prop !== 'function' &&\n";
        script += "            this[prop] === content) {\n";
        script += "          return true;\n";
        script += "        }\n";
        script += "      }\n";
        script += "      return false;\n";
        script += "    }\n";
        script += "  };\n";
        script += "\n";
        // The accepted event names; every check compares against these values, not the keys, so
        // callers must pass 'sizeChange', not 'SIZE_CHANGE'.
        script += "  var EVENTS = {\n";
        script += "    ERROR: 'error',\n";
        script += "    READY: 'ready',\n";
        script += "    SIZE_CHANGE: 'sizeChange',\n";
        script += "    STATE_CHANGE: 'stateChange',\n";
        script += "    VIEWABLE_CHANGE: 'viewableChange',\n";
        script += "    contains: GENERIC_STATIC_INFO.contains\n";
        script += "  };\n";
        script += "\n";
        script += "  function Mraid() {\n";
        // Maps an event name to an array of listener functions; it is created empty per Mraid
        // instance and is visible only to the closures below, so entries change only through these
        // methods.
        script += "    var listeners = {};\n";
        script += "\n";
        script += "    this.getVersion = function getVersion() {\n";
        script += "      return VERSION;\n";
        script += "    };\n";
        script += "\n";
        // An unsupported event is reported on ERROR and the listener is not stored.
        script += "    this.addEventListener = function addEventListener(event, listener) {\n";
        script += "      if (!EVENTS.contains(event)) {\n";
        script += "        broadcastEvent(EVENTS.ERROR,\n";
        script += "                       \"The event '\" + event + \"' is not supported.\",\n";
        script += "                       \"addEventListener\");\n";
        script += "        return;\n";
        script += "      }\n";
        script += "\n";
        // Creates the array lazily on the first registration for an event.
        script += "      listeners[event] = listeners[event] || [];\n";
        script += "\n";
        script += "      var listenerIdx = -1;\n";
        script += "      var eventListeners = listeners[event];\n";
        // Identity (===) search: registering the same function twice is refused, so each list
        // holds a given function at most once, which is why removal splices a single entry.
        script += "      for (var i = 0; i < eventListeners.length; i += 1) {\n";
        script += "        var registeredListener = eventListeners[i];\n";
        script += "        if (registeredListener === listener) {\n";
        script += "          listenerIdx = i;\n";
        script += "          break;\n";
        script += "        }\n";
        script += "      }\n";
        script += "\n";
        script += "      if (listenerIdx == -1) {\n";
        script += "        eventListeners.push(listener);\n";
        script += "      } else {\n";
        // A duplicate is not thrown; the caller learns of it only through ERROR listeners, and if
        // none are registered it goes unnoticed.
        script += "        broadcastEvent(EVENTS.ERROR,\n";
        script += "                       \"Failed to add listener for event '\" + event + \"' - listener is already added.\",\n";
        script += "                       \"addEventListener\");\n";
        script += "      }\n";
        script += "    };\n";
        script += "\n";
        script += "    this.removeEventListener = function removeEventListener(event, listener) {\n";
        script += "      if (!EVENTS.contains(event)) {\n";
        script += "        broadcastEvent(EVENTS.ERROR,\n";
        script += "                       \"The event '\" + event + \"' is not supported.\",\n";
        script += "                       \"removeEventListener\");\n";
        script += "        return;\n";
        script += "      }\n";
        script += "\n";
        script += "      var listenerIdx = -1;\n";
        // Covers an event that never had a listener or whose list has been emptied; listenerIdx
        // then stays -1 and the error branch runs.
        script += "      if (listeners[event] && listeners[event].length > 0) {\n";
        script += "        var eventListeners = listeners[event];\n";
        script += "        for (var i = 0; i < eventListeners.length; i += 1) {\n";
        script += "          var registeredListener = eventListeners[i];\n";
        script += "          if (registeredListener === listener) {\n";
        script += "            listenerIdx = i;\n";
        script += "            break;\n";
        script += "          }\n";
        script += "        }\n";
        script += "      }\n";
        script += "\n";
        script += "      if (listenerIdx != -1) {\n";
        // eventListeners is hoisted by var to function scope but assigned only inside the guard
        // above; listenerIdx is -1 unless that guard ran, so it is set whenever splice is reached.
        script += "        eventListeners.splice(listenerIdx, 1);\n";
        script += "      } else {\n";
        script += "        broadcastEvent(EVENTS.ERROR,\n";
        script += "                       \"Failed to remove listener for event '\" + event + \"' - listener is not added.\",\n";
        script += "                       \"removeEventListener\");\n";
        script += "      }\n";
        script += "    };\n";
        script += "\n";
        // Declared as a var expression after the two public methods that call it; that works
        // because those methods run only after the constructor has finished and this assignment
        // has happened. Arguments after the event name are forwarded to listeners.
        script += "    var broadcastEvent = function broadcastEvent(event) {\n";
        // For an unsupported name this recurses once with ERROR, which is always in EVENTS, so the
        // recursion stops there.
        script += "      if (!EVENTS.contains(event)) {\n";
        script += "        broadcastEvent(EVENTS.ERROR,\n";
        script += "                       \"The event '\" + event + \"' is not supported.\",\n";
        script += "                       \"broadcastEvent\");\n";
        script += "        return;\n";
        script += "      }\n";
        script += "\n";
        script += "      if (listeners[event]  && listeners[event].length > 0) {\n";
        // arguments is not a real array, so it is copied before shift drops the event name; for
        // _notifySizeChange(320, 50) each listener receives (320, 50).
        script += "        var args = Array.prototype.slice.call(arguments);\n";
        script += "        args.shift();\n";
        script += "\n";
        // A copy is walked, so a listener that removes itself does not cause the next one to be
        // skipped.
        script += "        var eventListeners = listeners[event].slice();\n";
        script += "        for (var i = 0; i < eventListeners.length; i += 1) {\n";
        script += "          var listener = eventListeners[i];\n";
        // A listener that throws stops the loop, so later listeners for the same event are not
        // called; null is passed as the receiver.
        script += "          listener.apply(null, args);\n";
        script += "        }\n";
        script += "      }\n";
        script += "    };\n";
        script += "\n";
        // These _notify methods are the only way from outside the constructor into broadcastEvent;
        // each one fixes which event fires and which arguments follow it.
        script += "    this._notifyReady = function _notifyReady() {\n";
        script += "      broadcastEvent(EVENTS.READY);\n";
        script += "    }\n";
        script += "\n";
        script += "    this._notifyError = function _notifyError(msg, action) {\n";
        script += "      broadcastEvent(EVENTS.ERROR, msg, action);\n";
        script += "    }\n";
        script += "\n";
        script += "    this._notifyStateChange = function _notifyStateChange(newState) {\n";
        script += "      broadcastEvent(EVENTS.STATE_CHANGE, newState);\n";
        script += "    }\n";
        script += "\n";
        script += "    this._notifySizeChange = function _notifySizeChange(width, height) {\n";
        script += "      broadcastEvent(EVENTS.SIZE_CHANGE, width, height);\n";
        script += "    }\n";
        script += "\n";
        // Plain getters return whatever mraidBridge returns, with no parsing or conversion.
        script += "    this.getState = function getState() {\n";
        script += "      return mraidBridge.getState();\n";
        script += "    };\n";
        script += "\n";
        script += "    this.getPlacementType = function getPlacementType() {\n";
        script += "      return mraidBridge.getPlacementType();\n";
        script += "    };\n";
        script += "\n";
        script += "    this.isViewable = function isViewable() {\n";
        script += "      return mraidBridge.isViewable();\n";
        script += "    };\n";
        script += "\n";
        script += "    this._notifyViewableChange = function _notifyViewableChange(viewable) {\n";
        script += "      broadcastEvent(EVENTS.VIEWABLE_CHANGE, viewable);\n";
        script += "    }\n";
        script += "\n";
        // undefined, null or any other falsy url is reported on ERROR with action "open" and never
        // reaches the bridge.
        script += "    this.open = function open(url) {\n";
        script += "      if (url) {\n";
        script += "        mraidBridge.open(url);\n";
        script += "      } else {\n";
        script += "        broadcastEvent(EVENTS.ERROR,\n";
        script += "                       \"Invalid url. url: \" + url,\n";
        script += "                       \"open\");\n";
        script += "      }\n";
        script += "    };\n";
        script += "\n";
        // Unlike open, a missing url is not an error; the bridge is then called with no argument
        // at all rather than with undefined.
        script += "    this.expand = function expand(url) {\n";
        script += "        if (url) {\n";
        script += "          mraidBridge.expand(url);\n";
        script += "        } else {\n";
        script += "          mraidBridge.expand();\n";
        script += "        }\n";
        script += "    };\n";
        script += "\n";
        script += "    this.resize = function resize() {\n";
        script += "      mraidBridge.resize();\n";
        script += "    };\n";
        script += "\n";
        script += "    this.close = function close() {\n";
        script += "      mraidBridge.close();\n";
        script += "    };\n";
        script += "\n";
        script += "    this.getCurrentPosition = function getCurrentPosition() {\n";
        script += "      var currentPosition = null;\n";
        script += "\n";
        // The bridge hands back a JSON string; a falsy result yields null, while a string that is
        // not valid JSON makes JSON.parse throw to the caller. The getters below follow the same
        // parse-or-null rule.
        script += "      var json = mraidBridge.getCurrentPosition();\n";
        script += "      if (json) {\n";
        script += "        currentPosition = JSON.parse(json);\n";
        script += "      }\n";
        script += "\n";
        script += "      return currentPosition;\n";
        script += "    };\n";
        script += "\n";
        script += "    this.getMaxSize = function getMaxSize() {\n";
        script += "      var maxSize = null;\n";
        script += "\n";
        script += "      var json = mraidBridge.getMaxSize();\n";
        script += "      if (json) {\n";
        script += "        maxSize = JSON.parse(json);\n";
        script += "      }\n";
        script += "\n";
        script += "      return maxSize;\n";
        script += "    };\n";
        script += "\n";
        script += "    this.getDefaultPosition = function getDefaultPosition() {\n";
        script += "      var defaultPosition = null;\n";
        script += "\n";
        script += "      var json = mraidBridge.getDefaultPosition();\n";
        script += "      if (json) {\n";
        script += "        defaultPosition = JSON.parse(json);\n";
        script += "      }\n";
        script += "\n";
        script += "      return defaultPosition;\n";
        script += "    };\n";
        script += "\n";
        script += "    this.getScreenSize = function getScreenSize() {\n";
        script += "      var screenSize = null;\n";
        script += "\n";
        script += "      var json = mraidBridge.getScreenSize();\n";
        script += "      if (json) {\n";
        script += "        screenSize = JSON.parse(json);\n";
        script += "      }\n";
        script += "\n";
        script += "      return screenSize;\n";
        script += "    };\n";
        script += "\n";
        script += "    this.getExpandProperties = function getExpandProperties() {\n";
        script += "      var expandProperties = null;\n";
        script += "\n";
        script += "      var json = mraidBridge.getExpandProperties();\n";
        script += "      if (json) {\n";
        script += "        expandProperties = JSON.parse(json);\n";
        script += "      }\n";
        script += "\n";
        script += "      return expandProperties;\n";
        script += "    };\n";
        script += "\n";
        script += "    this.setExpandProperties = function setExpandProperties(properties) {\n";
        // The properties object is serialized before it crosses to the bridge, so only
        // JSON-representable fields survive; JSON.stringify drops function-valued and undefined
        // fields.
        script += "      mraidBridge.setExpandProperties(JSON.stringify(properties));\n";
        script += "    };\n";
        script += "\n";
        script += "    this.getOrientationProperties = function getOrientationProperties() {\n";
        script += "      var orientationProperties = null;\n";
        script += "\n";
        script += "      var json = mraidBridge.getOrientationProperties();\n";
        script += "      if (json) {\n";
        script += "        orientationProperties = JSON.parse(json);\n";
        script += "      }\n";
        script += "\n";
        script += "      return orientationProperties;\n";
        script += "    };\n";
        script += "\n";
        script += "    this.setOrientationProperties = function setOrientationProperties(properties) {\n";
        script += "      mraidBridge.setOrientationProperties(JSON.stringify(properties));\n";
        script += "    };\n";
        script += "\n";
        script += "    this.getResizeProperties = function getResizeProperties() {\n";
        script += "      var resizeProperties = null;\n";
        script += "\n";
        script += "      var json = mraidBridge.getResizeProperties();\n";
        script += "      if (json) {\n";
        script += "        resizeProperties = JSON.parse(json);\n";
        script += "      }\n";
        script += "\n";
        script += "      return resizeProperties;\n";
        script += "    };\n";
        script += "\n";
        script += "    this.setResizeProperties = function setResizeProperties(properties) {\n";
        script += "      mraidBridge.setResizeProperties(JSON.stringify(properties));\n";
        script += "    };\n";
        script += "\n";
        script += "    this.useCustomClose = function useCustomClose(flag) {\n";
        // flag is passed through as given, with no coercion to a boolean.
        script += "      mraidBridge.useCustomClose(flag);\n";
        script += "    };\n";
        script += "\n";
        script += "    this.supports = function supports(feature) {\n";
        // Returns the bridge's answer unchanged, so its type is whatever mraidBridge yields.
        script += "      return mraidBridge.supports(feature);\n";
        script += "    };\n";
        script += "\n";
        script += "    this.storePicture = function storePicture(uri) {\n";
        script += "      mraidBridge.storePicture(uri);\n";
        script += "    };\n";
        script += "\n";
        script += "    this.createCalendarEvent = function createCalendarEvent(parameters) {\n";
        // Serialized the same way as the property setters, so the bridge always receives a string
        // here.
        script += "      mraidBridge.createCalendarEvent(JSON.stringify(parameters));\n";
        script += "    };\n";
        script += "\n";
        script += "    this.playVideo = function playVideo(uri) {\n";
        script += "      mraidBridge.playVideo(uri);\n";
        script += "    };\n";
        script += "\n";
        script += "  }\n";
        script += "\n";
        // The \n appended after this JS line comment is what ends it; without it the setup
        // statements below would be commented out.
        script += "  // Mraid setup\n";
        // mraid is assigned before onMraidInjected is called, so anything the bridge does in that
        // callback can already see window.mraid.
        script += "  global.mraid = new Mraid();\n";
        script += "  mraidBridge.onMraidInjected();\n";
        script += "\n";
        // The wrapper runs immediately with window as global, so the script needs a page context
        // where window exists; helper names such as EVENTS stay private to this function.
        script += "}(window));\n";

        // Publishes the finished string only after every append has run.
        SCRIPT = script;
    }

}
