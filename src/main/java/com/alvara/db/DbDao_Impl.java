/*
 * Stores and reads Mod records in the SQLite table mod through Room. The constructor builds two
 * reusable statement adapters over the given database: one writes all sixteen columns of a Mod
 * with INSERT OR REPLACE, the other deletes a row by its url. insert and delete each run their
 * adapter inside a transaction of their own, while getFavs and getItem run SELECT queries and
 * rebuild Mod objects one column at a time. The fav flag is stored as an integer, and the
 * downloads and images lists as text made by the shared DataConverter, so writes and reads must
 * use matching conversions.
 */
package com.alvara.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.alvara.model.Download;
import com.alvara.model.Image;
import com.alvara.model.Mod;

import java.util.ArrayList;
import java.util.List;

public final class DbDao_Impl extends DbDao {
  /**
   * Database that every query and transaction in this class runs against; it is passed in by the
   * caller and never replaced.
   */
  private final RoomDatabase __db;

  /**
   * Reused for every insert; the placeholders it binds, 1 to 16, must stay in the same order as
   * the column list in its query.
   */
  private final EntityInsertionAdapter<Mod> __insertionAdapterOfMod;

  /**
   * Reused for every delete; it binds only the url, so no other field of the Mod passed in affects
   * which row goes.
   */
  private final EntityDeletionOrUpdateAdapter<Mod> __deletionAdapterOfMod;

  /**
   * One converter instance serves both writes and reads, turning the downloads and images lists
   * into the text stored in their columns and back.
   */
  private final DataConverter __dataConverter = new DataConverter();

