/*
 * Wraps the contacts provider and the contact-editing intents behind the application context.
 * Lookups check READ_CONTACTS first and then query the e-mail lookup URI. The add methods build
 * intents and start them through one private helper that ignores a missing contacts app.
 */
package com.melletix.k9.helper;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.melletix.k9.mail.Address;

/**
 * Access to the device's contacts: lookups by e-mail address and the "add contact" screens.
 */
public class Contacts {
    private final Context context;

    public Contacts(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Contacts getInstance(Context context) {
        return new Contacts(context);
    }

    private boolean hasContactPermission() {
        // The permission is checked again before every lookup rather than cached, so a permission
        // granted later takes effect at once.
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** True when the e-mail address belongs to a contact. */
    public boolean isInContacts(String emailAddress) {
        // A null address or a missing permission answers false without querying the provider.
        if (emailAddress == null || !hasContactPermission()) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(emailAddress));
        Cursor cursor = null;
        try {
            // Only the row id is projected, because the answer depends only on whether any row
            // matches.
            cursor = resolver.query(uri, new String[] { ContactsContract.CommonDataKinds.Email._ID }, null, null, null);
            return cursor != null && cursor.getCount() > 0;
        } catch (RuntimeException e) {
            // Any runtime failure from the provider is reported as "not a contact" instead of
            // reaching the caller.
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** True when at least one of the addresses belongs to a contact. */
    public boolean isAnyInContacts(Address[] addresses) {
        if (addresses == null) {
            return false;
        }
        // Runs one provider query per address and stops at the first match. Null entries are
        // skipped, and an empty array gives false.
        for (Address address : addresses) {
            if (address != null && isInContacts(address.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /** Opens the contacts app to add (or show) a contact with this address. */
    public void createContact(Address address) {
        Uri contactUri = Uri.fromParts("mailto", address.getAddress(), null);
        Intent contactIntent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
        // The stored context is the application context, and it can only start an activity when
        // FLAG_ACTIVITY_NEW_TASK is set.
        contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contactIntent.setData(contactUri);
        contactIntent.putExtra(ContactsContract.Intents.EXTRA_CREATE_DESCRIPTION, address.toString());
        // The name extra is added only when there is a personal name, since both Address
        // constructors turn an empty name into null.
        if (address.getPersonal() != null) {
            contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, address.getPersonal());
        }
        startActivity(contactIntent);
    }

    /** Opens the contacts app to add a contact with this phone number. */
    public void addPhoneContact(String phoneNumber) {
        Intent addIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        // The number is URI-decoded first, so an escaped "%2B" arrives as "+".
        addIntent.putExtra(ContactsContract.Intents.Insert.PHONE, Uri.decode(phoneNumber));
        addIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(addIntent);
    }

    private void startActivity(Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no contacts app
        }
    }
}
