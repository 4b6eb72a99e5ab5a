/*
 * Holds one protected message found in an email. The id, encoded payload, uuid and TDF reader are
 * fixed at construction, while the policy, contract, decrypted text, revoked flag and attachment
 * readers are filled in later through setters. getSecureMessage rebuilds the armored text block
 * from the id and payload, and the attachment readers are exposed only as a read-only view.
 */
package com.pelmetia.mobile.secure;

import com.pelmetia.mobile.api.dto.Contract;
import com.pelmetia.mobile.api.dto.Policy;
import com.pelmetia.tdf.core.TdfReader;
import com.pelmetia.tdf.core.WrappedTdfReader;
import com.pelmetia.tdf.core.exception.InvalidTdfXmlException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SecureMessage {

    private final int messageId;

    private final String payload;

    private final String uuid;

    private final TdfReader tdfReader;

    private final List<WrappedTdfReader> attachmentReaders = new ArrayList<WrappedTdfReader>();

    private Policy policy;

    private Contract contract;

    private String messageText;

    private boolean revoked = false;

    /**
     * Package-private, so only code in this package can create instances.
     */
    SecureMessage(int messageId, String payload, String uuid, TdfReader tdfReader) {
        this.messageId = messageId;
        this.payload = payload;
        this.uuid = uuid;
        this.tdfReader = tdfReader;
    }

    public int getMessageId() {
        return messageId;
    }

    /**
     * Example: id 2 and payload P give the START line containing 2, the base64 of P, and the END
     * line, joined by newlines.
     */
    public String getSecureMessage() {
        return "--- START PROTECTED MESSAGE TDF " + messageId + " ---\n"
                + com.melletix.k9.mail.filter.Base64.encode(payload) + "\n--- END PROTECTED MESSAGE ---";
    }

    public String getUuid() {
        return uuid;
    }

    public Policy getPolicy() {
        return policy;
    }

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    public Contract getContract() {
        return contract;
    }

    public void setContract(Contract contract) {
        this.contract = contract;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public boolean hasAttachments() {
        return !attachmentReaders.isEmpty();
    }

    public TdfReader getTdfReader() {
        return tdfReader;
    }

    public boolean isRevoked() {
        return revoked;
    }

    public void setRevoked(boolean revoked) {
        this.revoked = revoked;
    }

    public void addAttachmentReader(WrappedTdfReader attachment) throws InvalidTdfXmlException {
        attachmentReaders.add(attachment);
    }

    /**
     * Callers get a read-only view, so additions can only go through addAttachmentReader.
     */
    public List<WrappedTdfReader> getAttachmentReaders() {
        return Collections.unmodifiableList(attachmentReaders);
    }

}
