/*
 * Room DAO for the mod table. It looks up items by id and lists favourites, and its insert uses
 * REPLACE, so an existing id is overwritten.
 */
package com.alvara.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.alvara.model.Mod

@Dao
abstract class DbDao {
    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM mod WHERE id = :id")
    abstract fun getItem(id: String): Mod?

    @Query("SELECT * FROM mod WHERE fav = 1")
    abstract fun getFavs(): List<Mod>?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(item: Mod)

    /**
     * Room matches the row to delete by the entity's primary key.
     */
    @Delete
    abstract fun delete(item: Mod)


}
