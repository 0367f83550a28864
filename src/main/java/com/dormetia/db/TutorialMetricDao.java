/*
 * Maps TutorialMetric objects to rows of TUTORIAL_METRIC for the greenDAO AbstractDao base class.
 * createTable and dropTable manage the schema. bindValues writes an entity's fields into a
 * statement by position, and readKey and the two readEntity methods turn cursor columns back into
 * fields, starting at a given offset. The Properties ordinals, the CREATE TABLE column order, the
 * bind positions (ordinal plus one) and the cursor offsets must all agree, so changing one means
 * changing all of them.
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
 * DAO for table "TUTORIAL_METRIC".
*/
public class TutorialMetricDao extends AbstractDao<TutorialMetric, Long> {

    public static final String TABLENAME = "TUTORIAL_METRIC";

    /**
     * Properties of entity TutorialMetric.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks _id as the primary key; ordinal 0 matches cursor offset 0 and bind
         * position 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TutorialId = new Property(1, int.class, "tutorialId", false, "TUTORIAL_ID");
        public final static Property UserId = new Property(2, int.class, "userId", false, "USER_ID");
        public final static Property HowLong = new Property(3, int.class, "howLong", false, "HOW_LONG");
        /**
         * The column is typed INTEGER in the table because dates are stored as epoch milliseconds.
         */
        public final static Property DateWhen = new Property(4, java.util.Date.class, "dateWhen", false, "DATE_WHEN");
    }


    public TutorialMetricDao(DaoConfig config) {
        super(config);
    }
    
    public TutorialMetricDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table already exists instead
        // of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TUTORIAL_METRIC\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TUTORIAL_ID\" INTEGER NOT NULL ," + // 1: tutorialId
                "\"USER_ID\" INTEGER NOT NULL ," + // 2: userId
                "\"HOW_LONG\" INTEGER NOT NULL ," + // 3: howLong
                "\"DATE_WHEN\" INTEGER);"); // 4: dateWhen
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TUTORIAL_METRIC\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TutorialMetric entity) {
        // Clearing first makes any position this entity leaves unbound NULL, rather than a value
        // bound earlier on the same statement; this matters for a null id or a null date.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves position 1 NULL, so SQLite assigns the INTEGER PRIMARY KEY row id on
        // insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTutorialId());
        stmt.bindLong(3, entity.getUserId());
        stmt.bindLong(4, entity.getHowLong());
 
        java.util.Date dateWhen = entity.getDateWhen();
        if (dateWhen != null) {
            // Dates are stored as milliseconds since the epoch.
            stmt.bindLong(5, dateWhen.getTime());
        }
    }

    /**
     * Same bindings as the DatabaseStatement variant above, for a raw SQLiteStatement; the two
     * must stay identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TutorialMetric entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTutorialId());
        stmt.bindLong(3, entity.getUserId());
        stmt.bindLong(4, entity.getHowLong());
 
        java.util.Date dateWhen = entity.getDateWhen();
        if (dateWhen != null) {
            stmt.bindLong(5, dateWhen.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, so the id sits at offset
        // + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public TutorialMetric readEntity(Cursor cursor, int offset) {
        // The int columns are NOT NULL and are read directly; only id and dateWhen check for NULL,
        // so a NULL DATE_WHEN becomes a null Date rather than the epoch.
        TutorialMetric entity = new TutorialMetric(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // tutorialId
            cursor.getInt(offset + 2), // userId
            cursor.getInt(offset + 3), // howLong
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)) // dateWhen
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TutorialMetric entity, int offset) {
        // Refills an existing entity instead of building a new one, using the same column offsets
        // as the constructor variant.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTutorialId(cursor.getInt(offset + 1));
        entity.setUserId(cursor.getInt(offset + 2));
        entity.setHowLong(cursor.getInt(offset + 3));
        entity.setDateWhen(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(TutorialMetric entity, long rowId) {
        // Copies the row id SQLite returned into the entity, so a later TutorialMetricDaoImpl.save
        // sees a positive id and updates instead of inserting again.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TutorialMetric entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(TutorialMetric entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True lets the base class run updates on rows that already exist.
        return true;
    }
    
}
