/*
 * Keeps one mail account's settings in memory and moves them between its fields and the key-value
 * settings storage. loadFrom reads every value under a key built from the account's uuid, falling
 * back to the same defaults the field initializers use. saveTo writes the same keys back, so the
 * two methods must name the same keys and encode each value the same way. Mutable fields are
 * guarded by the instance lock through synchronized methods, while the final uuid decides both
 * equality and the storage prefix. The first Identity mirrors the account's name, email and
 * signature through the matching setters.
 */
package com.melletix.k9;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.NetworkType;
import com.melletix.k9.mail.store.StoreConfig;
import com.melletix.k9.preferences.StorageEditor;

/**
 * A mail account: identity, server URIs, special folders and sync and notification settings.
 * Stored by {@link Preferences} in the settings storage under "&lt;uuid&gt;.&lt;name&gt;" keys.
 */
public class Account implements StoreConfig {

    /**
     * Each policy carries the int that saveTo writes and loadFrom reads, so these numbers, not the
     * ordinals or names, are the stored form; changing one makes existing accounts load another
     * policy.
     */
    public enum DeletePolicy {
        NEVER(0), SEVEN_DAYS(1), ON_DELETE(2), MARK_AS_READ(3);

        public final int setting;

        DeletePolicy(int setting) {
            this.setting = setting;
        }

        /**
         * Scans the constants for a matching setting; a value that matches none, such as 7 or -1,
         * gives ON_DELETE.
         */
        public static DeletePolicy fromInt(int initialSetting) {
            for (DeletePolicy policy : values()) {
                if (policy.setting == initialSetting) {
                    return policy;
                }
            }
            return ON_DELETE;
        }
    }

    /** Which classes of folders take part (display, sync, notify). */
    public enum FolderMode {
        /**
         * Stored by name() and parsed back by enumValue, so renaming a constant makes stored
         * settings fall back to each field's default.
         */
        NONE, ALL, FIRST_CLASS, FIRST_AND_SECOND_CLASS, NOT_SECOND_CLASS
    }

    /**
     * Stored by name under the showPicturesEnum key; an unknown stored name loads as NEVER.
     */
    public enum ShowPictures {
        NEVER, ALWAYS, ONLY_FROM_CONTACTS
    }

    /**
     * Stored by name; an unknown stored name loads as PREFIX.
     */
    public enum QuoteStyle {
        PREFIX, HEADER
    }

    /**
     * Never read from storage: getOutboxFolder returns this same value for every account.
     */
    public static final String OUTBOX = "K9MAIL_INTERNAL_OUTBOX";
    /**
     * Default for inboxFolder both at construction and when loadFrom finds no inboxFolderName key.
     */
    public static final String INBOX = "INBOX";
    public static final int DEFAULT_SYNC_WINDOW = 1;
    public static final int DEFAULT_DISPLAY_COUNT = 25;
    public static final String DEFAULT_QUOTE_PREFIX = ">";

    /**
     * Fixed for the object's life; it prefixes every storage key and is the only field equals and
     * hashCode look at.
     */
    private final String uuid;
    private int accountNumber;
    private String name;
    private String email;
    private String description;
    private String storeUri;
    private String transportUri;
    private String alwaysBcc;
    private String signature;
    private boolean signatureUse = true;
    private boolean signatureBeforeQuotedText = false;
    private String inboxFolder = INBOX;
    private String draftsFolder;
    private String sentFolder;
    private String trashFolder;
    private String archiveFolder;
    private String spamFolder;
    private String lastSelectedFolder;
    private DeletePolicy deletePolicy = DeletePolicy.NEVER;
    private FolderMode folderDisplayMode = FolderMode.NOT_SECOND_CLASS;
    private FolderMode folderSyncMode = FolderMode.FIRST_CLASS;
    private FolderMode folderNotifyNewMailMode = FolderMode.ALL;
    private ShowPictures showPictures = ShowPictures.NEVER;
    private QuoteStyle quoteStyle = QuoteStyle.PREFIX;
    private String quotePrefix = DEFAULT_QUOTE_PREFIX;
    private int syncWindow = DEFAULT_SYNC_WINDOW;
    private int checkIntervalMinutes = -1;
    private int displayCount = DEFAULT_DISPLAY_COUNT;
    private int maxPushFolders = 10;
    private boolean notifyNewMail = true;
    private boolean notifySelfNewMail = true;
    private boolean notifyContactsMailOnly = false;
    private boolean allowSecureActivation = false;
    private boolean uploadSentMessages = true;
    private boolean subscribedFoldersOnly = false;
    private boolean enabled = true;
    private boolean visible = true;
    private String uid;
    /**
     * Holds one Boolean per NetworkType; the constructor and loadFrom fill every type, and a
     * missing entry still counts as true in useCompression and saveTo.
     */
    private final Map<NetworkType, Boolean> compressionMap = new EnumMap<>(NetworkType.class);
    /**
     * Final, so loadFrom changes its values in place and an object returned by
     * getNotificationSetting stays the one saveTo reads.
     */
    private final NotificationSetting notificationSetting = new NotificationSetting();
    /**
     * Never empty in the code here: the constructor adds one entry and loadFrom rebuilds the list
     * with exactly one, which the setters, getIdentity(0) and saveTo rely on.
     */
    private List<Identity> identities = new ArrayList<>();

