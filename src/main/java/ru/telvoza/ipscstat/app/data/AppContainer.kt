/*
 * Builds the app's shared objects once from the application context: the Room database, media
 * store, repository, Atlima service and exporter. Repository and exporter share one
 * MatchMediaStore, so database and mediaStore must be declared before them.
 */
package ru.telvoza.ipscstat.app.data

import android.content.Context
import androidx.room.Room
import java.io.File
import ru.telvoza.ipscstat.app.atlima.AtlimaService
import ru.telvoza.ipscstat.app.export.MatchExporter

class AppContainer(context: Context) {
    /**
     * Keeping only the application context stops the container from holding an Activity.
     */
    private val appContext = context.applicationContext

    val cacheDir: File = appContext.cacheDir

    val database: AppDatabase = Room.databaseBuilder(
        appContext,
        AppDatabase::class.java,
        "ipsc-stat.db",
    ).fallbackToDestructiveMigration().build()

    val mediaStore: MatchMediaStore = MatchMediaStore(appContext)
    val repository: MatchRepository = MatchRepository(database.matchDao(), mediaStore)
    val atlimaService: AtlimaService = AtlimaService()
    val exporter: MatchExporter = MatchExporter(mediaStore)
}
