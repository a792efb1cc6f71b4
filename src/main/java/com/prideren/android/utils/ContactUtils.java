/*
 * Writes one new contact into the contacts provider as a single batch: a raw contact row, then
 * data rows for name, mobile number and an optional e-mail, all tied to that raw contact.
 */
package com.prideren.android.utils;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Contacts through the contacts provider.
 */
public final class ContactUtils {

    private ContactUtils() {
    }

    /**
     * Inserts a contact with its name, e-mail (when not empty) and mobile number.
     *
     * @return whether the provider took it
     */
    public static boolean AddContact(String displayName, String email, String phone) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Null account type and name make a local raw contact tied to no synced account; this must
        // stay operation 0, since every later row refers to that index.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        // withValueBackReference(RAW_CONTACT_ID, 0) fills in the id produced by operation 0 when
        // the batch runs.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());
        // A null or empty e-mail adds no row, so the batch then holds three operations instead of
        // four.
        if (!TextUtils.isEmpty(email)) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                    .build());
        }
        try {
            // Any failure, including a missing contacts write permission, is caught, logged and
            // reported as false.
            Utils.getApp().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (Exception e) {
            LogUtils.e("ContactUtils", e);
            return false;
        }
    }
}
