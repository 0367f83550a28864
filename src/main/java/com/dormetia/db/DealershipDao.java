/*
 * Maps Dealership objects to the DEALERSHIP table for greenDAO. It creates and drops the table,
 * binds entity fields to statement parameters for writes, and turns cursor rows back into
 * entities. Column position is the shared contract. The Properties ordinals, the CREATE column
 * order, the bind indexes (ordinal plus one) and the cursor offsets all follow id,
 * staticPhotosCount, signature, mailSubject.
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
 * DAO for table "DEALERSHIP".
*/
public class DealershipDao extends AbstractDao<Dealership, Long> {

    public static final String TABLENAME = "DEALERSHIP";

    /**
     * Properties of entity Dealership.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, stored in column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property StaticPhotosCount = new Property(1, Integer.class, "staticPhotosCount", false, "STATIC_PHOTOS_COUNT");
        public final static Property Signature = new Property(2, String.class, "signature", false, "SIGNATURE");
        public final static Property MailSubject = new Property(3, String.class, "mailSubject", false, "MAIL_SUBJECT");
    }


    public DealershipDao(DaoConfig config) {
        super(config);
    }
    
    public DealershipDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Adds IF NOT EXISTS only when asked, so a plain create on an existing table fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DEALERSHIP\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"STATIC_PHOTOS_COUNT\" INTEGER," + // 1: staticPhotosCount
                "\"SIGNATURE\" TEXT," + // 2: signature
                "\"MAIL_SUBJECT\" TEXT);"); // 3: mailSubject
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEALERSHIP\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Dealership entity) {
        // Clearing first leaves every null field bound as NULL, so a value from a previously bound
        // entity cannot carry over.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id binds nothing, so SQLite gives the new row its own rowid on insert.
            stmt.bindLong(1, id);
        }
 
        Integer staticPhotosCount = entity.getStaticPhotosCount();
        if (staticPhotosCount != null) {
            // The Integer count is bound as a long and read back with getInt.
            stmt.bindLong(2, staticPhotosCount);
        }
 
        String signature = entity.getSignature();
        if (signature != null) {
            stmt.bindString(3, signature);
        }
 
        String mailSubject = entity.getMailSubject();
        if (mailSubject != null) {
            stmt.bindString(4, mailSubject);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Dealership entity) {
        // Same binding as above, for the platform SQLiteStatement type; the two methods must stay
        // in step.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer staticPhotosCount = entity.getStaticPhotosCount();
        if (staticPhotosCount != null) {
            stmt.bindLong(2, staticPhotosCount);
        }
 
        String signature = entity.getSignature();
        if (signature != null) {
            stmt.bindString(3, signature);
        }
 
        String mailSubject = entity.getMailSubject();
        if (mailSubject != null) {
            stmt.bindString(4, mailSubject);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, and the key sits at offset +
        // 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Dealership readEntity(Cursor cursor, int offset) {
        // For example, at offset 0 a row (7, NULL, "Best", NULL) gives id 7, count null, signature
        // "Best" and subject null.
        Dealership entity = new Dealership(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // staticPhotosCount
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // signature
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // mailSubject
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Dealership entity, int offset) {
        // Fills an existing entity in place, using the same offsets as the constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStaticPhotosCount(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setSignature(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMailSubject(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Dealership entity, long rowId) {
        // Stores the rowid SQLite assigned, so the object now carries its key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Dealership entity) {
        // A null entity gives a null key instead of failing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(Dealership entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets update calls be made on this entity type.
        return true;
    }
    
}
