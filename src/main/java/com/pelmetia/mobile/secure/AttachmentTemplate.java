/*
 * Renders uploaded attachments as markup text by filling a Mustache template from the app's assets
 * once per attachment and joining the results. The static factory gets the size formatter from the
 * context. render loads and compiles the template, and buildTemplateVariables turns each
 * attachment into the string map the template reads, using the icon and name helpers below.
 */
package com.pelmetia.mobile.secure;

import android.content.Context;
import android.content.res.AssetManager;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.pelmetia.mobile.messages.messagedetail.attachment.AttachmentSizeFormatter;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AttachmentTemplate {
  /**
   * Only way to build an instance, since the constructor is private.
   */
  public static AttachmentTemplate create(final Context context) {
    AttachmentSizeFormatter sizeFormatter = AttachmentSizeFormatter.getInstance(context);

    return new AttachmentTemplate(context, sizeFormatter);
  }

  private final Context context;
  private final AttachmentSizeFormatter sizeFormatter;

  private AttachmentTemplate(
      final Context context,
      final AttachmentSizeFormatter sizeFormatter) {

    this.context = context;
    this.sizeFormatter = sizeFormatter;
  }

  /**
   * The asset is opened and compiled on every call, then executed once per attachment in list
   * order, so an empty list yields an empty string. A failure to open the asset surfaces as
   * IOException, and the finally block closes the reader whether compiling or executing succeeds
   * or not.
   */
  public String render(List<UploadedAttachment> attachments) throws IOException {
    AssetManager assets = context.getAssets();
    InputStreamReader templateInput = new InputStreamReader(assets.open("templates/attachment.tmplt"));

    try {
      StringBuilder stringBuilder = new StringBuilder();

      Template template = Mustache.compiler().compile(templateInput);

      for (UploadedAttachment attachment : attachments) {
        stringBuilder.append(template.execute(buildTemplateVariables(attachment)));
      }

      return stringBuilder.toString();
    } finally {
      IOUtils.closeQuietly(templateInput);
    }
  }

  private Map<String, String> buildTemplateVariables(UploadedAttachment part) {
    final String name = part.getFileName();
    final String mimeType = part.getMimeType();
    // The size is offered in two forms: the raw byte count as a decimal string, and the
    // formatter's readable form of the same count.
    final String size = Long.toString(part.getSize());
    final String humanSize = sizeFormatter.format(part.getSize());

    Map<String, String> variables = new HashMap<>();

    variables.put("fileSizeDisplay", size);
    variables.put("fileSizeDisplayHuman", humanSize);
    variables.put("fileName", name);
    variables.put("tdoId", part.getTdoId());
    variables.put("policyUUID", part.getPolicyUuid());
    variables.put("RCA_LINK", part.getLink());
    variables.put("tdfIconBasedOnMime", iconForMimeType(mimeType));
    variables.put("fileNameWithoutTdfExtension", stripTdfExtension(name));

    return variables;
  }

  private String stripTdfExtension(String displayName) {
    // Removes every occurrence, not only a trailing one, so "a.tdf.tdf" becomes "a".
    return displayName.replace(".tdf", "");
  }

  /**
   * Exact matches are tested first, then prefixes in this order. A type matching none, such as
   * "application/octet-stream", falls through to the default icon. For example,
   * "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" takes the spreadsheet
   * branch.
   */
  private String iconForMimeType(String mimeType) {
    if (mimeType.equals("application/pdf")) {
      return PngIconData.getPdfIcon();
    } else if (mimeType.equals("application/zip")) {
      return PngIconData.getZipIcon();
    } else if (mimeType.startsWith("application/vnd.ms-excel") ||
        mimeType.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml")) {
      return PngIconData.getSpreadsheetIcon();
    } else if (mimeType.startsWith("application/vnd.ms-powerpoint") ||
        mimeType.startsWith("application/vnd.openxmlformats-officedocument.presentationml")) {
      return PngIconData.getPresentationIcon();
    } else if (mimeType.startsWith("application/vnd.ms-word") ||
        mimeType.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml")) {
      return PngIconData.getWordProcessingIcon();
    } else if (mimeType.startsWith("text/")) {
      return PngIconData.getTextIcon();
    } else if (mimeType.startsWith("audio/")) {
      return PngIconData.getAudioIcon();
    } else if (mimeType.startsWith("image/")) {
      return PngIconData.getImageIcon();
    } else if (mimeType.startsWith("video/")) {
      return PngIconData.getVideoIcon();
    } else {
      return PngIconData.getDefaultIcon();
    }
  }
}
