/*
 * The plainest cordova.js for the app's web views (served for <script src=".../cordova.js"> and
 * injected after a page loads, see CordovaUtils / BrowserWebViewClient). It speaks the served
 * org.apache.cordova:framework 10 bridge: window._cordovaNative (SystemExposedJsApi) for
 * JS -> native calls, the eval bridge mode for native -> JS results, and prompt("gap_init:") for
 * the bridge secret. Pages call cordova.exec(success, fail, service, action, args).
 * It also reports document.readyState to window.zzcNativeBridge when the app gives one.
 */
(function () {
    if (window.cordova && window.cordova.exec) {
        return;
    }

    var EVAL_BRIDGE = 1; /* EvalBridgeMode's index; block comments only: also injected as one javascript: URL, which drops line breaks */
    var bridgeSecret = -1;
    var messagesFromNative = [];

    var cordova = {
        version: 'app',
        platformId: 'android',
        callbackId: Math.floor(Math.random() * 2000000000),
        callbacks: {},
        callbackStatus: {
            NO_RESULT: 0, OK: 1, CLASS_NOT_FOUND_EXCEPTION: 2, ILLEGAL_ACCESS_EXCEPTION: 3,
            INSTANTIATION_EXCEPTION: 4, MALFORMED_URL_EXCEPTION: 5, IO_EXCEPTION: 6,
            INVALID_ACTION: 7, JSON_EXCEPTION: 8, ERROR: 9
        }
    };

    function fire(target, type, data) {
        var evt = document.createEvent('Events');
        evt.initEvent(type, false, false);
        if (data) {
            for (var key in data) {
                if (data.hasOwnProperty(key)) {
                    evt[key] = data[key];
                }
            }
        }
        target.dispatchEvent(evt);
    }

    cordova.fireDocumentEvent = function (type, data) {
        fire(document, type, data);
    };
    cordova.fireWindowEvent = function (type, data) {
        fire(window, type, data);
    };

    cordova.callbackFromNative = function (callbackId, isSuccess, status, args, keepCallback) {
        var callback = cordova.callbacks[callbackId];
        if (!callback) {
            return;
        }
        try {
            if (isSuccess && status === cordova.callbackStatus.OK) {
                if (callback.success) {
                    callback.success.apply(null, args);
                }
            } else if (!isSuccess) {
                if (callback.fail) {
                    callback.fail.apply(null, args);
                }
            }
        } finally {
            if (!keepCallback) {
                delete cordova.callbacks[callbackId];
            }
        }
    };

    var base64 = {
        toArrayBuffer: function (str) {
            var decoded = window.atob(str);
            var buffer = new ArrayBuffer(decoded.length);
            var bytes = new Uint8Array(buffer);
            for (var i = 0; i < decoded.length; i++) {
                bytes[i] = decoded.charCodeAt(i);
            }
            return buffer;
        }
    };

    function buildPayload(payload, message) {
        var kind = message.charAt(0);
        if (kind === 's') {
            payload.push(message.slice(1));
        } else if (kind === 't') {
            payload.push(true);
        } else if (kind === 'f') {
            payload.push(false);
        } else if (kind === 'N') {
            payload.push(null);
        } else if (kind === 'n') {
            payload.push(+message.slice(1));
        } else if (kind === 'A') {
            payload.push(base64.toArrayBuffer(message.slice(1)));
        } else if (kind === 'S') {
            payload.push(window.atob(message.slice(1)));
        } else if (kind === 'M') {
            var parts = message.slice(1);
            while (parts !== '') {
                var spaceIdx = parts.indexOf(' ');
                var len = +parts.slice(0, spaceIdx);
                buildPayload(payload, parts.substr(spaceIdx + 1, len));
                parts = parts.slice(spaceIdx + len + 1);
            }
        } else {
            payload.push(JSON.parse(message));
        }
    }

    function processMessage(message) {
        var first = message.charAt(0);
        if (first === 'J') {
            (0, eval)(message.slice(1));
        } else if (first === 'S' || first === 'F') {
            var keepCallback = message.charAt(1) === '1';
            var spaceIdx = message.indexOf(' ', 2);
            var status = +message.slice(2, spaceIdx);
            var nextSpaceIdx = message.indexOf(' ', spaceIdx + 1);
            var callbackId = message.slice(spaceIdx + 1, nextSpaceIdx);
            var payload = [];
            buildPayload(payload, message.slice(nextSpaceIdx + 1));
            cordova.callbackFromNative(callbackId, first === 'S', status, payload, keepCallback);
        }
    }

    function popMessage() {
        var batch = messagesFromNative.shift();
        if (batch === '*') {
            return '*';
        }
        var spaceIdx = batch.indexOf(' ');
        var len = +batch.slice(0, spaceIdx);
        var message = batch.substr(spaceIdx + 1, len);
        batch = batch.slice(spaceIdx + len + 1);
        if (batch) {
            messagesFromNative.unshift(batch);
        }
        return message;
    }

    function processMessages() {
        while (messagesFromNative.length) {
            var message = popMessage();
            if (message === '*' && messagesFromNative.length === 0) {
                setTimeout(pollOnce, 0);
                return;
            }
            if (message !== '*') {
                processMessage(message);
            }
        }
    }

    function pollOnce() {
        if (bridgeSecret < 0) {
            return;
        }
        var msgs = window._cordovaNative.retrieveJsMessages(bridgeSecret, false);
        if (msgs) {
            messagesFromNative.push(msgs);
            processMessages();
        }
    }

    function initBridge() {
        if (bridgeSecret >= 0 || !window._cordovaNative) {
            return bridgeSecret >= 0;
        }
        var secret = +prompt('', 'gap_init:' + EVAL_BRIDGE);
        if (!isNaN(secret) && secret >= 0) {
            bridgeSecret = secret;
        }
        return bridgeSecret >= 0;
    }

    /** Calls action of the native plug-in service; success and fail get its results. */
    cordova.exec = function (success, fail, service, action, args) {
        if (!initBridge()) {
            if (fail) {
                fail('Cordova bridge is not available');
            }
            return;
        }
        var callbackId = 'INVALID';
        if (success || fail) {
            callbackId = service + cordova.callbackId++;
            cordova.callbacks[callbackId] = {success: success, fail: fail};
        }
        var msgs = window._cordovaNative.exec(bridgeSecret, service, action, callbackId, JSON.stringify(args || []));
        if (msgs) {
            messagesFromNative.push(msgs);
            setTimeout(processMessages, 0);
        }
    };

    var execModule = cordova.exec;
    execModule.processMessages = processMessages;
    execModule.nativeFetchMessages = pollOnce;
    var modules = {
        'cordova': cordova,
        'cordova/exec': execModule,
        'cordova/base64': base64,
        'cordova/plugin/android/polling': {pollOnce: pollOnce}
    };
    cordova.require = function (id) {
        return modules[id];
    };
    cordova.define = function () {
    };

    window.cordova = cordova;

    function reportReadyState() {
        var bridge = window.zzcNativeBridge;
        if (bridge && bridge.onReadyStateChanged) {
            bridge.onReadyStateChanged(document.readyState, window.location.href);
        }
    }

    document.addEventListener('readystatechange', reportReadyState, false);
    reportReadyState();

    function ready() {
        initBridge();
        cordova.fireDocumentEvent('deviceready');
    }

    if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', ready, false);
    } else {
        setTimeout(ready, 0);
    }
})();
