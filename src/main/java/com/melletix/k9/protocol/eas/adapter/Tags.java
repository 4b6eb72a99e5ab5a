/*
 * Holds the numeric tag codes that the WBXML parsers compare and that WbxmlSerializer writes. Each
 * constant packs a code page and a token as (page << 6) | token, so WbxmlSerializer recovers the
 * page with >>> 6 and the token with & 0x3F; for example, PROVISION 0x385 is page 14, token 0x05.
 * Tokens stay below 0x40 because that bit marks content when a tag is written, and they start at
 * 0x05 because lower values are WBXML global tokens.
 */
package com.melletix.k9.protocol.eas.adapter;

/**
 * WBXML tags of the ActiveSync code pages used here. A tag is (code page << 6) | token.
 */
public final class Tags {
    /**
     * Private, so the class is never instantiated; it only carries constants.
     */
    private Tags() {
    }

    // AirSync, page 0
    public static final int SYNC = 0x05;
    /**
     * On page 0 a tag equals its token, so no page switch is ever written for these.
     */
    public static final int SYNC_RESPONSES = 0x06;
    public static final int SYNC_ADD = 0x07;
    public static final int SYNC_CHANGE = 0x08;
    public static final int SYNC_DELETE = 0x09;
    public static final int SYNC_FETCH = 0x0A;
    public static final int SYNC_SYNC_KEY = 0x0B;
    public static final int SYNC_SERVER_ID = 0x0D;
    public static final int SYNC_STATUS = 0x0E;
    public static final int SYNC_COLLECTION = 0x0F;
    public static final int SYNC_CLASS = 0x10;
    public static final int SYNC_COLLECTION_ID = 0x12;
    public static final int SYNC_GET_CHANGES = 0x13;
    /**
     * Its presence alone sets SyncParser's moreAvailable.
     */
    public static final int SYNC_MORE_AVAILABLE = 0x14;
    public static final int SYNC_WINDOW_SIZE = 0x15;
    public static final int SYNC_COMMANDS = 0x16;
    public static final int SYNC_OPTIONS = 0x17;
    public static final int SYNC_COLLECTIONS = 0x1C;
    /**
     * SyncParser descends into this element to read the email fields of an item.
     */
    public static final int SYNC_APPLICATION_DATA = 0x1D;
    public static final int SYNC_DELETES_AS_MOVES = 0x1E;
    public static final int SYNC_SOFT_DELETE = 0x21;
    public static final int SYNC_MIME_SUPPORT = 0x22;

    // Email, page 2
    public static final int EMAIL_READ = 0x95;
    /**
     * Page 2 adds 0x80, so EMAIL_READ 0x95 is token 0x15.
     */
    public static final int EMAIL_FLAG = 0xBA;
    public static final int EMAIL_FLAG_STATUS = 0xBB;
    public static final int EMAIL_FLAG_TYPE = 0xBD;

    // Move, page 5
    public static final int MOVE_ITEMS = 0x145;
    /**
     * Page 5 adds 0x140, so MOVE is token 0x06 and MOVE_RESPONSE is token 0x0A.
     */
    public static final int MOVE = 0x146;
    public static final int MOVE_RESPONSE = 0x14A;
    public static final int MOVE_SRC_MSG_ID = 0x147;
    public static final int MOVE_SRC_FLD_ID = 0x148;
    public static final int MOVE_DST_FLD_ID = 0x149;
    public static final int MOVE_STATUS = 0x14B;
    public static final int MOVE_DST_MSG_ID = 0x14C;

    // FolderHierarchy, page 7
    public static final int FOLDER_DISPLAY_NAME = 0x1C7;
    /**
     * Page 7 adds 0x1C0; for example, FOLDER_SERVER_ID 0x1C8 is token 0x08.
     */
    public static final int FOLDER_SERVER_ID = 0x1C8;
    public static final int FOLDER_PARENT_ID = 0x1C9;
    public static final int FOLDER_TYPE = 0x1CA;
    public static final int FOLDER_STATUS = 0x1CC;
    public static final int FOLDER_CHANGES = 0x1CE;
    public static final int FOLDER_ADD = 0x1CF;
    public static final int FOLDER_DELETE = 0x1D0;
    public static final int FOLDER_UPDATE = 0x1D1;
    public static final int FOLDER_SYNC_KEY = 0x1D2;
    public static final int FOLDER_FOLDER_SYNC = 0x1D6;

