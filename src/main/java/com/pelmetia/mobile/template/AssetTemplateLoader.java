/*
 * Resolves Mustache template names to asset files under the templates folder with a .tmplt
 * extension and returns a reader over the opened asset stream.
 */
package com.pelmetia.mobile.template;

import android.content.Context;

import java.io.InputStreamReader;
import java.io.Reader;

/** Loads message template from assets. */
public class AssetTemplateLoader implements com.samskivert.mustache.Mustache.TemplateLoader {
    private final Context context;

    public AssetTemplateLoader(Context context) {
        this.context = context;
    }

    @Override
    public Reader getTemplate(String templateName) throws Exception {
        String path = templatePath(templateName);
        return new InputStreamReader(context.getAssets().open(path));
    }

    private String templatePath(String templateName) {
        // For example, pelmetia_invitation_message maps to
        // templates/pelmetia_invitation_message.tmplt.
        return "templates/" + templateName + ".tmplt";
    }
}
