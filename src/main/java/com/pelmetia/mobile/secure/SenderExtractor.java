package com.pelmetia.mobile.secure;

import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Message;

public class SenderExtractor {

    /**
     * Returns getAddress() of the first entry of getFrom(). Returns null when that array is empty.
     */
    public static String getSenderAddress(Message message) {
        Address[] senderAddresses = message.getFrom();
        return senderAddresses.length == 0 ? null : senderAddresses[0].getAddress();
    }

}
