/*
 * Keeps a list of users, unique by username, and persists the whole object to a private app file
 * with Java serialization. load reads it back, deletes an unreadable file and then returns an
 * empty instance. save writes on a new background thread. addUser and removeUser are synchronized
 * on this object, the same lock save holds while writing.
 */
package com.dormetia.support;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class SignedUsers implements Serializable {
    private static final String TAG = SignedUsers.class.getSimpleName();
    private final static String FILE_NAME = "signed_users";

    /**
     * A live list: getUsers returns it directly, and setUsers replaces it without any username
     * check.
     */
    private List<User> users = new ArrayList<>();

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public synchronized void addUser(User user) {
        // Duplicates are judged by username, so a second User with the same username is ignored.
        if (!containsUser(user)) this.users.add(user);
    }

    public synchronized void removeUser(User user) {
        // Removes the stored instance with the matching username, so a different object carrying
        // that username still removes the entry.
        User found = findByUsername(user.getUsername());

        if (found != null) this.users.remove(found);
    }

    public User findByUsername(String username) {
        for (User user : this.users) {
            // Exact, case-sensitive match; the first match wins.
            if (user.getUsername().equals(username)) return user;
        }

        return null;
    }

    public boolean containsUser(User user) {
        for (User signedUser : this.users) {
            if (signedUser.getUsername().equals(user.getUsername())) return true;
        }

        return false;
    }

    /**
     * Writes on a background thread while holding this object's lock, so adds, removes and other
     * saves wait until the file is written; a ConcurrentModificationException is still caught and
     * logged.
     */
    public void save(final Context context) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (SignedUsers.this) {
                    FileOutputStream fos = null;
                    ObjectOutputStream os = null;

                    try {
                        // MODE_PRIVATE replaces the file's contents on each save, so the file
                        // holds only the latest snapshot.
                        fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
                        os = new ObjectOutputStream(fos);

                        // Serializes the whole object graph, so each User must be serializable;
                        // otherwise writeObject throws an IOException that is only logged.
                        os.writeObject(SignedUsers.this);
                    } catch (IOException ex) {
                        Log.e(TAG, null, ex);
                    } catch (ConcurrentModificationException ex) {
                        Log.e(TAG, "There was a problem saving at this time.", ex);
                    } finally {
                        try {
                            if (os != null) os.close();
                            if (fos != null) fos.close();
                        } catch (Exception ex) {
                            Log.e(TAG, null, ex);
                        }
                    }
                }
            }
        });

        thread.setName(TAG);
        thread.start();
    }

    public static SignedUsers load(Context context) {
        FileInputStream fis = null;
        ObjectInputStream is = null;

        try {
            fis = context.openFileInput(FILE_NAME);
            is = new ObjectInputStream(fis);

            return (SignedUsers) is.readObject();
        } catch (FileNotFoundException ex) {
            // A missing file is the normal first-run case: it is logged, nothing is deleted, and
            // an empty instance is returned.
            Log.e(TAG, "Arquivo não foi encontrado. Provavelmente é a primeira vez que será salvo.");
        } catch (IOException ex) {
            Log.e(TAG, null, ex);
            // The unreadable file is deleted, so the next load finds no file and returns an empty
            // instance.
            context.deleteFile(FILE_NAME);
        } catch (ClassNotFoundException ex) {
            Log.e(TAG, null, ex);
            context.deleteFile(FILE_NAME);
        } catch (Exception ex) {
            Log.e(TAG, null, ex);
            context.deleteFile(FILE_NAME);
        } finally {
            try {
                if (is != null) is.close();
                if (fis != null) fis.close();
            } catch (Exception ex) {
                Log.e(TAG, null, ex);
            }
        }

        // Every failure path ends here with a new empty instance.
        return new SignedUsers();
    }
}
