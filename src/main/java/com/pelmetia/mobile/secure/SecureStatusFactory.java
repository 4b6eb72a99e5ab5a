/*
 * Compares an email's subject and first From address with the display name and sender stored in
 * its contract, and returns the contract's policy id with one mismatch flag for each.
 */
package com.pelmetia.mobile.secure;

import com.melletix.k9.mail.Message;
import com.pelmetia.mobile.api.dto.Contract;

public class SecureStatusFactory {
    public static SecureStatusFactory create(){
        return new SecureStatusFactory();
    }

    private SecureStatusFactory(){}

    public IntegrityCheckResult buildStatus(Message message, Contract contract){
        String expectedSubject = contract.getDisplayName();
        String expectedSender = contract.getSentFrom();
        String actualSubject = message.getSubject();
        String actualSender = SenderExtractor.getSenderAddress(message);
        // A null expected value means there is nothing to check, so the flag stays false; a null
        // actual value against a set expectation counts as a mismatch.
        boolean integrityErrorForSubject = expectedSubject != null && !expectedSubject.equals(actualSubject);
        boolean integrityErrorForSender = expectedSender != null && !expectedSender.equals(actualSender);
        return new IntegrityCheckResult(
                contract.getPolicyId(),
                integrityErrorForSubject,
                integrityErrorForSender
        );
    }
}