    /** A new account with a fresh uuid (see {@link Preferences#newAccount()}). */
    Account() {
        // A random UUID string gives each new account its own key namespace in storage.
        this(UUID.randomUUID().toString());
    }

    /**
     * Until loadFrom runs, every network type uses compression and the single Identity is blank.
     */
    Account(String uuid) {
        this.uuid = uuid;
        for (NetworkType type : NetworkType.values()) {
            compressionMap.put(type, true);
        }
        // This blank Identity makes index 0 exist before any setter mirrors a value into it.
        identities.add(new Identity());
    }

    // ---- persistence

    private String key(String name) {
        // Example: uuid abc and name syncWindow give the key abc.syncWindow.
        return uuid + "." + name;
    }

    /**
     * Each read passes the default that the matching field initializer uses, so an account with no
     * stored keys ends up like a newly constructed one; enums go through enumValue and the delete
     * policy through fromInt.
     */
    synchronized void loadFrom(com.melletix.k9.preferences.Preferences storage) {
        accountNumber = storage.getInt(key("accountNumber"), 0);
        name = storage.getString(key("name"), null);
        email = storage.getString(key("email"), null);
        description = storage.getString(key("description"), null);
        storeUri = storage.getString(key("storeUri"), null);
        transportUri = storage.getString(key("transportUri"), null);
        alwaysBcc = storage.getString(key("alwaysBcc"), null);
        signature = storage.getString(key("signature"), null);
        signatureUse = storage.getBoolean(key("signatureUse"), true);
        signatureBeforeQuotedText = storage.getBoolean(key("signatureBeforeQuotedText"), false);
        // Folder fields are stored under keys ending in FolderName; only the inbox has a non-null
        // default.
        inboxFolder = storage.getString(key("inboxFolderName"), INBOX);
        draftsFolder = storage.getString(key("draftsFolderName"), null);
        sentFolder = storage.getString(key("sentFolderName"), null);
        trashFolder = storage.getString(key("trashFolderName"), null);
        archiveFolder = storage.getString(key("archiveFolderName"), null);
        spamFolder = storage.getString(key("spamFolderName"), null);
        lastSelectedFolder = storage.getString(key("lastSelectedFolderName"), null);
        // A missing key reads NEVER.setting, 0, which fromInt maps back to NEVER.
        deletePolicy = DeletePolicy.fromInt(storage.getInt(key("deletePolicy"), DeletePolicy.NEVER.setting));
        // Enum fields are stored as constant names; a missing or unknown name yields the default
        // given here.
        folderDisplayMode = enumValue(FolderMode.class, storage.getString(key("folderDisplayMode"), null), FolderMode.NOT_SECOND_CLASS);
        folderSyncMode = enumValue(FolderMode.class, storage.getString(key("folderSyncMode"), null), FolderMode.FIRST_CLASS);
        folderNotifyNewMailMode = enumValue(FolderMode.class, storage.getString(key("folderNotifyNewMailMode"), null), FolderMode.ALL);
        showPictures = enumValue(ShowPictures.class, storage.getString(key("showPicturesEnum"), null), ShowPictures.NEVER);
        quoteStyle = enumValue(QuoteStyle.class, storage.getString(key("quoteStyle"), null), QuoteStyle.PREFIX);
        quotePrefix = storage.getString(key("quotePrefix"), DEFAULT_QUOTE_PREFIX);
        syncWindow = storage.getInt(key("syncWindow"), DEFAULT_SYNC_WINDOW);
        // Stored under automaticCheckIntervalMinutes, a key that differs from the field name;
        // saveTo writes the same key.
        checkIntervalMinutes = storage.getInt(key("automaticCheckIntervalMinutes"), -1);
        displayCount = storage.getInt(key("displayCount"), DEFAULT_DISPLAY_COUNT);
        maxPushFolders = storage.getInt(key("maxPushFolders"), 10);
        notifyNewMail = storage.getBoolean(key("notifyNewMail"), true);
        notifySelfNewMail = storage.getBoolean(key("notifySelfNewMail"), true);
        notifyContactsMailOnly = storage.getBoolean(key("notifyContactsMailOnly"), false);
        allowSecureActivation = storage.getBoolean(key("allowSecureActivation"), false);
        uploadSentMessages = storage.getBoolean(key("uploadSentMessages"), true);
        subscribedFoldersOnly = storage.getBoolean(key("subscribedFoldersOnly"), false);
        enabled = storage.getBoolean(key("enabled"), true);
        visible = storage.getBoolean(key("visible"), true);
        uid = storage.getString(key("uid"), null);
        // One key per type, uuid.useCompression.NAME where NAME is the constant's name(); a type
        // without a stored key defaults to true.
        for (NetworkType type : NetworkType.values()) {
            compressionMap.put(type, storage.getBoolean(key("useCompression." + type.name()), true));
        }
        // Writes into the existing NotificationSetting object; with no stored keys, vibrate is off
        // while ring and led are on.
        notificationSetting.setVibrate(storage.getBoolean(key("vibrate"), false));
        notificationSetting.setVibratePattern(storage.getInt(key("vibratePattern"), 0));
        notificationSetting.setVibrateTimes(storage.getInt(key("vibrateTimes"), 5));
        notificationSetting.setRing(storage.getBoolean(key("ring"), true));
        notificationSetting.setRingtone(storage.getString(key("ringtone"),
                "content://settings/system/notification_sound"));
        notificationSetting.setLed(storage.getBoolean(key("led"), true));
        notificationSetting.setLedColor(storage.getInt(key("ledColor"), 0xff0000ff));

        // Built after the account-level fields because its name, email, signature and signatureUse
        // default to the values just read; read earlier, those defaults would come from the state
        // before the load.
        Identity identity = new Identity();
        identity.setName(storage.getString(key("name.0"), name));
        identity.setEmail(storage.getString(key("email.0"), email));
        identity.setSignature(storage.getString(key("signature.0"), signature));
        identity.setSignatureUse(storage.getBoolean(key("signatureUse.0"), signatureUse));
        identity.setReplyTo(storage.getString(key("replyTo.0"), null));
        identity.setDescription(storage.getString(key("description.0"), null));
        // Replaces the list instead of editing it, leaving exactly one identity whatever the list
        // held before.
        identities = new ArrayList<>();
        identities.add(identity);
    }

