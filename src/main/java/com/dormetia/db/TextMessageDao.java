/*
 * Maps TextMessage objects to rows of the TEXT_MESSAGE table for greenDAO. Properties gives each
 * field's column index and name, createTable and dropTable manage the table, the two bindValues
 * methods write the seven fields into statement slots 1 to 7, and readKey and the two readEntity
 * methods read the same columns back from a cursor starting at an offset. The id is the row key: a
 * null id lets SQLite assign the rowid, which updateKeyAfterInsert writes back into the entity.
 * read is the only column that never holds NULL.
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
 * DAO for table "TEXT_MESSAGE".
*/
public class TextMessageDao extends AbstractDao<TextMessage, Long> {

    public static final String TABLENAME = "TEXT_MESSAGE";

    /**
     * Properties of entity TextMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names. FROM and TO are SQL words,
     * so the number columns are named FROM_NUMBER and TO_NUMBER.
     */
    public static class Properties {
        /**
         * Indexes 0 to 6 must stay in the column order of createTable; each bind slot is index + 1
         * and each cursor read is offset + index, so a new column needs all three updated
         * together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property From = new Property(1, String.class, "from", false, "FROM_NUMBER");
        public final static Property To = new Property(2, String.class, "to", false, "TO_NUMBER");
        public final static Property Type = new Property(3, String.class, "type", false, "TYPE");
        public final static Property Message = new Property(4, String.class, "message", false, "MESSAGE");
        public final static Property DateWhen = new Property(5, String.class, "dateWhen", false, "DATE_WHEN");
        /**
         * read is a primitive int, so unlike every other field it is never null and has no null
         * check in the methods below.
         */
        public final static Property Read = new Property(6, int.class, "read", false, "READ");
    }


    public TextMessageDao(DaoConfig config) {
        super(config);
    }
    
    public TextMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // READ is declared NOT NULL, which the unconditional bind of read keeps satisfied; every
        // other column accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"TEXT_MESSAGE\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"FROM_NUMBER\" TEXT," + // 1: from
                "\"TO_NUMBER\" TEXT," + // 2: to
                "\"TYPE\" TEXT," + // 3: type
                "\"MESSAGE\" TEXT," + // 4: message
                "\"DATE_WHEN\" TEXT," + // 5: dateWhen
                "\"READ\" INTEGER NOT NULL );"); // 6: read
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist is an SQL error and execSQL
        // fails.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TEXT_MESSAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TextMessage entity) {
        // Clearing is needed because a reused statement would otherwise keep an earlier message's
        // value in any slot skipped below for a null field.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 NULL, and SQLite then assigns the next rowid for the INTEGER
            // PRIMARY KEY.
            stmt.bindLong(1, id);
        }
 
        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(2, from);
        }
 
        String to = entity.getTo();
        if (to != null) {
            stmt.bindString(3, to);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(5, message);
        }
 
        String dateWhen = entity.getDateWhen();
        if (dateWhen != null) {
            // dateWhen is stored as the text the entity holds, without parsing.
            stmt.bindString(6, dateWhen);
        }
        // Bound with no null check, so a new message with read 0 still fills the NOT NULL column.
        stmt.bindLong(7, entity.getRead());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TextMessage entity) {
        // Same binding as above for Android's SQLiteStatement; keep both methods in step with the
        // column list.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(2, from);
        }
 
        String to = entity.getTo();
        if (to != null) {
            stmt.bindString(3, to);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(5, message);
        }
 
        String dateWhen = entity.getDateWhen();
        if (dateWhen != null) {
            stmt.bindString(6, dateWhen);
        }
        stmt.bindLong(7, entity.getRead());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public TextMessage readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor order id, from, to, type, message, dateWhen, read; a
        // NULL text column becomes null, while READ is read directly with getInt.
        TextMessage entity = new TextMessage(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // from
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // to
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // type
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // message
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // dateWhen
            cursor.getInt(offset + 6) // read
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TextMessage entity, int offset) {
        // Fills an existing entity in place, setting every field so nothing from its earlier state
        // survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFrom(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTo(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMessage(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDateWhen(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRead(cursor.getInt(offset + 6));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(TextMessage entity, long rowId) {
        // Since _id is the INTEGER PRIMARY KEY, the assigned rowid is the message id and is stored
        // back in the entity.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TextMessage entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(TextMessage entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True lets greenDAO update a stored message in place by its key.
        return true;
    }
    
}
