/*
 * Maps EmailAccount objects to rows of the EMAIL_ACCOUNT table for greenDAO. Properties ties each
 * field to its column index and name, createTable and dropTable manage the table, the two
 * bindValues methods write the three fields into statement slots 1 to 3, and readKey and the two
 * readEntity methods read the same columns back from a cursor starting at an offset. A null id
 * leaves _id unbound so SQLite assigns the rowid, which updateKeyAfterInsert then writes back into
 * the entity.
 */
package com.dormetia.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "EMAIL_ACCOUNT".
*/
public class EmailAccountDao extends AbstractDao<EmailAccount, Long> {

    public static final String TABLENAME = "EMAIL_ACCOUNT";

    /**
     * Properties of entity EmailAccount.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Indexes 0, 1, 2 must follow the column order in createTable; each bind slot is index + 1
         * and each cursor read is offset + index.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Email = new Property(1, String.class, "email", false, "EMAIL");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
    }


    public EmailAccountDao(DaoConfig config) {
        super(config);
    }
    
    public EmailAccountDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left as it is instead of the statement
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"EMAIL_ACCOUNT\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"EMAIL\" TEXT," + // 1: email
                "\"TYPE\" TEXT);"); // 2: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EMAIL_ACCOUNT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, EmailAccount entity) {
        // Clearing is needed because a reused statement would otherwise keep an earlier entity's
        // value in any slot skipped below for a null field.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 NULL, and for an INTEGER PRIMARY KEY column SQLite then
            // assigns the next rowid.
            stmt.bindLong(1, id);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(2, email);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, EmailAccount entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(2, email);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, so the key column is at
        // offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public EmailAccount readEntity(Cursor cursor, int offset) {
        // A NULL column becomes a null field; the arguments follow the constructor order id,
        // email, type.
        EmailAccount entity = new EmailAccount(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // email
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // type
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, EmailAccount entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEmail(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(EmailAccount entity, long rowId) {
        // _id is the INTEGER PRIMARY KEY, so the rowid SQLite assigned is the id and is stored
        // back in the entity.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(EmailAccount entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(EmailAccount entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
