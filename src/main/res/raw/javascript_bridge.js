// The page side of the native bridge. A call goes to the Java interface _javaBridge as the JSON text
// {id, method, param, param1}; its answer comes back through _nativeWebView.sendCallback.
var _nativeWebView = {
    _lastId: 0,
    _callbacks: {},

    // Calls a _javaBridge method; returns what the method returns at once (the synchronous ones do).
    call: function (method, param, param1, onSuccess, onError) {
        var id = String(++this._lastId);
        this._callbacks[id] = { onSuccess: onSuccess, onError: onError };
        var request = { id: id, method: method };
        if (param !== undefined) request.param = param;
        if (param1 !== undefined) request.param1 = param1;
        return _javaBridge[method](JSON.stringify(request));
    },

    // Answers the call with this id; a kept callback stays for later answers.
    sendCallback: function (id, result, success, keepCallback) {
        var callback = this._callbacks[id];
        if (callback === undefined) return;
        if (!keepCallback) delete this._callbacks[id];
        var handler = success ? callback.onSuccess : callback.onError;
        if (typeof handler === 'function') handler(result);
    }
};
