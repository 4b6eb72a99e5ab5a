/*
 * Integrity Compromised event, tagged 3.0.0 and made through its Builder. It writes the failure
 * type, the policy id, an optional interaction type and the alert variant. For metadata failures
 * it also writes the list of metadata checks that failed. build passes failure and alertVariant
 * through Validation.validate, puts unknown in place of a missing policy id, and rejects a
 * metadata failure where neither check failed.
 */
package com.pelmetia.mobile.analytics.events;

import com.pelmetia.mobile.analytics.EventProperties;
import com.pelmetia.mobile.common.Validation;

import java.util.ArrayList;
import java.util.List;

public class IntegrityCompromisedEvent extends AnalyticsEvent {
    private final String policyId;
    private final IntegrityFailure failure;
    private final InteractionType interaction;
    private final AlertVariant alertVariant;
    private final boolean senderCheckFailed;
    private final boolean subjectCheckFailed;

    /**
     * Package-private and copies the builder's fields as they are, skipping build's checks. Code
     * outside this package can only get an instance through Builder.build.
     */
    IntegrityCompromisedEvent(Builder builder) {
        super("Integrity Compromised", "3.0.0");

        policyId = builder.policyId;
        failure = builder.failure;
        interaction = builder.interaction;
        alertVariant = builder.alertVariant;
        senderCheckFailed = builder.senderCheckFailed;
        subjectCheckFailed = builder.subjectCheckFailed;
    }

    @Override
    protected void populate(EventProperties properties) {
        properties.putProperty("type", failure.value);
        properties.putProperty("policy.id", policyId);
        // Interaction is optional. If setInteraction is never called, interaction.type is left
        // out.
        if (interaction != null) {
            properties.putProperty("interaction.type", interaction.value);
        }
        // alert.variant is always written, so an event with no alert uses NONE.
        properties.putProperty("alert.variant", alertVariant.value);
        // Only METADATA failures list fields, and build guarantees that list is not empty. Sender
        // failed alone gives [sender]; both failed give [sender, subject].
        if (failure == IntegrityFailure.METADATA) {
            properties.putProperty("metadata.fields", getFailedMetadataFields());
        }
    }

    private List<String> getFailedMetadataFields() {
        // Capacity 2 because at most two fields can be added.
        final List<String> fields = new ArrayList<>(2);
        if (senderCheckFailed) {
            fields.add("sender");
        }
        if (subjectCheckFailed) {
            fields.add("subject");
        }
        return fields;
    }

    public static class Builder {
        String policyId;
        IntegrityFailure failure;
        InteractionType interaction;
        AlertVariant alertVariant;
        boolean senderCheckFailed;
        boolean subjectCheckFailed;

        /**
         * Each object setter passes its value through Validation.validate and returns the builder
         * for chaining. The boolean setters store their value directly.
         */
        public Builder setPolicyId(String policyId) {
            this.policyId = Validation.validate(policyId);
            return this;
        }

        public Builder setFailure(IntegrityFailure failure) {
            this.failure = Validation.validate(failure);
            return this;
        }

        public Builder setInteraction(InteractionType interaction) {
            this.interaction = Validation.validate(interaction);
            return this;
        }

        public Builder setAlertVariant(AlertVariant alertVariant) {
            this.alertVariant = Validation.validate(alertVariant);
            return this;
        }

        public Builder setSenderCheckFailed(boolean senderCheckFailed) {
            this.senderCheckFailed = senderCheckFailed;
            return this;
        }

        public Builder setSubjectCheckFailed(boolean subjectCheckFailed) {
            this.subjectCheckFailed = subjectCheckFailed;
            return this;
        }

        /**
         * build can be called more than once. The unknown policy id it fills in stays in the
         * builder for later calls.
         */
        public IntegrityCompromisedEvent build() {
            Validation.validate(failure);
            Validation.validate(alertVariant);
            // policyId can be null; let's generate an 'unknown' policy id if there was no policy information
            if (policyId == null) {
                policyId = "unknown";
            }

            // sender or subject need to be failed when we have an metadata integrity failure
            if (failure == IntegrityFailure.METADATA && !senderCheckFailed && !subjectCheckFailed) {
                throw new IllegalStateException("At least one of senderCheckFailed or subjectCheckFailed needs to be true");
            }

            return new IntegrityCompromisedEvent(this);
        }
    }

    /**
     * value is the string written as interaction.type.
     */
    public enum InteractionType {
        INITIAL_MESSAGE("initial-message"),
        CHAINED_MESSAGE("chained-message");

        final String value;

        InteractionType(String value) {
            this.value = value;
        }
    }

    /**
     * value is the string written as alert.variant.
     */
    public enum AlertVariant {
        NONE("none"),
        HEADER_BAR("headerBar"),
        REPLACED_MESSAGE("replacedMessage");

        final String value;

        AlertVariant(String value) {
            this.value = value;
        }
    }

    /**
     * value is the string written as type. METADATA also triggers the metadata.fields list.
     */
    public enum IntegrityFailure {
        METADATA("metadata"),
        PAYLOAD("payload"),
        WRAPPED_SECURE_MESSAGE("wrappedSecureMessage");

        final String value;

        IntegrityFailure(String value) {
            this.value = value;
        }
    }
}
