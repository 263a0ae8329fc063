package ru.telvoza.ipscstat.app.data

import androidx.room.RoomDatabase
import ru.telvoza.ipscstat.app.data.dao.MatchDao

abstract class AppDatabase : RoomDatabase() {
    abstract fun matchDao(): MatchDao
}
