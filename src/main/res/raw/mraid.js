/*
 * MRAID 2.0 bridge of the Privonor Wave SDK, served by the SDK for every request of mraid.js.
 * The SDK calls window.privonorBridge through javascript: URLs; the creative calls window.mraid.
 * Native commands are sent one at a time as mraid://<command> navigations; the SDK answers each
 * with privonorBridge.nativeCallComplete('<command>') and the next one is sent then.
 */
(function () {
    "use strict";

    var STATES = ["loading", "default", "resized", "expanded", "hidden"];

    var state = "loading";
    var viewable = false;
    var supported = { sms: false, tel: false, calendar: false, storePicture: false, inlineVideo: false };
    var screenSize = { width: 0, height: 0 };
    var maxSize = { width: 0, height: 0 };
    var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
    var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
    var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
    var resizeProperties = null;
    var orientationProperties = { allowOrientationChange: true, forceOrientation: "none" };
    var listeners = {};

    /* Native commands waiting to be sent; one is in flight until nativeCallComplete. */
    var queue = [];
    var sending = false;

    function sendNext() {
        if (sending || queue.length === 0) {
            return;
        }
        sending = true;
        window.location.href = queue.shift();
    }

    function nativeCall(command, params) {
        var url = "mraid://" + command;
        var query = [];
        var key;
        if (params) {
            for (key in params) {
                if (params.hasOwnProperty(key) && params[key] !== undefined && params[key] !== null) {
                    query.push(encodeURIComponent(key) + "=" + encodeURIComponent(params[key]));
                }
            }
        }
        if (query.length > 0) {
            url += "?" + query.join("&");
        }
        queue.push(url);
        sendNext();
    }

    function fireEvent(event) {
        var args = Array.prototype.slice.call(arguments, 1);
        var handlers = (listeners[event] || []).slice();
        var i;
        for (i = 0; i < handlers.length; i++) {
            try {
                handlers[i].apply(window, args);
            } catch (e) {
                /* A failing listener does not stop the others. */
            }
        }
    }

    function fireError(message, action) {
        fireEvent("error", message, action);
    }

    function copy(object) {
        var result = {};
        var key;
        for (key in object) {
            if (object.hasOwnProperty(key)) {
                result[key] = object[key];
            }
        }
        return result;
    }

    function changeState(newState) {
        if (STATES.indexOf(newState) < 0 || newState === state) {
            return;
        }
        state = newState;
        fireEvent("stateChange", state);
    }

    /* Called by the SDK. */
    var bridge = {
        notifyReadyEvent: function () {
            if (state === "loading") {
                changeState("default");
            }
            fireEvent("ready");
        },
        setIsViewable: function (isViewable) {
            isViewable = !!isViewable;
            if (isViewable !== viewable) {
                viewable = isViewable;
                fireEvent("viewableChange", viewable);
            }
        },
        setState: function (newState) {
            changeState(newState);
        },
        setSupports: function (sms, tel, calendar, storePicture, inlineVideo) {
            supported.sms = !!sms;
            supported.tel = !!tel;
            supported.calendar = !!calendar;
            supported.storePicture = !!storePicture;
            supported.inlineVideo = !!inlineVideo;
        },
        setScreenSize: function (width, height) {
            screenSize = { width: width, height: height };
        },
        setMaxSize: function (width, height) {
            maxSize = { width: width, height: height };
        },
        setCurrentPosition: function (width, height) {
            currentPosition = { x: 0, y: 0, width: width, height: height };
        },
        setDefaultPosition: function (width, height) {
            defaultPosition = { x: 0, y: 0, width: width, height: height };
        },
        notifySizeChangeEvent: function (width, height) {
            fireEvent("sizeChange", width, height);
        },
        nativeCallComplete: function (command) {
            sending = false;
            sendNext();
        }
    };

    /* Called by the creative. */
    var mraid = {
        getVersion: function () {
            return "2.0";
        },
        getState: function () {
            return state;
        },
        getPlacementType: function () {
            return "interstitial";
        },
        isViewable: function () {
            return viewable;
        },
        supports: function (feature) {
            return supported[feature] === true;
        },
        addEventListener: function (event, listener) {
            if (typeof listener !== "function") {
                fireError("listener is not a function", "addEventListener");
                return;
            }
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            var handlers = listeners[event];
            var index;
            if (!handlers) {
                return;
            }
            if (listener === undefined) {
                delete listeners[event];
                return;
            }
            index = handlers.indexOf(listener);
            if (index >= 0) {
                handlers.splice(index, 1);
            }
        },
        getScreenSize: function () {
            return copy(screenSize);
        },
        getMaxSize: function () {
            return copy(maxSize);
        },
        getCurrentPosition: function () {
            return copy(currentPosition);
        },
        getDefaultPosition: function () {
            return copy(defaultPosition);
        },
        getExpandProperties: function () {
            return copy(expandProperties);
        },
        setExpandProperties: function (properties) {
            var key;
            for (key in properties) {
                if (properties.hasOwnProperty(key) && key !== "isModal") {
                    expandProperties[key] = properties[key];
                }
            }
        },
        getResizeProperties: function () {
            return resizeProperties === null ? null : copy(resizeProperties);
        },
        setResizeProperties: function (properties) {
            resizeProperties = copy(properties);
        },
        getOrientationProperties: function () {
            return copy(orientationProperties);
        },
        setOrientationProperties: function (properties) {
            var key;
            for (key in properties) {
                if (properties.hasOwnProperty(key)) {
                    orientationProperties[key] = properties[key];
                }
            }
            nativeCall("setOrientationProperties", orientationProperties);
        },
        useCustomClose: function (useCustomClose) {
            expandProperties.useCustomClose = !!useCustomClose;
        },
        close: function () {
            nativeCall("close");
        },
        open: function (url) {
            if (!url) {
                fireError("url is missing", "open");
                return;
            }
            nativeCall("open", { url: url });
        },
        expand: function (url) {
            nativeCall("expand", { url: url });
        },
        resize: function () {
            nativeCall("resize", resizeProperties);
        },
        playVideo: function (url) {
            nativeCall("playVideo", { url: url });
        },
        storePicture: function (url) {
            nativeCall("storePicture", { url: url });
        }
    };

    window.privonorBridge = bridge;
    window.mraid = mraid;
}());
