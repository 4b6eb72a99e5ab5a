/*
 * Parses HTML with jsoup and reads a campaign id and a template id from the class names of the
 * body's first child element. It throws the unchecked CampaignDataException when that element or
 * either id is missing.
 */
package com.pelmetia.mobile.template;

import java.util.Set;

import org.jsoup.nodes.Element;

public class CampaignDataExtractor {

    public CampaignData extract(String documentContent) throws CampaignDataException {
        Element element = org.jsoup.Jsoup.parse(documentContent).body();
        // A body that holds only text and no child elements fails here.
        if (element.children().size() < 1) {
            throw new CampaignDataException("Unexpected HTML structure");
        }
        String campaignId = null, templateId = null;
        // The ids are encoded in the class names of the first child element.
        Set<String> classNames = element.child(0).classNames();
        for (String className: classNames) {
            // The length check skips a bare prefix with nothing after it; for
            // class="campaign-id-42 template-id-7" the result is campaignId 42 and templateId 7.
            if (className.startsWith("campaign-id-") && className.length() > "campaign-id-".length()) {
                campaignId = className.substring("campaign-id-".length());
            } else if (className.startsWith("template-id-") && className.length() > "template-id-".length()) {
                templateId = className.substring("template-id-".length());
            }
        }
        if (campaignId == null || templateId == null) {
            throw new CampaignDataException("Failed to extract data: " + classNames);
        }
        return new CampaignData(campaignId, templateId);
    }

    public static class CampaignData {
        final public String campaignId;
        final public String templateId;
        public CampaignData(String campaignId, String templateId) {
            this.campaignId = campaignId;
            this.templateId = templateId;
        }
    }

    /**
     * This exception is unchecked, so the throws clause on extract does not force callers to catch
     * it.
     */
    public static class CampaignDataException extends RuntimeException {
        public CampaignDataException(String msg) {
            super(msg);
        }
    }
}