  public DbDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // With OR REPLACE, inserting a Mod whose row clashes with an existing one on a unique or
    // primary key removes the old row first, so insert also works as an update.
    this.__insertionAdapterOfMod = new EntityInsertionAdapter<Mod>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `mod` (`title`,`image`,`category`,`post`,`views`,`rates`,`patch`,`fav`,`type`,`cookie`,`downloads`,`images`,`support`,`url`,`text`,`position`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Mod value) {
        if (value.getTitle() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getTitle());
        }
        if (value.getImage() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getImage());
        }
        if (value.getCategory() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCategory());
        }
        if (value.getPost() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPost());
        }
        if (value.getViews() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getViews());
        }
        if (value.getRates() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getRates());
        }
        if (value.getPatch() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPatch());
        }
        // fav has no null case: true is stored as 1 and false as 0, the integer form that getFavs
        // and getItem read back with != 0.
        final int _tmp;
        _tmp = value.getFav() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        if (value.getType() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getType());
        }
        if (value.getCookie() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getCookie());
        }
        final String _tmp_1;
        _tmp_1 = __dataConverter.fromDownloads(value.getDownloads());
        if (_tmp_1 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __dataConverter.fromImages(value.getImages());
        if (_tmp_2 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_2);
        }
        if (value.getSupport() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSupport());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getUrl());
        }
        if (value.getText() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getText());
        }
        // position is a primitive int, so it is always bound, widened to a long, and never as
        // NULL.
        stmt.bindLong(16, value.getPosition());
      }
    };
    this.__deletionAdapterOfMod = new EntityDeletionOrUpdateAdapter<Mod>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `mod` WHERE `url` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Mod value) {
        // A null url binds NULL, and since url = NULL is never true in SQL, such a delete removes
        // no row.
        if (value.getUrl() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUrl());
        }
      }
    };
  }

  @Override
  public void insert(final Mod item) {
    // The method must not run inside a suspending transaction, which this assert checks first. The
    // write then runs in a transaction of its own.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMod.insert(item);
      // Reached only if the insert returns normally; if it throws, the flag stays unset and
      // endTransaction rolls the change back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Mod item) {
    // Same transaction pattern as insert. Deleting a Mod whose url matches no row changes nothing
    // and still commits.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMod.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Mod> getFavs() {
    // Reads every row of mod, with no WHERE clause and no ORDER BY, so the list comes back in
    // whatever order SQLite returns; an empty table gives an empty list.
    final String _sql = "SELECT * FROM mod";
    // Taken from Room's shared statement pool with no arguments; the finally block releases it
    // back to the pool even if reading throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column's position is looked up by name once, before the loop, so the table's column
      // order does not matter; a missing column throws IllegalArgumentException rather than
      // letting the code read the wrong data.
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfPost = CursorUtil.getColumnIndexOrThrow(_cursor, "post");
      final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
      final int _cursorIndexOfRates = CursorUtil.getColumnIndexOrThrow(_cursor, "rates");
      final int _cursorIndexOfPatch = CursorUtil.getColumnIndexOrThrow(_cursor, "patch");
      final int _cursorIndexOfFav = CursorUtil.getColumnIndexOrThrow(_cursor, "fav");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfCookie = CursorUtil.getColumnIndexOrThrow(_cursor, "cookie");
      final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
      final int _cursorIndexOfImages = CursorUtil.getColumnIndexOrThrow(_cursor, "images");
      final int _cursorIndexOfSupport = CursorUtil.getColumnIndexOrThrow(_cursor, "support");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      // Sized to the row count up front so the list does not have to grow while it fills.
      final List<Mod> _result = new ArrayList<Mod>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Mod _item;
        _item = new Mod();
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        _item.setImage(_tmpImage);
        final String _tmpCategory;
        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
        _item.setCategory(_tmpCategory);
        final String _tmpPost;
        _tmpPost = _cursor.getString(_cursorIndexOfPost);
        _item.setPost(_tmpPost);
        final String _tmpViews;
        _tmpViews = _cursor.getString(_cursorIndexOfViews);
        _item.setViews(_tmpViews);
        final String _tmpRates;
        _tmpRates = _cursor.getString(_cursorIndexOfRates);
        _item.setRates(_tmpRates);
        final String _tmpPatch;
        _tmpPatch = _cursor.getString(_cursorIndexOfPatch);
        _item.setPatch(_tmpPatch);
        final boolean _tmpFav;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfFav);
        // Any nonzero stored value reads back as true; for example, 1 gives true and 0 gives
        // false.
        _tmpFav = _tmp != 0;
        _item.setFav(_tmpFav);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpCookie;
        _tmpCookie = _cursor.getString(_cursorIndexOfCookie);
        _item.setCookie(_tmpCookie);
        final ArrayList<Download> _tmpDownloads;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfDownloads);
        // The text from the downloads column, which may be null, is rebuilt into a list by the
        // same converter that wrote it.
        _tmpDownloads = __dataConverter.toDownloads(_tmp_1);
        _item.setDownloads(_tmpDownloads);
        final ArrayList<Image> _tmpImages;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfImages);
        _tmpImages = __dataConverter.toImages(_tmp_2);
        _item.setImages(_tmpImages);
        final String _tmpSupport;
        _tmpSupport = _cursor.getString(_cursorIndexOfSupport);
        _item.setSupport(_tmpSupport);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        final String _tmpText;
        _tmpText = _cursor.getString(_cursorIndexOfText);
        _item.setText(_tmpText);
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _item.setPosition(_tmpPosition);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to the pool, both on a normal return
      // and when an exception is thrown.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Mod getItem(final String id) {
    // Looks up one Mod by the url column, the same key that delete matches on.
    final String _sql = "SELECT * FROM mod WHERE url =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL; since url = NULL matches nothing, the method then returns null.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfPost = CursorUtil.getColumnIndexOrThrow(_cursor, "post");
      final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
      final int _cursorIndexOfRates = CursorUtil.getColumnIndexOrThrow(_cursor, "rates");
      final int _cursorIndexOfPatch = CursorUtil.getColumnIndexOrThrow(_cursor, "patch");
      final int _cursorIndexOfFav = CursorUtil.getColumnIndexOrThrow(_cursor, "fav");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfCookie = CursorUtil.getColumnIndexOrThrow(_cursor, "cookie");
      final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
      final int _cursorIndexOfImages = CursorUtil.getColumnIndexOrThrow(_cursor, "images");
      final int _cursorIndexOfSupport = CursorUtil.getColumnIndexOrThrow(_cursor, "support");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final Mod _result;
      // Only the first matching row is read, and any further rows with the same url are ignored;
      // when nothing matches, the result is null.
      if(_cursor.moveToFirst()) {
        _result = new Mod();
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _result.setTitle(_tmpTitle);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        _result.setImage(_tmpImage);
        final String _tmpCategory;
        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
        _result.setCategory(_tmpCategory);
        final String _tmpPost;
        _tmpPost = _cursor.getString(_cursorIndexOfPost);
        _result.setPost(_tmpPost);
        final String _tmpViews;
        _tmpViews = _cursor.getString(_cursorIndexOfViews);
        _result.setViews(_tmpViews);
        final String _tmpRates;
        _tmpRates = _cursor.getString(_cursorIndexOfRates);
        _result.setRates(_tmpRates);
        final String _tmpPatch;
        _tmpPatch = _cursor.getString(_cursorIndexOfPatch);
        _result.setPatch(_tmpPatch);
        final boolean _tmpFav;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfFav);
        _tmpFav = _tmp != 0;
        _result.setFav(_tmpFav);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _result.setType(_tmpType);
        final String _tmpCookie;
        _tmpCookie = _cursor.getString(_cursorIndexOfCookie);
        _result.setCookie(_tmpCookie);
        final ArrayList<Download> _tmpDownloads;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfDownloads);
        _tmpDownloads = __dataConverter.toDownloads(_tmp_1);
        _result.setDownloads(_tmpDownloads);
        final ArrayList<Image> _tmpImages;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfImages);
        _tmpImages = __dataConverter.toImages(_tmp_2);
        _result.setImages(_tmpImages);
        final String _tmpSupport;
        _tmpSupport = _cursor.getString(_cursorIndexOfSupport);
        _result.setSupport(_tmpSupport);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _result.setUrl(_tmpUrl);
        final String _tmpText;
        _tmpText = _cursor.getString(_cursorIndexOfText);
        _result.setText(_tmpText);
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _result.setPosition(_tmpPosition);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
