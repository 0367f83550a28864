/*
 * Tests text messaging: the inbox syncs threads from the backend, opening a thread marks it read,
 * replies are appended, and threads marked in edit mode are deleted after a confirmation. The
 * texting screen takes its recipient either as a typed number or from the device's contacts,
 * served by the Contacts provider below, and sends through a chosen texting ID. Results are read
 * through TextMessageDaoImpl, SERVER.sentTexts() and the screens' list adapters. A last test
 * checks that long-pressing the same thread twice marks it only once.
 */
package com.dormetia.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.*;
import android.widget.*;

import com.dormetia.R;
import com.dormetia.activities.texting.*;
import com.dormetia.db.*;
import com.dormetia.logic.Contact;
import com.dormetia.support.TextMessageThread;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class TextsJobTest extends ShareJobBase {

    /** The device's contacts: two people with one number each. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true registers the provider as ready.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Rows are given out of name order, so the sorted list on the screen shows that the
            // app sorts them.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                c.addRow(new Object[]{2, "Ben Ortiz", 1});
                c.addRow(new Object[]{1, "Ana Diaz", 1});
                return c;
            }
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                // The number is a fixed prefix plus the contact id passed as the first selection
                // argument: id 1 gives +15555550121 and id 2 gives +15555550122.
                c.addRow(new Object[]{"+1555555012" + args[0]});
                return c;
            }
            // Any other URI, such as a photo query, gets an empty cursor, using the requested
            // columns or just _id.
            return new MatrixCursor(projection == null ? new String[]{"_id"} : projection); // no photos
        }

        /**
         * Writes are not used by these tests and return null or 0.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Matches threads by sender number rather than by position, since the order of the list is not
     * relied on; throws if no thread has that number.
     */
    private static int indexOf(ListView threads, String from) {
        for (int i = 0; i < threads.getAdapter().getCount(); i++) {
            if (((TextMessageThread) threads.getAdapter().getItem(i)).getFrom().equals(from)) return i;
        }
        throw new AssertionError("no thread " + from);
    }

    /**
     * Searches depth-first and returns the first ListView in the view tree, or null if there is
     * none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void threadsSyncOpenReplyAndDelete() throws Exception {
        signIn();
        ActivityController<AOVSMSMessagesActivity> inbox = launch(new Intent(app, AOVSMSMessagesActivity.class));
        ListView threads = inbox.get().findViewById(R.id.listView);
        TextMessageDaoImpl dao = new TextMessageDaoImpl();
        // The sync brings two threads, both unread.
        waitFor(() -> threads.getAdapter().getCount() == 2);
        assertEquals(2, dao.unreadCount());

        click(threads, indexOf(threads, "+15555550150"));
        ActivityController<AOVSMSActivity> thread = launch(nextStarted(AOVSMSActivity.class)); // its "from" is +15555550150
        // Opening the thread marks it read, so the unread count drops by one.
        waitFor(() -> dao.unreadCount() == 1);
        ListView messages = thread.get().findViewById(R.id.listView);
        assertEquals("Is the blue Civic still available?", ((TextMessage) messages.getAdapter().getItem(0)).getMessage());
        assertEquals("Yes it is, come by any time today.", ((TextMessage) messages.getAdapter().getItem(1)).getMessage());
        ((EditText) thread.get().findViewById(R.id.textMessage)).setText("See you at five.");
        // The reply is appended as the third message once the send completes.
        thread.get().sendAction(null);
        waitFor(() -> messages.getAdapter().getCount() == 3);
        assertEquals("See you at five.", ((TextMessage) messages.getAdapter().getItem(2)).getMessage());
        thread.pause().stop().destroy();

        inbox.pause().resume();
        // In edit mode a click marks a thread, and createAction asks to delete the marked threads.
        inbox.get().editAction(null);
        click(threads, indexOf(threads, "+15555550150"));
        inbox.get().createAction(null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Are you sure you want to delete 1 message(s)?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> threads.getAdapter().getCount() == 1);
        dao.clear(); // a fresh sync (as after signing in again) gets what the backend still holds
        inbox.pause().resume();
        waitFor(() -> dao.getThreads().size() > 0);
        assertEquals(1, dao.getThreads().size());
        // Only the thread that was not deleted comes back from the backend.
        assertEquals("+15555550177", dao.getThreads().get(0).getFrom());
    }

    @Test
    public void textGoesToAContactThroughTheChosenZipwhipId() throws Exception {
        // Registers the fake provider under the contacts authority, so the app's contact queries
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        signIn();
        ActivityController<AOVSMSMessagesActivity> inbox = launch(new Intent(app, AOVSMSMessagesActivity.class));
        inbox.get().createAction(null);
        ActivityController<TextingActivity> texting = launch(nextStarted(TextingActivity.class));
        TextingActivity screen = texting.get();
        // The texting screen starts with the default texting ID.
        assertEquals("Zipwhip ID: harborview-sales", ((TextView) screen.findViewById(R.id.zipwhipText)).getText().toString());
        assertEquals("Please, provide a phone number to send.", alertOf(() -> screen.sendAction(null)));

        screen.toAction(null); // a typed number
        ActivityController<TextingContactsActivity> contacts = launch(nextStarted(TextingContactsActivity.class));
        ListView found = contacts.get().findViewById(R.id.listView);
        waitFor(() -> found.getAdapter().getCount() == 2);
        EditText typed = contacts.get().findViewById(R.id.to);
        for (char key : "+15555550121".toCharArray()) typed.append(String.valueOf(key)); // key by key, the list narrows
        // Contact id 1's number, +15555550121, is the only one that matches the typed text.
        waitFor(() -> found.getAdapter().getCount() == 1);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("Ana Diaz", ((Contact) found.getAdapter().getItem(0)).getName());
        ((EditText) contacts.get().findViewById(R.id.to)).setText("+15555550188");
        contacts.get().okAction(null);
        // The texting screen reads the chosen number when it resumes.
        texting.pause().resume();
        assertEquals("+15555550188", ((EditText) screen.findViewById(R.id.to)).getText().toString());

        screen.toAction(null); // a contact from the device
        contacts = launch(nextStarted(TextingContactsActivity.class));
        ListView people = contacts.get().findViewById(R.id.listView);
        waitFor(() -> people.getAdapter().getCount() == 2);
        click(people, 1); // sorted by name: Ana Diaz, Ben Ortiz
        texting.pause().resume();
        // Position 1 is contact id 2, whose number follows from the provider's prefix plus its id.
        assertEquals("+15555550122", ((EditText) screen.findViewById(R.id.to)).getText().toString());

        screen.editZipwhipIdAction(null);
        // The ID picker's list is found inside the dialog's view tree; item 1 is the second
        // texting ID.
        click(listIn(shownDialog(Dialog.class).getWindow().getDecorView()), 1);
        assertEquals("Zipwhip ID: harborview-service", ((TextView) screen.findViewById(R.id.zipwhipText)).getText().toString());
        ((EditText) screen.findViewById(R.id.text)).setText("Your video is ready.");
        screen.sendAction(null);
        waitFor(screen::isFinishing);
        List<JsonObject> sent = SERVER.sentTexts();
        JsonObject text = sent.get(sent.size() - 1);
        assertEquals("+15555550122", text.get("to").getAsString());
        assertEquals("Your video is ready.", text.get("text").getAsString());
        assertEquals("cma_pro", text.get("app").getAsString());
        // The credential of the chosen ID is sent along with the text.
        assertEquals(62, text.get("zipwhip_credential_id").getAsInt());
    }

    @Test
    public void aThreadLongPressedTwiceIsMarkedOnce() throws Exception {
        signIn();
        ActivityController<AOVSMSMessagesActivity> inbox = launch(new Intent(app, AOVSMSMessagesActivity.class));
        ListView threads = inbox.get().findViewById(R.id.listView);
        waitFor(() -> threads.getAdapter().getCount() > 0);
        threads.getOnItemLongClickListener().onItemLongClick(threads, null, 0, 0);
        // A second long press on the same row must not mark it again, so the confirmation counts
        // one message.
        threads.getOnItemLongClickListener().onItemLongClick(threads, null, 0, 0);
        assertEquals("Are you sure you want to delete 1 message(s)?", alertOf(() -> inbox.get().createAction(null)));
    }
}
