/*
 * Sets up the greenDAO schema at version 6 with four entity tables: Dealership, TutorialMetric,
 * EmailAccount and TextMessage. The constructor registers each DAO class, which builds the config
 * map that newSession hands to DaoSession. The open helpers create the tables on a fresh database
 * through createAllTables, and DevOpenHelper rebuilds them on any version change. newDevSession
 * chains the steps: helper, writable database, master, then session.
 */
package com.dormetia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 6): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Both helpers pass this value to the database. Raising it makes an existing database go
     * through onUpgrade, which with DevOpenHelper erases all rows.
     */
    public static final int SCHEMA_VERSION = 6;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        DealershipDao.createTable(db, ifNotExists);
        TutorialMetricDao.createTable(db, ifNotExists);
        EmailAccountDao.createTable(db, ifNotExists);
        TextMessageDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        DealershipDao.dropTable(db, ifExists);
        TutorialMetricDao.dropTable(db, ifExists);
        EmailAccountDao.dropTable(db, ifExists);
        TextMessageDao.dropTable(db, ifExists);
    }
    
    /**
     * Creates the tables on first open and leaves onUpgrade to subclasses.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // With ifNotExists set to false, the plain CREATE TABLE statements fail if any of the
            // tables already exists.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists is true so that a missing table does not stop the drop. onCreate then
            // rebuilds every table empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public static DaoSession newDevSession(Context context, String name) {
        // Each call opens a new helper and a new writable database.
        Database db = new DevOpenHelper(context, name).getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    /**
     * Registration order matches the table lists above. A DAO not registered here has no config in
     * daoConfigMap for DaoSession to clone.
     */
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(DealershipDao.class);
        registerDaoClass(TutorialMetricDao.class);
        registerDaoClass(EmailAccountDao.class);
        registerDaoClass(TextMessageDao.class);
    }

    public DaoSession newSession() {
        // The default session caches entities in a session-wide identity scope.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
