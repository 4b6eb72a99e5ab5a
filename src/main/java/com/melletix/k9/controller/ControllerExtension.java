/*
 * A hook that every MessagingController calls once, passing itself, from its constructor.
 */
package com.melletix.k9.controller;

import com.melletix.k9.Account;

/**
 * Extension point of {@link MessagingController}: gets to act on an account's mail check.
 */
public interface ControllerExtension {
    void init(MessagingController controller);
}
