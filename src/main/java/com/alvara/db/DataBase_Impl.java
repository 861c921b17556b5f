/*
 * Supplies Room with the open helper, the invalidation tracker and the DAO for a database with one
 * table, `mod`. createOpenHelper wraps a RoomOpenHelper delegate at version 2. The delegate
 * creates the table and checks on each open that the table on disk matches it. It also passes
 * create, open and destructive-migration events on to the callbacks registered on the builder.
 * getUserDao makes one DbDao_Impl on first use and returns it to every later caller.
 */
package com.alvara.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Written by hand in the form Room's processor generates, which cannot run on this project;
 * Room.databaseBuilder loads it by name. The schema is the one DbDao_Impl writes and reads.
 */
public final class DataBase_Impl extends DataBase {
  /**
   * The field is volatile so that the unlocked read in getUserDao sees either null or a fully
   * built DbDao_Impl.
   */
  private volatile DbDao _dbDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Room compares version 2 with the version stored in the file. When they differ, it runs the
    // configuration's migrations before the schema check below.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // url is the primary key and is NOT NULL, so inserting a row without a url fails. fav and
        // position are also NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mod` (`title` TEXT, `image` TEXT, `category` TEXT, `post` TEXT, `views` TEXT, `rates` TEXT, `patch` TEXT, `fav` INTEGER NOT NULL, `type` TEXT, `cookie` TEXT, `downloads` TEXT, `images` TEXT, `support` TEXT, `url` TEXT NOT NULL, `text` TEXT, `position` INTEGER NOT NULL, PRIMARY KEY(`url`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash stored here must equal the one passed to RoomOpenHelper at the end of this
        // delegate, because Room compares the two on open. A schema change needs both copies
        // changed together.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '33dfb9fcb97db7e4fb89a0745112c17a')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only `mod` is dropped. The callbacks are then told that a destructive migration
        // happened.
        _db.execSQL("DROP TABLE IF EXISTS `mod`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is set and the invalidation tracker is initialised before any user callback
        // runs, so a callback can already use both.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Room removes its FTS sync triggers before migrating. This schema declares no FTS table,
        // so there are none to drop.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      /**
       * Compares the `mod` table found on disk with the one createAllTables makes.
       */
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column takes a name, a type, a not-null flag and a primary key position: 1 for url
        // and 0 for every other column. If the table on disk had url as nullable, its Column would
        // carry notNull false and equals would fail.
        final HashMap<String, TableInfo.Column> _columnsMod = new HashMap<String, TableInfo.Column>(16);
        _columnsMod.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMod.put("image", new TableInfo.Column("image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMod.put("category", new TableInfo.Column("category", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMod.put("post", new TableInfo.Column("post", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMod.put("views", new TableInfo.Column("views", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMod.put("rates", new TableInfo.Column("rates", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMod.put("patch", new TableInfo.Column("patch", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMod.put("fav", new TableInfo.Column("fav", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMod.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMod.put("cookie", new TableInfo.Column("cookie", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMod.put("downloads", new TableInfo.Column("downloads", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMod.put("images", new TableInfo.Column("images", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMod.put("support", new TableInfo.Column("support", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMod.put("url", new TableInfo.Column("url", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMod.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMod.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMod = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMod = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMod = new TableInfo("mod", _columnsMod, _foreignKeysMod, _indicesMod);
        final TableInfo _existingMod = TableInfo.read(_db, "mod");
        // On a mismatch, the result carries the expected and found tables as its message, and Room
        // refuses to open the database.
        if (! _infoMod.equals(_existingMod)) {
          return new RoomOpenHelper.ValidationResult(false, "mod(com.alvara.model.Mod).\n"
                  + " Expected:\n" + _infoMod + "\n"
                  + " Found:\n" + _existingMod);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "33dfb9fcb97db7e4fb89a0745112c17a");
    // The file name comes from the builder's configuration. A null name gives an in-memory
    // database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only `mod` is observed. There are no shadow tables and no views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "mod");
  }

  @Override
  public void clearAllTables() {
    // Room throws here when called on the main thread, unless the builder allowed main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `mod`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run in the finally block, so they also run when the delete
      // fails. VACUUM cannot run inside a transaction: when this call is nested in an outer
      // transaction, the database is still in it after endTransaction, and VACUUM is skipped.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * DbDao_Impl makes its own DataConverter, so the DAO needs no converter from the builder.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // DbDao is listed with no required converters, so the builder does not have to be given any
    // for it.
    _typeConvertersMap.put(DbDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public DbDao getUserDao() {
    // Double-checked locking: the lock is taken only while the DAO is still null, and the null
    // check is repeated inside the lock so two threads cannot both build one.
    if (_dbDao != null) {
      return _dbDao;
    } else {
      synchronized(this) {
        if(_dbDao == null) {
          _dbDao = new DbDao_Impl(this);
        }
        return _dbDao;
      }
    }
  }
}
