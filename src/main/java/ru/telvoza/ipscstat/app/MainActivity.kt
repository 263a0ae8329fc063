/*
 * Single activity that hosts the whole Compose UI: it takes the app-wide container from the
 * IPSCStatApp application and hands it to the navigation host, themed dark or light to follow the
 * system setting.
 */
package ru.telvoza.ipscstat.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import ru.telvoza.ipscstat.app.ui.navigation.IPSCStatNavHost
import ru.telvoza.ipscstat.app.ui.theme.IPSCStatTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as IPSCStatApp).container
        setContent {
            IPSCStatTheme(darkTheme = isSystemInDarkTheme()) {
                IPSCStatNavHost(container)
            }
        }
    }
}
