/*
 * Immutable value for one flag change, created only through Builder so that build can refuse a
 * flag the Sync Change command cannot express.
 */
package com.melletix.k9.protocol.eas;

import com.melletix.k9.mail.Flag;

/**
 * One flag change for one message. EAS can change SEEN (read state) and FLAGGED (follow-up flag).
 */
public class FlagUpdateRequest {
    private final String serverId;
    private final Flag flag;
    private final boolean state;

    private FlagUpdateRequest(String serverId, Flag flag, boolean state) {
        this.serverId = serverId;
        this.flag = flag;
        this.state = state;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getServerId() {
        return serverId;
    }

    public Flag getFlag() {
        return flag;
    }

    public boolean getState() {
        return state;
    }

    public static class Builder {
        private String serverId;
        private Flag flag;
        /**
         * Stays false until flag is called; state is only ever set together with its flag.
         */
        private boolean state;

        public Builder serverId(String serverId) {
            this.serverId = serverId;
            return this;
        }

        public Builder flag(Flag flag, boolean state) {
            this.flag = flag;
            this.state = state;
            return this;
        }

        public FlagUpdateRequest build() {
            // A builder whose flag was never set also throws, since null matches neither flag.
            // serverId is not checked and may stay null.
            if (flag != Flag.SEEN && flag != Flag.FLAGGED) {
                throw new IllegalArgumentException("EAS cannot change flag " + flag);
            }
            return new FlagUpdateRequest(serverId, flag, state);
        }
    }
}
