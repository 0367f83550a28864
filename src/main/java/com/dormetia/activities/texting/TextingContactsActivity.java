/*
 * Lets the user choose a phone number to text, either from the device contacts or by typing one.
 * onCreate fills the field from the session's selected contact, links its edits to search, and
 * starts populateContacts, which reads contacts on the job handler and passes each phone number to
 * addContact. addContact rebuilds the sorted allContacts list and re-runs the current search on
 * the UI thread. That search either hands the full list to the adapter or filters it on the job
 * handler first. Tapping a row, or OK with a non-empty field, stores a Contact in the session and
 * closes the screen.
 */
package com.dormetia.activities.texting;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.logic.Contact;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TextingContactsActivity extends BaseActivity {

    /**
     * Last text seen by onTextChanged, kept as a String. It starts empty, so a watcher call with
     * an empty field starts no search.
     */
    private CharSequence lastChanged = "";
    /**
     * Term of the latest search call, which addContact re-runs so newly loaded contacts are
     * filtered the same way. An empty term means the full list is shown.
     */
    private String searchingTerm = "";
    private ContactsAdapter adapter;
    /**
     * Replaced by the job-handler thread with a new list as each contact loads, and read on the UI
     * thread and in search jobs. A list once stored here is never changed again, so readers need
     * only the volatile reference.
     */
    private volatile List<Contact> allContacts;
    private EditText to;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_texting_contacts);

        // The prefill runs before the watcher is attached, so it starts no search and lastChanged
        // stays empty.
        to = (EditText) findViewById(R.id.to);
        if (session.getSelectedContact() != null) {
            to.setText(session.getSelectedContact().getPhone());
        }
        to.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skips the search when the callback repeats the same text, so one edit starts one
                // filter pass. The text is copied, since s is the field's own changing Editable.
                if (!lastChanged.equals(s.toString())) {
                    lastChanged = s.toString();
                    search(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        allContacts = new ArrayList<>();
        ListView listView = (ListView) findViewById(R.id.listView);
        // The adapter starts out with the empty list; each loaded contact hands it the new full
        // list through search.
        listView.setAdapter(adapter = new ContactsAdapter(allContacts));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's current list, which may be a filtered one,
                // not allContacts.
                Contact contact = adapter.getItem(position);
                session.setSelectedContact(contact);
                finish();
            }
        });

        // Loading starts only after the adapter exists, because each loaded contact leads to a
        // search that calls adapter.setItems.
        populateContacts();
    }

    /**
     * Runs on the job handler. It walks every contact row, looks up the photo URI, and for each
     * contact flagged with a phone number queries the phone table by contact id. Each number
     * becomes its own Contact, so a contact with three numbers gives three rows that share name,
     * id and photo.
     */
    private void populateContacts() {
        app.getJobHandler().post(new Runnable() {
            @Override
            public void run() {
                ContentResolver cr = getContentResolver();
                Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

                // An empty result skips the loop, though moveToNext would return false at once
                // anyway.
                if (cur.getCount() > 0) {
                    while (cur.moveToNext()) {
                        String id = cur.getString(
                                cur.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = "";
                        // Uses DISPLAY_NAME_PRIMARY from Honeycomb on and DISPLAY_NAME on older
                        // releases.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            name = (cur.getString(cur.getColumnIndex(
                                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY)));
                        } else {
                            name = (cur.getString(cur.getColumnIndex(
                                    ContactsContract.Contacts.DISPLAY_NAME)));
                        }

                        // getPhotoUri runs one more query for every contact, including contacts
                        // with no phone number.
                        final Uri uri = getPhotoUri(id);
                        if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                            // The contact id is bound through the ? argument rather than joined
                            // into the selection text.
                            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{id}, null);
                            if (pCur != null) {
                                while (pCur.moveToNext()) {
                                    String phoneNo = pCur.getString(pCur.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    // Each number goes through addContact on its own, so each one
                                    // costs a copy, a sort and a UI search.
                                    addContact(new Contact(uri, name, phoneNo, id));
                                }
                                pCur.close();
                            }
                        }
                    }
                }
                cur.close();
            }
        });
    }

    /**
     * Re-sorts the whole list by name on every insert, so loading n numbers costs n sorts. The
     * insert goes into a copy that then replaces allContacts, so a list the adapter or a search
     * holds never changes under it. It then re-applies the current search on the UI thread, so the
     * shown list keeps up with loading.
     */
    private void addContact(Contact contact) {
        List<Contact> contacts = new ArrayList<>(allContacts);
        contacts.add(contact);

        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact lhs, Contact rhs) {
                // String.compareTo is case-sensitive, so "Zoe" sorts before "adam" because 'Z'
                // (90) is less than 'a' (97).
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        // The finished list is published in one volatile write, so a reader sees either the old
        // list or the new one, never a half-sorted one.
        allContacts = contacts;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                search(searchingTerm);
            }
        });
    }

    /**
     * Records the term, then refreshes the adapter. An empty term hands over allContacts as it is,
     * and any other term is filtered on the job handler before the result is posted to the UI
     * handler.
     */
    public void search(final String term) {
        searchingTerm = term;

        if (term.length() == 0) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setItems(allContacts);
                }
            });
        } else {
            app.getJobHandler().post(new Runnable() {
                @Override
                public void run() {
                    final List<Contact> filtered = new ArrayList<>();
                    // The enhanced for reads allContacts once, so a list swapped in by addContact
                    // during the loop is not seen by this pass.
                    for (Contact contact : allContacts) {
                        // The match is a case-sensitive substring test on name or phone. The term
                        // "55" keeps a contact whose phone is "555-0100", but "ann" does not match
                        // "Ann".
                        if (contact.getName().contains(term) || contact.getPhone().contains(term)) {
                            filtered.add(contact);
                        }
                    }

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter's list is replaced on the UI handler, the same place the
                            // adapter is read, before notifyDataSetChanged redraws.
                            adapter.setItems(filtered);
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns the contact's photo-directory URI only when the Data table has a photo-type row for
     * that id. It returns null when there is no such row, when the query returns null, or when the
     * query throws. contactId is joined into the selection text and must also parse as a long.
     */
    public Uri getPhotoUri(String contactId) {
        try {
            Cursor cur = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND "
                            + ContactsContract.Data.MIMETYPE + "='" +
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
            if (cur == null) {
                return null;
            }
            // moveToFirst is true only when at least one photo row exists, and the cursor is
            // closed before either return.
            boolean hasPhoto = cur.moveToFirst();
            cur.close();
            if (!hasPhoto) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(
                contactId)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

    /**
     * Holds the list it was last given rather than a copy; loader inserts show up when search
     * hands it the new list.
     */
    class ContactsAdapter extends BaseAdapter {

        /**
         * The list being shown. getCount, getItem and row clicks all index into it.
         */
        List<Contact> items;

        public void setItems(List<Contact> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public ContactsAdapter(List<Contact> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Contact getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, not the contact's id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactHolder holder;
            // A new row is inflated only when no recycled view is given. Recycled rows reuse their
            // ContactHolder tag and skip the findViewById calls.
            if (convertView == null) {
                convertView = App.getInstance().getLayoutInflater().inflate(R.layout.texting_contact_item, null);

                holder = new ContactHolder();
                holder.picture = (ImageView) convertView.findViewById(R.id.picture);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.phone = (TextView) convertView.findViewById(R.id.phone);

                convertView.setTag(holder);
            } else {
                holder = (ContactHolder) convertView.getTag();
            }
            holder.update(getItem(position));

            return convertView;
        }

        class ContactHolder {

            ImageView picture;
            TextView name, phone;

            /**
             * The URI image or the cleared image is always replaced afterwards, by the decoded
             * photo when openPhoto returns one and by the no-profile drawable otherwise.
             */
            public void update(Contact contact) {
                // Default picture
                if (contact.getPicture() != null) {
                    picture.setImageURI(contact.getPicture());
                } else {
                    picture.setImageBitmap(null);
                }
                // The photo is queried and decoded again each time a row is bound, with no
                // caching. The contact id must parse as a long.
                Bitmap bm = openPhoto(Long.parseLong(contact.getId()));
                if (bm != null) {
                    picture.setImageBitmap(bm);
                } else {
                    picture.setImageResource(R.drawable.no_profile_picture);
                }

                name.setText(contact.getName());
                phone.setText(contact.getPhone());
            }

            /**
             * Reads the PHOTO blob from the contact's photo directory. It returns null when there
             * is no cursor, no row, a null blob, or bytes BitmapFactory cannot decode. The finally
             * closes the cursor on every path, including the return inside the try.
             */
            public Bitmap openPhoto(long contactId) {
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                Cursor cursor = getContentResolver().query(photoUri,
                        new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
                if (cursor == null) {
                    return null;
                }

                try {
                    if (cursor.moveToFirst()) {
                        byte[] data = cursor.getBlob(0);
                        if (data != null) {
                            return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                        }
                    }
                } finally {
                    cursor.close();
                }
                return null;
            }
        }
    }

    /**
     * Closes without touching the session's selected contact.
     */
    public void cancelAction(View view) {
        finish();
    }

    /**
     * Stores a Contact that holds only the typed phone. An empty field leaves the session's
     * selection as it was, and either way the screen closes.
     */
    public void okAction(View view) {
        if (to.getText().toString().length() > 0) {
            Contact contact = new Contact();
            contact.setPhone(to.getText().toString());
            session.setSelectedContact(contact);
        }
        finish();
    }
}
