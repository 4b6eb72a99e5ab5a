package com.pelmetia.mobile.secure;

/**
 * Plain mutable holder. Anything never set stays null, and size stays 0 with the no-argument
 * constructor.
 */
public class UploadedAttachment {
    private String policyUuid;
    private String mimeType;
    private String fileName;
    private long size;
    private String tdfXml;
    private String tdoId;
    private String link;
    private SourceProvider sourceProvider;

    public UploadedAttachment() {}

    /**
     * Package-private. The attachment's source provider is kept here; its stream is opened only
     * when it is read.
     */
    UploadedAttachment(Attachment attachment) {
        this.fileName = attachment.getName();
        this.size = attachment.getSize();
        this.mimeType = attachment.getMimeType();
        this.sourceProvider = attachment.getSourceProvider();
    }

    public String getPolicyUuid() {
        return policyUuid;
    }

    public void setPolicyUuid(String policyUuid) {
        this.policyUuid = policyUuid;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }

    public String getTdfXml() {
        return tdfXml;
    }

    public void setTdfXml(String tdfXml) {
        this.tdfXml = tdfXml;
    }

    public String getTdoId() {
        return tdoId;
    }

    public void setTdoId(String tdoId) {
        this.tdoId = tdoId;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
