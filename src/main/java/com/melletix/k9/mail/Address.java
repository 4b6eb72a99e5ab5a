/*
 * Immutable address with an optional display name, covering parsing, formatting and a compact
 * database form. Parsing goes through javax.mail InternetAddress and falls back to splitting on
 * commas when InternetAddress rejects the input. toString and toEncodedString format one address,
 * and the static join formats arrays; pack and unpack turn arrays into tab- and newline-separated
 * text and back. Both constructors store an empty name as null, and equals and hashCode ignore the
 * case of the address but not of the name.
 */
package com.melletix.k9.mail;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * An e-mail address with an optional personal name.
 */
public class Address implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Zero-length array returned for empty results and passed to toArray. One instance can be
     * shared because it has no elements to change.
     */
    private static final Address[] EMPTY_ADDRESS_ARRAY = new Address[0];

    private final String address;
    private final String personal;

    /**
     * Either a plain address or a single "Name &lt;address&gt;" form.
     */
    public Address(String address) {
        String parsedAddress = address;
        String parsedPersonal = null;
        // Only text containing '<' goes through InternetAddress: "Name <user@host>" becomes
        // address "user@host" and personal "Name". If parsing throws, the whole text stays the
        // address and there is no personal name.
        if (address != null && address.indexOf('<') >= 0) {
            try {
                InternetAddress internetAddress = new InternetAddress(address, false);
                parsedAddress = internetAddress.getAddress();
                parsedPersonal = internetAddress.getPersonal();
            } catch (AddressException e) {
                // keep the text as it is
            }
        }
        this.address = parsedAddress;
        this.personal = emptyToNull(parsedPersonal);
    }

    public Address(String address, String personal) {
        this.address = address;
        this.personal = emptyToNull(personal);
    }

    public String getAddress() {
        return address;
    }

    public String getPersonal() {
        return personal;
    }

    public String getHostname() {
        if (address == null) {
            return null;
        }
        int at = address.lastIndexOf('@');
        // Unlike EmailHelper.getDomain, an address ending in '@' gives "" here. An address without
        // '@' gives null.
        return at >= 0 ? address.substring(at + 1) : null;
    }

    /**
     * RFC 2047 encoded form for use in a header.
     */
    public String toEncodedString() {
        if (personal == null) {
            return address;
        }
        try {
            return new InternetAddress(address, personal, "UTF-8").toString();
        } catch (UnsupportedEncodingException e) {
            return address;
        }
    }

    @Override
    public String toString() {
        if (personal == null) {
            return address;
        }
        return quoteIfNeeded(personal) + " <" + address + ">";
    }

    private static String quoteIfNeeded(String text) {
        // One special character anywhere is enough to quote the whole name. Backslashes are
        // escaped before quotes so that the escapes added for quotes are not doubled. For example,
        // Sales, EU comes out wrapped in double quotes.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ("()<>@,;:\\\".[]".indexOf(c) >= 0) {
                return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            }
        }
        return text;
    }

    public static String toString(Address[] addresses) {
        return join(addresses, false);
    }

    public static String toEncodedString(Address[] addresses) {
        return join(addresses, true);
    }

    private static String join(Address[] addresses, boolean encoded) {
        // A null array gives null, but a null element inside the array throws
        // NullPointerException. Entries are joined with ", ".
        if (addresses == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(encoded ? addresses[i].toEncodedString() : addresses[i].toString());
        }
        return sb.toString();
    }

    /**
     * Parses an unencoded, comma separated list of addresses.
     */
    public static Address[] parseUnencoded(String addressList) {
        // Delegates to parse, so both methods accept the same input and return the same result.
        return parse(addressList);
    }

    /**
     * Parses a header value (RFC 2047 encoded words are decoded).
     */
    public static Address[] parse(String addressList) {
        // Null, empty or whitespace-only input returns the shared empty array, never null.
        if (addressList == null || addressList.trim().isEmpty()) {
            return EMPTY_ADDRESS_ARRAY;
        }
        List<Address> result = new ArrayList<>();
        try {
            // Parsing is non-strict, and parsed entries without an address part are dropped.
            InternetAddress[] parsed = InternetAddress.parseHeader(addressList, false);
            for (InternetAddress ia : parsed) {
                if (ia.getAddress() != null) {
                    result.add(new Address(ia.getAddress(), ia.getPersonal()));
                }
            }
        } catch (AddressException e) {
            // When the header cannot be parsed, each comma-separated piece is trimmed and passed
            // to the single-string constructor, which still splits out "Name <address>" pieces.
            for (String part : addressList.split(",")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    result.add(new Address(trimmed));
                }
            }
        }
        return result.toArray(EMPTY_ADDRESS_ARRAY);
    }

    /**
     * Packs addresses for the database: one per line, address and personal separated by a tab.
     */
    public static String pack(Address[] addresses) {
        // An empty or null array packs to null, and unpack turns null back into an empty array.
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(addresses[i].getAddress());
            if (addresses[i].getPersonal() != null) {
                // Newlines and tabs in the name become spaces so they cannot be read back as
                // separators. For example, u1@h named Ann followed by u2@h with no name packs to
                // "u1@h\tAnn\nu2@h".
                sb.append('\t').append(addresses[i].getPersonal().replace('\n', ' ').replace('\t', ' '));
            }
        }
        return sb.toString();
    }

    public static Address[] unpack(String packed) {
        if (packed == null || packed.isEmpty()) {
            return EMPTY_ADDRESS_ARRAY;
        }
        List<Address> result = new ArrayList<>();
        for (String line : packed.split("\n")) {
            // Text before the first tab is the address and the rest is the name. "u@h\t" gets a
            // null name, because empty names become null. Empty lines without a tab are skipped.
            int tab = line.indexOf('\t');
            if (tab >= 0) {
                result.add(new Address(line.substring(0, tab), line.substring(tab + 1)));
            } else if (!line.isEmpty()) {
                result.add(new Address(line, null));
            }
        }
        return result.toArray(EMPTY_ADDRESS_ARRAY);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Address)) {
            return false;
        }
        Address other = (Address) o;
        // Addresses compare case-insensitively and names compare exactly. Two null addresses
        // match.
        if (address == null ? other.address != null : !address.equalsIgnoreCase(other.address)) {
            return false;
        }
        return personal == null ? other.personal == null : personal.equals(other.personal);
    }

    @Override
    public int hashCode() {
        // Lower-casing with Locale.ROOT makes addresses that differ only in case hash alike, in
        // step with equalsIgnoreCase in equals. A name, when present, adds three times its hash.
        int result = address != null ? address.toLowerCase(Locale.ROOT).hashCode() : 0;
        if (personal != null) {
            result += 3 * personal.hashCode();
        }
        return result;
    }

    private static String emptyToNull(String text) {
        return text == null || text.isEmpty() ? null : text;
    }
}
