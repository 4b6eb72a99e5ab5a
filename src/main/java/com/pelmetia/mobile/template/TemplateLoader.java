package com.pelmetia.mobile.template;

import android.content.Context;

import com.pelmetia.mobile.analytics.CrashReporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Loads template to use.
 * <p>
 * The static templates that hold container, reply and forward messages
 * are loaded from assets.
 * The invitation template can come from two sources: it is loaded from
 * the storage if a stored file exists, otherwise from the default location
 * in the assets.
 */
public class TemplateLoader {
    private final Context context;
    private final File invitationFile;

    public static TemplateLoader create(Context context) {
        File file = InvitationMessageStore.getMessageFile(context);
        return new TemplateLoader(context, file);
    }

    private TemplateLoader(Context context, File invitationFile) {
        this.context = context;
        this.invitationFile = invitationFile;
    }

    /**
     * Returns template for the container message.
     * @return the container template
     */
    public com.samskivert.mustache.Template loadContainer() throws IOException {
        // The container source comes from assets. Included templates go through the fallback
        // loader, so a stored invitation takes precedence over the bundled one.
        return compile("templates/pelmetia_secure_email_container_v1.4.0.html", fallbackLoader());
    }

    /**
     * Returns template for a reply message.
     * @return reply template.
     */
    public com.samskivert.mustache.Template loadReply() throws IOException {
        // Reply and forward resolve included templates from assets only.
        return loadAsset("templates/pelmetia_reply_secure_email.tmplt");
    }

    /**
     * Returns template for a forward message.
     * @return forward template.
     */
    public com.samskivert.mustache.Template loadForward() throws IOException {
        return loadAsset("templates/pelmetia_forward_secure_email.tmplt");
    }

    private com.samskivert.mustache.Template loadAsset(String path) throws IOException {
        return compile(path, new AssetTemplateLoader(context));
    }

    private FallbackTemplateLoader fallbackLoader() {
        AssetTemplateLoader assetLoader = new AssetTemplateLoader(context);
        return new FallbackTemplateLoader(invitationFile, assetLoader);
    }

    /**
     * The path is always opened from assets, whatever loader is passed. The stream is closed even
     * if compilation fails.
     */
    private com.samskivert.mustache.Template compile(String path, com.samskivert.mustache.Mustache.TemplateLoader loader) throws IOException {
        final InputStream fin = context.getAssets().open(path);
        try {
            return com.samskivert.mustache.Mustache.compiler()
                    .withLoader(loader)
                    .compile(new InputStreamReader(fin));
        } finally {
            fin.close();
        }
    }

    /**
     * Returns null instead of throwing when the template cannot be read or lacks campaign ids, and
     * reports both cases.
     */
    public CampaignDataExtractor.CampaignData extractCampaignData() {
        String invitationTemplate;
        try {
            // Reads the stored template when its file exists, otherwise the bundled asset.
            invitationTemplate = fallbackLoader().readContent();
        } catch (Exception e) {
            CrashReporter.getInstance().logException("Couldn't read template", e);
            return null;
        }
        try {
            return new CampaignDataExtractor().extract(invitationTemplate);
        } catch (CampaignDataExtractor.CampaignDataException e) {
            CrashReporter.getInstance().logException("Couldn't extract campaign data", e);
            return null;
        }
    }

}
