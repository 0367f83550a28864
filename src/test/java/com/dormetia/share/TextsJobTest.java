package com.dormetia.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.texting.AOVSMSActivity;
import com.dormetia.activities.texting.AOVSMSMessagesActivity;
import com.dormetia.activities.texting.TextingActivity;
import com.dormetia.activities.texting.TextingContactsActivity;
import com.dormetia.db.TextMessage;
import com.dormetia.db.TextMessageDaoImpl;
import com.dormetia.support.TextMessageThread;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

public class TextsJobTest extends ShareJobBase {

    /** The device's contacts: two people with one number each. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                c.addRow(new Object[]{2, "Ben Ortiz", 1});
                c.addRow(new Object[]{1, "Ana Diaz", 1});
                return c;
            }
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                c.addRow(new Object[]{"+1555555012" + args[0]});
                return c;
            }
            return new MatrixCursor(projection == null ? new String[]{"_id"} : projection); // no photos
        }

        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static int indexOf(ListView threads, String from) {
        for (int i = 0; i < threads.getAdapter().getCount(); i++) {
            if (((TextMessageThread) threads.getAdapter().getItem(i)).getFrom().equals(from)) return i;
        }
        throw new AssertionError("no thread " + from);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private String serverTexts() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER.url() + "/res-tful/aovsmsmt?version=0").openConnection();
        c.setRequestProperty("Auth", app.getSession().getAuthorization());
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void threadsSyncOpenReplyAndDelete() throws Exception {
        signIn();
        ActivityController<AOVSMSMessagesActivity> inbox = launch(new Intent(app, AOVSMSMessagesActivity.class));
        ListView threads = inbox.get().findViewById(R.id.listView);
        TextMessageDaoImpl dao = new TextMessageDaoImpl();
        waitFor(() -> threads.getAdapter().getCount() == 2);
        assertEquals(2, dao.unreadCount());

        click(threads, indexOf(threads, "+15555550150"));
        Intent open = nextStarted(AOVSMSActivity.class.getName());
        assertEquals("+15555550150", open.getStringExtra("from"));
        ActivityController<AOVSMSActivity> thread = launch(open);
        waitFor(() -> dao.unreadCount() == 1);
        ListView messages = thread.get().findViewById(R.id.listView);
        assertEquals("Is the blue Civic still available?", ((TextMessage) messages.getAdapter().getItem(0)).getMessage());
        assertEquals("Yes it is, come by any time today.", ((TextMessage) messages.getAdapter().getItem(1)).getMessage());
        ((EditText) thread.get().findViewById(R.id.textMessage)).setText("See you at five.");
        thread.get().sendAction(null);
        waitFor(() -> messages.getAdapter().getCount() == 3);
        View row = messages.getAdapter().getView(2, null, messages);
        assertEquals("See you at five.", ((TextView) row.findViewById(R.id.message)).getText().toString());
        close(thread);

        inbox.pause().resume();
        inbox.get().editAction(null);
        click(threads, indexOf(threads, "+15555550150"));
        inbox.get().createAction(null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Are you sure you want to delete 1 message(s)?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> threads.getAdapter().getCount() == 1);
        assertEquals("+15555550177", dao.getThreads().get(0).getFrom());
        String left = serverTexts();
        assertFalse(left, left.contains("+15555550150"));
        assertTrue(left, left.contains("+15555550177"));
    }

    @Test
    public void textGoesToAContactThroughTheChosenZipwhipId() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        signIn();
        ActivityController<AOVSMSMessagesActivity> inbox = launch(new Intent(app, AOVSMSMessagesActivity.class));
        inbox.get().createAction(null);
        ActivityController<TextingActivity> texting = launch(nextStarted(TextingActivity.class.getName()));
        TextingActivity screen = texting.get();
        assertEquals("Zipwhip ID: harborview-sales", ((TextView) screen.findViewById(R.id.zipwhipText)).getText().toString());
        screen.sendAction(null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Please, provide a phone number to send.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        screen.toAction(null); // a typed number
        ActivityController<TextingContactsActivity> contacts = launch(nextStarted(TextingContactsActivity.class.getName()));
        ((EditText) contacts.get().findViewById(R.id.to)).setText("+15555550188");
        contacts.get().okAction(null);
        texting.pause().resume();
        assertEquals("+15555550188", ((EditText) screen.findViewById(R.id.to)).getText().toString());

        screen.toAction(null); // a contact from the device
        contacts = launch(nextStarted(TextingContactsActivity.class.getName()));
        ListView people = contacts.get().findViewById(R.id.listView);
        waitFor(() -> people.getAdapter().getCount() == 2);
        click(people, 1); // sorted by name: Ana Diaz, Ben Ortiz
        texting.pause().resume();
        assertEquals("+15555550122", ((EditText) screen.findViewById(R.id.to)).getText().toString());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        screen.editZipwhipIdAction(null);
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
        assertEquals(62, text.get("zipwhip_credential_id").getAsInt());
    }
}