    /**
     * Mirror of loadFrom with the same keys, enums written as name() and the delete policy as its
     * int; a key renamed on one side only makes that value fall back to its default on the next
     * load.
     */
    synchronized void saveTo(StorageEditor editor) {
        editor.putInt(key("accountNumber"), accountNumber);
        editor.putString(key("name"), name);
        editor.putString(key("email"), email);
        editor.putString(key("description"), description);
        editor.putString(key("storeUri"), storeUri);
        editor.putString(key("transportUri"), transportUri);
        editor.putString(key("alwaysBcc"), alwaysBcc);
        editor.putString(key("signature"), signature);
        editor.putBoolean(key("signatureUse"), signatureUse);
        editor.putBoolean(key("signatureBeforeQuotedText"), signatureBeforeQuotedText);
        editor.putString(key("inboxFolderName"), inboxFolder);
        editor.putString(key("draftsFolderName"), draftsFolder);
        editor.putString(key("sentFolderName"), sentFolder);
        editor.putString(key("trashFolderName"), trashFolder);
        editor.putString(key("archiveFolderName"), archiveFolder);
        editor.putString(key("spamFolderName"), spamFolder);
        editor.putString(key("lastSelectedFolderName"), lastSelectedFolder);
        editor.putInt(key("deletePolicy"), deletePolicy.setting);
        editor.putString(key("folderDisplayMode"), folderDisplayMode.name());
        editor.putString(key("folderSyncMode"), folderSyncMode.name());
        editor.putString(key("folderNotifyNewMailMode"), folderNotifyNewMailMode.name());
        editor.putString(key("showPicturesEnum"), showPictures.name());
        editor.putString(key("quoteStyle"), quoteStyle.name());
        editor.putString(key("quotePrefix"), quotePrefix);
        editor.putInt(key("syncWindow"), syncWindow);
        editor.putInt(key("automaticCheckIntervalMinutes"), checkIntervalMinutes);
        editor.putInt(key("displayCount"), displayCount);
        editor.putInt(key("maxPushFolders"), maxPushFolders);
        editor.putBoolean(key("notifyNewMail"), notifyNewMail);
        editor.putBoolean(key("notifySelfNewMail"), notifySelfNewMail);
        editor.putBoolean(key("notifyContactsMailOnly"), notifyContactsMailOnly);
        editor.putBoolean(key("allowSecureActivation"), allowSecureActivation);
        editor.putBoolean(key("uploadSentMessages"), uploadSentMessages);
        editor.putBoolean(key("subscribedFoldersOnly"), subscribedFoldersOnly);
        editor.putBoolean(key("enabled"), enabled);
        editor.putBoolean(key("visible"), visible);
        editor.putString(key("uid"), uid);
        for (NetworkType type : NetworkType.values()) {
            Boolean useCompression = compressionMap.get(type);
            // A null entry is written as true, matching how useCompression reads it.
            editor.putBoolean(key("useCompression." + type.name()), useCompression == null || useCompression);
        }
        editor.putBoolean(key("vibrate"), notificationSetting.shouldVibrate());
        editor.putInt(key("vibratePattern"), notificationSetting.getVibratePattern());
        editor.putInt(key("vibrateTimes"), notificationSetting.getVibrateTimes());
        editor.putBoolean(key("ring"), notificationSetting.shouldRing());
        editor.putString(key("ringtone"), notificationSetting.getRingtone());
        editor.putBoolean(key("led"), notificationSetting.isLed());
        editor.putInt(key("ledColor"), notificationSetting.getLedColor());

        // Only the first identity is stored, under keys ending in .0.
        Identity identity = identities.get(0);
        editor.putString(key("name.0"), identity.getName());
        editor.putString(key("email.0"), identity.getEmail());
        editor.putString(key("signature.0"), identity.getSignature());
        editor.putBoolean(key("signatureUse.0"), identity.getSignatureUse());
        editor.putString(key("replyTo.0"), identity.getReplyTo());
        editor.putString(key("description.0"), identity.getDescription());
    }

