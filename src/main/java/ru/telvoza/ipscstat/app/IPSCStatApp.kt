/*
 * Creates the single AppContainer in onCreate and passes this Application to it.
 */
package ru.telvoza.ipscstat.app

import android.app.Application
import ru.telvoza.ipscstat.app.data.AppContainer

class IPSCStatApp : Application() {
    /**
     * Reading this before onCreate has run throws.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
