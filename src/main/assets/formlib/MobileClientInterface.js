/*
 * MobileClientInterface.js - the app's side of a form page shown in FormView.
 *
 * The app calls the window.* functions below with WebView.loadUrl("javascript:...")
 * (views/FormView.java); the page reaches the app through the "MyHandler" object
 * (utils/JsBridge.java). Form data travels as XML text: the app injects the stored XML,
 * the page writes the field values into it and hands it back on submit.
 */
(function (window, document) {
    'use strict';

    var formXml = null;      // XML document of the current form data
    var readOnly = false;

    function app() {
        return window.MyHandler || null;
    }

    function parseXml(text) {
        if (!text) return null;
        try {
            var doc = new DOMParser().parseFromString(text, 'application/xml');
            if (doc.getElementsByTagName('parsererror').length) return null;
            return doc;
        } catch (e) {
            return null;
        }
    }

    function fields() {
        return document.querySelectorAll('input[name], select[name], textarea[name]');
    }

    // The data node of a field: an element named like the field, or one whose
    // "name"/"id" attribute is the field name.
    function dataNode(doc, name) {
        var all = doc.getElementsByTagName('*');
        for (var i = 0; i < all.length; i++) {
            var n = all[i];
            if (n.nodeName === name || n.getAttribute('name') === name || n.getAttribute('id') === name) return n;
        }
        return null;
    }

    function changed(el) {
        if (window.jQuery) window.jQuery(el).trigger('change');
    }

    function setField(el, value) {
        if (el.type === 'checkbox') {
            el.checked = (value === 'true' || value === '1' || value === el.value);
        } else if (el.type === 'radio') {
            el.checked = (value === el.value);
        } else if (el.type !== 'file') {
            el.value = value;
        }
        changed(el);
    }

    function fieldValue(el) {
        if (el.type === 'checkbox') return el.checked ? (el.value && el.value !== 'on' ? el.value : 'true') : 'false';
        return el.value;
    }

    function fill(doc) {
        var list = fields();
        for (var i = 0; i < list.length; i++) {
            var node = dataNode(doc, list[i].name);
            if (node) setField(list[i], node.textContent);
        }
    }

    function collect() {
        var doc = formXml || parseXml('<form></form>');
        var list = fields();
        for (var i = 0; i < list.length; i++) {
            var el = list[i];
            if (el.type === 'radio' && !el.checked) continue;
            var node = dataNode(doc, el.name);
            if (!node) {
                node = doc.createElement('field');
                node.setAttribute('name', el.name);
                doc.documentElement.appendChild(node);
            }
            node.textContent = fieldValue(el);
        }
        formXml = doc;
        return new XMLSerializer().serializeToString(doc);
    }

    function setReadOnly(flag) {
        readOnly = flag;
        var list = fields();
        for (var i = 0; i < list.length; i++) list[i].disabled = flag;
    }

    function labelOf(el) {
        var lbl = el.id ? document.querySelector('label[for="' + el.id + '"]') : null;
        return lbl ? lbl.textContent : el.name;
    }

    // First field that fails: lazy checks only the required ones, otherwise every constraint.
    function firstInvalid(lazy) {
        var list = fields();
        for (var i = 0; i < list.length; i++) {
            var el = list[i];
            if (el.disabled) continue;
            if (lazy) {
                if (el.required && !String(fieldValue(el)).trim() && el.type !== 'checkbox') return el;
                if (el.required && el.type === 'checkbox' && !el.checked) return el;
            } else if (el.checkValidity && !el.checkValidity()) {
                return el;
            }
        }
        return null;
    }

    function callPage(name, args) {
        if (name && typeof window[name] === 'function') window[name].apply(window, args);
    }

    /* ---- called by the app ---- */

    window.initFormAndroid = function (fromCache) {
        if (app()) app().onPageLoadFinish();
    };

    window.injectDataToForm = function (data, send) {
        var doc = parseXml(data);
        if (doc) {
            formXml = doc;
            fill(doc);
        }
        setReadOnly(!!send);
        if (app()) app().dataLoadComplete();
    };

    window.getData = function () {
        if (app()) app().submitFormToServer(collect());
    };

    window.submitFormValidations = function (lazy, autoSend) {
        var bad = firstInvalid(lazy);
        if (bad) {
            if (app()) app().showToast('Please check: ' + labelOf(bad));
            if (bad.focus) bad.focus();
            return;
        }
        if (app()) app().submitFormToServer(collect());
    };

    // Answer to getAndroidUserProfile(callback, option): profile XML (URL-encoded) for the page's callback.
    window.sendUserProfileToForm = function (profile, callback, requested) {
        callPage(callback, [decodeURIComponent(profile), requested]);
    };

    // Answer to getAndroidUserProfileData(callback, option, maxDimension).
    window.sendUserProfileDataToForm = function (data, callback, requested) {
        callPage(callback, [decodeURIComponent(data), requested]);
    };

    // A picked/edited media file for a form field: (media type, field name, file path).
    window.setMediaFromGallery = function (type, fieldName, path) {
        var el = document.querySelector('[name="' + fieldName + '"]') || document.getElementById(fieldName);
        if (el) {
            if ('value' in el && el.type !== 'file') el.value = path;
            el.setAttribute('data-media-type', type);
            el.setAttribute('data-media-path', path);
            changed(el);
        }
    };

    window.onPostPayProcess = function (orderId, eventName, paymentId, method) {
        callPage(eventName, [orderId, paymentId, method]);
    };

    /* ---- called by the page ---- */

    window.MobileClientInterface = {
        submit: function () { window.submitFormValidations(false, true); },
        submitWithKey: function (key) { if (app()) app().submitFormToServer(collect(), key); },
        updateStatus: function (submitId, status) { if (app()) app().updateFormSubmitStatus(submitId, status); },
        showToast: function (text) { if (app()) app().showToast(text); },
        requestLocation: function () { if (app()) app().locationRequired(); },
        openUserProfile: function () { if (app()) app().openUserProfile(); },
        openChannel: function (handle) { if (app()) app().openAndroidChannel(handle); },
        openKast: function (kastId) { if (app()) app().openAndroidKast(kastId); },
        openForm: function (name, id) { if (app()) app().openAndroidForm(name, id); },
        pickMedia: function (max, callback) { if (app()) app().getMediaFromGalery(max, callback); },
        pickMediaLimited: function (type, mime, minDimension) { if (app()) app().getMediaFromGalery(type, mime, minDimension); },
        getUserProfile: function (callback, option) { if (app()) app().getAndroidUserProfile(callback, option); },
        getUserProfileData: function (callback, option, maxDimension) { if (app()) app().getAndroidUserProfileData(callback, option, maxDimension); },
        openGateway: function (info, item, onSuccess, onFailure) { if (app()) app().openGateway(info, item, onSuccess, onFailure); },
        addToBag: function (extId, itemId, price, url, other) { if (app()) app().addToShoppingBag(extId, itemId, price, url, other); },
        isReadOnly: function () { return readOnly; }
    };
})(window, document);
