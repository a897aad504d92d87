// Routes the page's localStorage to the native LocalStorage interface, which keeps it encrypted in SQLite.
(function () {
    if (typeof LocalStorage === 'undefined') return;
    var storage = {
        setItem: function (key, value) { LocalStorage.setItem(String(key), String(value)); },
        getItem: function (key) { return LocalStorage.getItem(String(key)); },
        removeItem: function (key) { LocalStorage.removeItem(String(key)); },
        clear: function () { LocalStorage.clear(); }
    };
    Object.defineProperty(window, 'localStorage', { value: storage, configurable: true });
})();
