/*
 * Reads a MoveItems response and keeps the old id, new id and translated status of its Response
 * element for the caller. parse checks the root element, parseResponse collects the fields, and
 * translateStatus folds server codes into the three backend codes.
 */
package com.melletix.k9.protocol.eas.adapter;

import java.io.IOException;
import java.io.InputStream;

import static com.melletix.k9.protocol.eas.adapter.Tags.*;

/**
 * Parses a MoveItems response for one item. The server status is translated to the codes the
 * backend sorts: 1 moved (new id valid), 2 not movable (revert the local move), 3 try again later.
 */
public class MoveItemsParser extends Parser {
    public static final int STATUS_MOVED = 1;
    public static final int STATUS_REVERT = 2;
    public static final int STATUS_RETRY = 3;

    private String oldId;
    private String newId;
    /**
     * Stays REVERT when the response carries no Status element.
     */
    private int status = STATUS_REVERT;

    public MoveItemsParser(InputStream in) throws IOException {
        super(in);
    }

    public void parse() throws IOException {
        if (nextTag(0) != MOVE_ITEMS) {
            throw new IOException("Not a MoveItems response");
        }
        while (nextTag(MOVE_ITEMS) != END) {
            // With several Response elements, each one overwrites the fields, so the last one
            // stands.
            if (tag == MOVE_RESPONSE) {
                parseResponse();
            } else {
                skipTag();
            }
        }
    }

    private void parseResponse() throws IOException {
        while (nextTag(MOVE_RESPONSE) != END) {
            switch (tag) {
                case MOVE_SRC_MSG_ID:
                    oldId = getValue();
                    break;
                case MOVE_DST_MSG_ID:
                    newId = getValue();
                    break;
                case MOVE_STATUS:
                    status = translateStatus(getValueInt());
                    break;
                default:
                    skipTag();
            }
        }
    }

    /**
     * Server statuses: 1 invalid source, 2 invalid destination, 3 success, 4 source equals
     * destination, 5 failure (e.g. locked item), 7 retry.
     */
    private static int translateStatus(int serverStatus) {
        switch (serverStatus) {
            // Only success yields MOVED; for example, server 3 becomes 1, while server 4 (source
            // equals destination) falls to default and becomes 2.
            case 3:
                return STATUS_MOVED;
            case 5:
            // Failure and retry share RETRY, so a locked item is not reverted.
            case 7:
                return STATUS_RETRY;
            default:
                return STATUS_REVERT;
        }
    }

    public String getOldId() {
        return oldId;
    }

    public String getNewId() {
        return newId;
    }

    public int getStatus() {
        return status;
    }
}