    // Provision, page 14
    public static final int PROVISION = 0x385;
    /**
     * Page 14 adds 0x380; ProvisionParser matches these against each element of a Provision
     * response.
     */
    public static final int PROVISION_POLICIES = 0x386;
    public static final int PROVISION_POLICY = 0x387;
    public static final int PROVISION_POLICY_TYPE = 0x388;
    public static final int PROVISION_POLICY_KEY = 0x389;
    public static final int PROVISION_DATA = 0x38A;
    public static final int PROVISION_STATUS = 0x38B;
    public static final int PROVISION_REMOTE_WIPE = 0x38C;
    public static final int PROVISION_DOC = 0x38D;
    /**
     * Codes missing from this run, such as 0x391 to 0x393, have no constant here, so
     * ProvisionParser skips such elements in its default case.
     */
    public static final int PROVISION_DEVICE_PASSWORD_ENABLED = 0x38E;
    public static final int PROVISION_ALPHANUMERIC_PASSWORD_REQUIRED = 0x38F;
    public static final int PROVISION_REQUIRE_STORAGE_CARD_ENCRYPTION = 0x390;
    public static final int PROVISION_MIN_PASSWORD_LENGTH = 0x394;
    public static final int PROVISION_MAX_INACTIVITY_TIME = 0x395;
    public static final int PROVISION_MAX_PASSWORD_FAILED_ATTEMPTS = 0x396;
    public static final int PROVISION_ALLOW_STORAGE_CARD = 0x39B;
    public static final int PROVISION_ALLOW_CAMERA = 0x39C;
    public static final int PROVISION_REQUIRE_DEVICE_ENCRYPTION = 0x39D;
    public static final int PROVISION_ALLOW_UNSIGNED_APPLICATIONS = 0x39E;
    public static final int PROVISION_ALLOW_UNSIGNED_INSTALLATION_PACKAGES = 0x39F;
    public static final int PROVISION_ALLOW_WIFI = 0x3A1;
    public static final int PROVISION_ALLOW_TEXT_MESSAGING = 0x3A2;
    public static final int PROVISION_ALLOW_POP_IMAP_EMAIL = 0x3A3;
    /**
     * ProvisionParser reads this one as a number rather than as a 0 or 1 flag.
     */
    public static final int PROVISION_ALLOW_BLUETOOTH = 0x3A4;
    public static final int PROVISION_ALLOW_IRDA = 0x3A5;
    public static final int PROVISION_REQUIRE_MANUAL_SYNC_WHEN_ROAMING = 0x3A6;
    public static final int PROVISION_ALLOW_HTML_EMAIL = 0x3A9;
    public static final int PROVISION_MAX_EMAIL_BODY_TRUNCATION_SIZE = 0x3AB;
    public static final int PROVISION_MAX_EMAIL_HTML_BODY_TRUNCATION_SIZE = 0x3AC;
    public static final int PROVISION_REQUIRE_SIGNED_SMIME_MESSAGES = 0x3AD;
    public static final int PROVISION_REQUIRE_ENCRYPTED_SMIME_MESSAGES = 0x3AE;
    public static final int PROVISION_ALLOW_BROWSER = 0x3B3;
    public static final int PROVISION_ALLOW_CONSUMER_EMAIL = 0x3B4;
    public static final int PROVISION_ALLOW_INTERNET_SHARING = 0x3B6;
    /**
     * Read with hasChildren, since these are lists rather than single values.
     */
    public static final int PROVISION_UNAPPROVED_IN_ROM_APPLICATION_LIST = 0x3B7;
    public static final int PROVISION_APPROVED_APPLICATION_LIST = 0x3B9;

    // AirSyncBase, page 17
    public static final int BASE_BODY_PREFERENCE = 0x445;
    /**
     * Page 17 adds 0x440, so BASE_BODY 0x44A is token 0x0A.
     */
    public static final int BASE_TYPE = 0x446;
    public static final int BASE_TRUNCATION_SIZE = 0x447;
    public static final int BASE_BODY = 0x44A;
    public static final int BASE_DATA = 0x44B;
    public static final int BASE_TRUNCATED = 0x44D;

    // Email2, page 22
    public static final int EMAIL2_LAST_VERB_EXECUTED = 0x58B;
}
