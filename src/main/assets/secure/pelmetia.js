/*
 * Wires the secure message page to the app's "jsBridge" object:
 * - an element with class "pelmetia-show-secure-message" and a data-message-id asks the app to
 *   decrypt that embedded message (its data-loading-text is shown meanwhile);
 * - a tap on a secure attachment link asks the app to decrypt the attachment;
 * - the app calls back loadEmbeddedSecureMessage, setAttachmentDecrypting, setAttachmentDefault
 *   and setAttachmentError.
 */
(function () {
    var STATES = ['pelmetia-attachment-default', 'pelmetia-attachment-loading',
        'pelmetia-attachment-decrypting', 'pelmetia-attachment-error',
        'pelmetia-attachment-error-allow-retry'];

    function closest(element, className) {
        while (element && element.nodeType === 1) {
            if (element.classList.contains(className)) {
                return element;
            }
            element = element.parentNode;
        }
        return null;
    }

    function findAttachment(name) {
        var attachments = document.querySelectorAll('.pelmetia-attachment');
        for (var i = 0; i < attachments.length; i++) {
            var attachment = attachments[i];
            if (attachment.getAttribute('data-tdo-id') === name) {
                return attachment;
            }
            var link = attachment.querySelector('.pelmetia-attachment-link');
            if (link && link.textContent === name) {
                return attachment;
            }
        }
        return null;
    }

    function setState(name, state) {
        var attachment = findAttachment(name);
        if (!attachment) {
            return null;
        }
        for (var i = 0; i < STATES.length; i++) {
            attachment.classList.remove(STATES[i]);
        }
        attachment.classList.add(state);
        return attachment;
    }

    function attachmentUrl(attachment, target) {
        var link = closest(target, 'pelmetia-attachment-link') ||
            attachment.querySelector('.pelmetia-attachment-link');
        return link ? (link.getAttribute('href') || link.textContent) : null;
    }

    document.addEventListener('click', function (event) {
        var button = closest(event.target, 'pelmetia-show-secure-message');
        if (button) {
            event.preventDefault();
            if (button.classList.contains('pelmetia-loading')) {
                return;
            }
            button.classList.add('pelmetia-loading');
            var loadingText = button.getAttribute('data-loading-text');
            if (loadingText) {
                button.textContent = loadingText;
            }
            jsBridge.onShowSecureMessageClicked(button.getAttribute('data-message-id'));
            return;
        }

        var attachment = closest(event.target, 'pelmetia-attachment');
        if (attachment) {
            if (attachment.classList.contains('pelmetia-attachment-loading') ||
                    attachment.classList.contains('pelmetia-attachment-decrypting')) {
                event.preventDefault();
                return;
            }
            var url = attachmentUrl(attachment, event.target);
            if (url && jsBridge.onSecureAttachmentClicked(url)) {
                event.preventDefault();
                setState(attachment.getAttribute('data-tdo-id') || url, 'pelmetia-attachment-loading');
            }
        }
    }, true);

    window.loadEmbeddedSecureMessage = function (messageId) {
        var html = jsBridge.getSecureMessage(String(messageId));
        var container = document.querySelector(
            '.pelmetia-embedded-secure-message[data-message-id="' + messageId + '"]');
        if (container) {
            container.innerHTML = html;
            return;
        }
        var button = document.querySelector(
            '.pelmetia-show-secure-message[data-message-id="' + messageId + '"]');
        if (button) {
            var wrapper = document.createElement('div');
            wrapper.className = 'pelmetia-embedded-secure-message';
            wrapper.setAttribute('data-message-id', String(messageId));
            wrapper.innerHTML = html;
            button.parentNode.replaceChild(wrapper, button);
        }
    };

    window.setAttachmentDecrypting = function (name) {
        setState(name, 'pelmetia-attachment-decrypting');
    };

    window.setAttachmentDefault = function (name) {
        setState(name, 'pelmetia-attachment-default');
    };

    window.setAttachmentError = function (name, text, allowRetry) {
        var attachment = setState(name, 'pelmetia-attachment-error');
        if (!attachment) {
            return;
        }
        if (allowRetry) {
            attachment.classList.add('pelmetia-attachment-error-allow-retry');
        }
        var errorText = attachment.querySelector('.pelmetia-attachment-error-text');
        if (errorText) {
            errorText.textContent = text;
        }
    };
})();
