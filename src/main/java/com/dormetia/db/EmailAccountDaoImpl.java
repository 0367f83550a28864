package com.dormetia.db;

import com.dormetia.App;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored email accounts, reached through the app's shared DaoSession.
 */
public class EmailAccountDaoImpl {

    private EmailAccountDao dao;

    public EmailAccountDaoImpl() {

        // The App's DaoSession must be ready before this is constructed.
        DaoSession daoSession = App.getInstance().getDaoSession();

        dao = daoSession.getEmailAccountDao();
    }

    public List<EmailAccount> fetchAll() {

        return dao.loadAll();
    }

    /**
     * Deletes every stored account.
     */
    public void removeAll() {

        dao.deleteAll();
    }

    /**
     * Stores an account as the server sent it. The server id is the key, so an account already
     * stored is replaced.
     */
    public void commit(EmailAccount account) {

        dao.insertOrReplace(account);
    }

    /**
     * Stores an account the server has just added, under the id it returned.
     */
    public void save(long id, String email, String type) {

        dao.insertOrReplace(new EmailAccount(id, email, type));
    }

    /**
     * The email_accounts array of the sign-in reply is the user's full list, so it replaces the
     * stored accounts. Items are read before anything is deleted; a malformed item throws and
     * leaves the stored accounts as they were.
     */
    public void saveFromJson(JSONArray array) throws JSONException {

        List<EmailAccount> accounts = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // A missing or non-numeric id throws. An email or type that is absent or JSON null is
            // stored as null.
            accounts.add(new EmailAccount(object.getLong("id"),
                    object.isNull("email") ? null : object.getString("email"),
                    object.isNull("type") ? null : object.getString("type")));
        }

        // An empty array leaves no accounts stored.
        dao.deleteAll();
        dao.insertOrReplaceInTx(accounts);
    }
}