    /** Every storage key of this account starts with this prefix. */
    String getKeyPrefix() {
        // The same prefix key() prepends, so every key that loadFrom and saveTo touch begins with
        // it.
        return uuid + ".";
    }

    /**
     * Example: FIRST_CLASS gives FolderMode.FIRST_CLASS, while first_class makes Enum.valueOf
     * throw IllegalArgumentException and defaultValue comes back; the match is case-sensitive.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E defaultValue) {
        if (name == null) {
            return defaultValue;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    // ---- identity

    public String getUuid() {
        // Not synchronized: uuid is final and set in the constructor.
        return uuid;
    }

    public synchronized int getAccountNumber() {
        return accountNumber;
    }

    synchronized void setAccountNumber(int accountNumber) {
        this.accountNumber = accountNumber;
    }

    /** The sender name. */
    public synchronized String getName() {
        return name;
    }

    /**
     * Also updates identity 0, so the first identity tracks the account name; setEmail,
     * setSignature and setSignatureUse do the same for their values.
     */
    public synchronized void setName(String name) {
        this.name = name;
        identities.get(0).setName(name);
    }

    public synchronized String getEmail() {
        return email;
    }

    public synchronized void setEmail(String email) {
        this.email = email;
        identities.get(0).setEmail(email);
    }

