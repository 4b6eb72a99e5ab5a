/*
 * Plain immutable holder of five folder names. The constructor takes them as archive, drafts,
 * sent, spam, trash; all are Strings, so a swapped pair would not be caught when compiling.
 */
package com.pelmetia.mobile.config.mailprovider;

/**
 * The special folder names of a provider. A <tt>null</tt> name means the provider does not name
 * that folder.
 */
public class MailboxNames {
    public final String archiveFolder;
    public final String draftsFolder;
    public final String sentFolder;
    public final String spamFolder;
    public final String trashFolder;

    public MailboxNames(String archiveFolder, String draftsFolder, String sentFolder,
                        String spamFolder, String trashFolder) {
        this.archiveFolder = archiveFolder;
        this.draftsFolder = draftsFolder;
        this.sentFolder = sentFolder;
        this.spamFolder = spamFolder;
        this.trashFolder = trashFolder;
    }
}
