package com.pelmetia.mobile.template;

import android.content.Context;

import com.pelmetia.mobile.analytics.CrashReporter;

import java.io.IOException;

/**
 * Downloads the invitation template, checks its validity and stores it for future use.
 */
public class TemplateManager {
    private TemplateDownloader downloader;
    private TemplateValidator validator;
    private InvitationMessageStore invitationStore;

    /**
     * The manager shares the process-wide downloader and its cache.
     */
    public static TemplateManager create(Context context) {
        TemplateDownloader downloader = TemplateDownloader.getInstance(context);
        TemplateValidator validator = TemplateValidator.create();
        InvitationMessageStore messageStore = InvitationMessageStore.create(context);
        return new TemplateManager(downloader, validator, messageStore);
    }

    TemplateManager(TemplateDownloader downloader, TemplateValidator validator, InvitationMessageStore invitationStore) {
        this.downloader = downloader;
        this.validator = validator;
        this.invitationStore = invitationStore;
    }

    /**
     * Downloads and stores a new version of the template.
     * The validator will check if the contents of the template
     * are correct and will refuse to store it if any problem is detected.
     *
     * @param invitationTemplateUrl URL to download template.
     * @return true if the template has successfully updated its contents.
     */
    public boolean downloadAndStore(String invitationTemplateUrl) {
        try {
            String template = downloader.download(invitationTemplateUrl);

            try {
                validator.validate(template);
            } catch (TemplateValidator.TemplateValidatorException e) {
                CrashReporter.getInstance().logException(e);
                return false;
            }
            // Returns the result of the save. A download IOException, including
            // TemplateDownloadException, returns false and is not reported.
            return invitationStore.save(template);
        } catch (IOException e) {
            // Download failures are not reported.
        }
        return false;
    }

    /**
     * Deletes the stored template.
     */
    public void clear() {
        invitationStore.clear();
    }
}