    /** The label shown for the account; the e-mail address when none was set. */
    public synchronized String getDescription() {
        // Returns null only when both description and email are null.
        return description != null ? description : email;
    }

    public synchronized void setDescription(String description) {
        this.description = description;
    }

    public synchronized String getAlwaysBcc() {
        return alwaysBcc;
    }

    public synchronized void setAlwaysBcc(String alwaysBcc) {
        this.alwaysBcc = alwaysBcc;
    }

    public synchronized String getSignature() {
        return signature;
    }

    public synchronized void setSignature(String signature) {
        this.signature = signature;
        identities.get(0).setSignature(signature);
    }

    public synchronized boolean getSignatureUse() {
        return signatureUse;
    }

    public synchronized void setSignatureUse(boolean signatureUse) {
        this.signatureUse = signatureUse;
        identities.get(0).setSignatureUse(signatureUse);
    }

    public synchronized boolean isSignatureBeforeQuotedText() {
        return signatureBeforeQuotedText;
    }

    public synchronized void setSignatureBeforeQuotedText(boolean signatureBeforeQuotedText) {
        this.signatureBeforeQuotedText = signatureBeforeQuotedText;
    }

    /**
     * Index 0 is always present; with the single identity that loadFrom leaves, any other index
     * throws IndexOutOfBoundsException.
     */
    public synchronized Identity getIdentity(int index) {
        return identities.get(index);
    }

    /** True when one of the addresses is an address of this account. */
    public synchronized boolean isAnIdentity(Address[] addresses) {
        if (addresses == null) {
            return false;
        }
        for (Address address : addresses) {
            // Null entries and addresses without an address string are skipped, and the search
            // goes on with the next one.
            if (address == null || address.getAddress() == null) {
                continue;
            }
            for (Identity identity : identities) {
                if (address.getAddress().equalsIgnoreCase(identity.getEmail())) {
                    return true;
                }
            }
            // Checked apart from the identities because loadFrom can give identity 0 a different
            // address from the email.0 key.
            if (address.getAddress().equalsIgnoreCase(email)) {
                return true;
            }
        }
        return false;
    }

    public synchronized String getQuotePrefix() {
        return quotePrefix;
    }

    public synchronized QuoteStyle getQuoteStyle() {
        return quoteStyle;
    }

    // ---- servers

    @Override
    public synchronized String getStoreUri() {
        return storeUri;
    }

    public synchronized void setStoreUri(String storeUri) {
        this.storeUri = storeUri;
    }

    public synchronized String getTransportUri() {
        return transportUri;
    }

    public synchronized void setTransportUri(String transportUri) {
        this.transportUri = transportUri;
    }

    @Override
    public synchronized boolean isSubscribedFoldersOnly() {
        return subscribedFoldersOnly;
    }

    public synchronized void setSubscribedFoldersOnly(boolean subscribedFoldersOnly) {
        this.subscribedFoldersOnly = subscribedFoldersOnly;
    }

    /**
     * A type with no map entry counts as compressed, the same rule saveTo applies.
     */
    @Override
    public synchronized boolean useCompression(NetworkType networkType) {
        Boolean useCompression = compressionMap.get(networkType);
        return useCompression == null || useCompression;
    }

    /**
     * EnumMap rejects a null key with NullPointerException.
     */
    public synchronized void setCompression(NetworkType networkType, boolean useCompression) {
        compressionMap.put(networkType, useCompression);
    }

    /** The server-side uid of the account (set by the backend). */
    public synchronized String getUid() {
        return uid;
    }

    public synchronized void setUid(String uid) {
        this.uid = uid;
    }

    // ---- folders

    public synchronized String getInboxFolder() {
        return inboxFolder;
    }

    public synchronized void setInboxFolder(String inboxFolder) {
        this.inboxFolder = inboxFolder;
    }

    /** Same value as {@link #getInboxFolder()}: the inbox folder's server id. */
    public synchronized String getInboxFolderName() {
        return inboxFolder;
    }

