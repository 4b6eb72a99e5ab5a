/*
 * Compose Info event, made only through three factories. New and reply events carry no attachment
 * count; forward carries the count it is given. populate always sets success to true and writes
 * the compose type string.
 */
package com.pelmetia.mobile.analytics.events;

import com.pelmetia.mobile.analytics.EventProperties;

public class ComposeInfoEvent extends AnalyticsEvent {

    public static ComposeInfoEvent createNew() {
        return new ComposeInfoEvent(ComposeType.NEW, 0);
    }

    public static ComposeInfoEvent createReply() {
        return new ComposeInfoEvent(ComposeType.REPLY, 0);
    }

    /**
     * createForward(3) yields type forward with attachments.count 3. createForward(0) omits the
     * count and differs from new only in type.
     */
    public static ComposeInfoEvent createForward(int count) {
        return new ComposeInfoEvent(ComposeType.FORWARD, count);
    }

    private final ComposeType type;
    private final int attachmentCount;

    private ComposeInfoEvent(ComposeType type, int attachmentCount) {
        super("Compose Info", "1.1.0");
        this.type = type;
        this.attachmentCount = attachmentCount;
    }

    @Override
    protected void populate(EventProperties properties) {
        properties.putProperty("success", true);
        properties.putProperty("type", type.metricValue);

        // Any nonzero count is written, including a negative one.
        if (attachmentCount != 0) {
            properties.putProperty("attachments.count", attachmentCount);
        }
    }

    enum ComposeType {
        NEW("new"),
        REPLY("reply"),
        FORWARD("forward");

        final String metricValue;

        ComposeType(String metricValue) {
            this.metricValue = metricValue;
        }
    }
}
