/*
 * Declares the Room database over matches, stages and stage logs at schema version 1, without an
 * exported schema; matchDao is its only accessor.
 */
package ru.telvoza.ipscstat.app.data

import androidx.room.Database
import androidx.room.RoomDatabase
import ru.telvoza.ipscstat.app.data.dao.MatchDao
import ru.telvoza.ipscstat.app.data.entity.MatchEntity
import ru.telvoza.ipscstat.app.data.entity.StageEntity
import ru.telvoza.ipscstat.app.data.entity.StageLogEntity

@Database(entities = [MatchEntity::class, StageEntity::class, StageLogEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun matchDao(): MatchDao
}