    /**
     * No lock needed: it returns the OUTBOX constant.
     */
    public String getOutboxFolder() {
        return OUTBOX;
    }

    public synchronized String getDraftsFolder() {
        return draftsFolder;
    }

    public synchronized void setDraftsFolder(String draftsFolder) {
        this.draftsFolder = draftsFolder;
    }

    public synchronized String getSentFolder() {
        return sentFolder;
    }

    public synchronized void setSentFolder(String sentFolder) {
        this.sentFolder = sentFolder;
    }

    public synchronized String getTrashFolder() {
        return trashFolder;
    }

    public synchronized void setTrashFolder(String trashFolder) {
        this.trashFolder = trashFolder;
    }

    public synchronized String getArchiveFolder() {
        return archiveFolder;
    }

    public synchronized void setArchiveFolder(String archiveFolder) {
        this.archiveFolder = archiveFolder;
    }

    public synchronized String getSpamFolder() {
        return spamFolder;
    }

    public synchronized void setSpamFolder(String spamFolder) {
        this.spamFolder = spamFolder;
    }

    /** The folder the user last picked (as move or copy target). */
    public synchronized void setLastSelectedFolder(String lastSelectedFolder) {
        this.lastSelectedFolder = lastSelectedFolder;
    }

    // ---- sync and display

    public synchronized void setDeletePolicy(DeletePolicy deletePolicy) {
        this.deletePolicy = deletePolicy;
    }

    /** Which folders are shown (and take part at all). */
    public synchronized void setFolderMode(FolderMode folderMode) {
        // Sets only folderDisplayMode; the sync and notify modes keep their values.
        this.folderDisplayMode = folderMode;
    }

    public synchronized FolderMode getFolderSyncMode() {
        return folderSyncMode;
    }

    public synchronized FolderMode getFolderNotifyNewMailMode() {
        return folderNotifyNewMailMode;
    }

    public synchronized void setShowPictures(ShowPictures showPictures) {
        this.showPictures = showPictures;
    }

    /** Days of mail to keep in sync (backend specific meaning of the value). */
    public synchronized void setSyncWindow(int syncWindow) {
        this.syncWindow = syncWindow;
    }

    /** Minutes between automatic mail checks; -1 = never. */
    public synchronized void setCheckIntervalMinutes(int checkIntervalMinutes) {
        this.checkIntervalMinutes = checkIntervalMinutes;
    }

    @Override
    public synchronized int getDisplayCount() {
        return displayCount;
    }

    public synchronized void setMaxPushFolders(int maxPushFolders) {
        this.maxPushFolders = maxPushFolders;
    }

    public synchronized boolean isUploadSentMessages() {
        return uploadSentMessages;
    }

    public synchronized void setUploadSentMessages(boolean uploadSentMessages) {
        this.uploadSentMessages = uploadSentMessages;
    }

    /** Whether the account may be activated through the secure activation mail. */
    public synchronized void setAllowSecureActivation(boolean allowSecureActivation) {
        this.allowSecureActivation = allowSecureActivation;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized boolean isVisible() {
        return visible;
    }

    public synchronized void setVisible(boolean visible) {
        this.visible = visible;
    }

    // ---- notifications

    public synchronized boolean isNotifyNewMail() {
        return notifyNewMail;
    }

    public synchronized void setNotifyNewMail(boolean notifyNewMail) {
        this.notifyNewMail = notifyNewMail;
    }

    public synchronized boolean isNotifySelfNewMail() {
        return notifySelfNewMail;
    }

    public synchronized boolean isNotifyContactsMailOnly() {
        return notifyContactsMailOnly;
    }

    /**
     * Not synchronized since the field is final; changes made through the returned object are
     * stored by the next saveTo.
     */
    public NotificationSetting getNotificationSetting() {
        return notificationSetting;
    }

    /**
     * Only the uuid counts, so two instances with the same uuid are equal whatever their other
     * settings; null or a non-Account gives false.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Account && ((Account) o).uuid.equals(uuid);
    }

    /**
     * Uses the uuid's hash, consistent with equals.
     */
    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    /**
     * Shows the label from getDescription, which is the email when no description is set.
     */
    @Override
    public String toString() {
        return getDescription();
    }
}
