/*
 * Builds the app's navigation graph, starting at onboarding or the match list depending on a saved
 * flag, and wires each screen's callbacks to navigation calls. Each destination builds its view
 * model through a factory that passes in the shared container and, where the route has one, the
 * Long id parsed from the route. Export callbacks receive a zip File and pass it to shareZip,
 * which needs a FileProvider registered under the package name plus ".fileprovider". Onboarding
 * and logout write the same preference key that chooses the start destination.
 */
package ru.telvoza.ipscstat.app.ui.navigation

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import java.io.File
import ru.telvoza.ipscstat.app.data.AppContainer
import ru.telvoza.ipscstat.app.ui.screens.AddMatchScreen
import ru.telvoza.ipscstat.app.ui.screens.AddMatchViewModel
import ru.telvoza.ipscstat.app.ui.screens.MatchDetailScreen
import ru.telvoza.ipscstat.app.ui.screens.MatchDetailViewModel
import ru.telvoza.ipscstat.app.ui.screens.MatchListScreen
import ru.telvoza.ipscstat.app.ui.screens.MatchListViewModel
import ru.telvoza.ipscstat.app.ui.screens.OnboardingScreen
import ru.telvoza.ipscstat.app.ui.screens.StageLogScreen
import ru.telvoza.ipscstat.app.ui.screens.StageLogViewModel
import ru.telvoza.ipscstat.app.ui.screens.TrainingScreen
import ru.telvoza.ipscstat.app.ui.screens.TrainingViewModel

@Composable
fun IPSCStatNavHost(container: AppContainer) {
    val navController = rememberNavController()
    val ctx = LocalContext.current
    // remember keeps the preferences object across recompositions instead of looking it up each
    // time.
    val prefs = remember { ctx.getSharedPreferences("ipsc_stat", Context.MODE_PRIVATE) }
    // This is a plain read, not Compose state, so writing the flag later does not recompose this
    // function; the callbacks navigate explicitly instead.
    val onboardingDone = prefs.getBoolean("onboarding_done", false)
    NavHost(
        navController = navController,
        startDestination = if (onboardingDone) Routes.MATCH_LIST else Routes.ONBOARDING,
    ) {
        // Finishing onboarding saves the flag with apply(), which writes asynchronously, then pops
        // onboarding inclusively so Back from the list does not return to it.
        composable(Routes.ONBOARDING) {
            OnboardingScreen(
                onDone = {
                    prefs.edit().putBoolean("onboarding_done", true).apply()
                    navController.navigate(Routes.MATCH_LIST) { popUpTo(Routes.ONBOARDING) { inclusive = true } }
                },
            )
        }
        composable(Routes.MATCH_LIST) {
            // Without a key, the view model belongs to this back stack entry, and the factory runs
            // only when the entry has none yet.
            val vm: MatchListViewModel = viewModel(factory = viewModelFactory { MatchListViewModel(container) })
            // Training matches open their own screen; logout clears the flag and replaces the list
            // with onboarding, so Back from it leaves the app.
            MatchListScreen(
                viewModel = vm,
                onOpenMatch = { item ->
                    if (item.match.isTraining) navController.navigate(Routes.training(item.match.id))
                    else navController.navigate(Routes.match(item.match.id))
                },
                onAddMatch = { navController.navigate(Routes.ADD_MATCH) },
                onStartTraining = {
                    vm.startTraining { id -> navController.navigate(Routes.training(id)) }
                },
                onExport = { id ->
                    vm.export(id) { file -> shareZip(ctx, file) }
                },
                onLogout = {
                    prefs.edit().putBoolean("onboarding_done", false).apply()
                    navController.navigate(Routes.ONBOARDING) { popUpTo(Routes.MATCH_LIST) { inclusive = true } }
                },
            )
        }
        composable(Routes.ADD_MATCH) {
            val vm: AddMatchViewModel = viewModel(factory = viewModelFactory { AddMatchViewModel(container) })
            AddMatchScreen(
                viewModel = vm,
                onBack = { navController.popBackStack() },
                onCreated = { id ->
                    navController.navigate(Routes.match(id)) { popUpTo(Routes.MATCH_LIST) }
                },
            )
        }
        composable(
            Routes.MATCH,
            arguments = listOf(navArgument("matchId") { type = NavType.LongType }),
        ) { entry ->
            val id = entry.arguments!!.getLong("matchId")
            // Including the id in the key gives each match its own view model, so the factory's
            // captured id always matches the one it was created for.
            val vm: MatchDetailViewModel = viewModel(
                key = "match-$id",
                factory = viewModelFactory { MatchDetailViewModel(container, id) },
            )
            MatchDetailScreen(
                viewModel = vm,
                onBack = { navController.popBackStack() },
                onStage = { stageId -> navController.navigate(Routes.stage(stageId)) },
                onExport = {
                    vm.export { file -> shareZip(ctx, file) }
                },
            )
        }
        // Training routes reuse the argument name "matchId"; this name must match the placeholder
        // in Routes.TRAINING.
        composable(
            Routes.TRAINING,
            arguments = listOf(navArgument("matchId") { type = NavType.LongType }),
        ) { entry ->
            val id = entry.arguments!!.getLong("matchId")
            val vm: TrainingViewModel = viewModel(
                key = "training-$id",
                factory = viewModelFactory { TrainingViewModel(container, id) },
            )
            TrainingScreen(
                viewModel = vm,
                onBack = { navController.popBackStack() },
                onStage = { stageId -> navController.navigate(Routes.stage(stageId)) },
                onExport = { vm.export { file -> shareZip(ctx, file) } },
            )
        }
        composable(
            Routes.STAGE,
            arguments = listOf(navArgument("stageId") { type = NavType.LongType }),
        ) { entry ->
            val stageId = entry.arguments!!.getLong("stageId")
            // Stage view models are keyed by stage id, so opening a different stage creates a
            // separate instance.
            val vm: StageLogViewModel =
                viewModel(key = "stage-$stageId", factory = viewModelFactory { StageLogViewModel(container, stageId) })
            StageLogScreen(viewModel = vm, onBack = { navController.popBackStack() })
        }
    }
}

/**
 * Converts a private file into a content URI that other apps can read, then offers it through the
 * system share sheet.
 */
private fun shareZip(ctx: Context, file: File) {
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "application/zip"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without this flag, the receiving app would be denied access to the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser makes the system ask the user to pick a target app every time, with this text as
    // its title.
    ctx.startActivity(Intent.createChooser(send, "Поделиться результатами"))
}

/**
 * The factory ignores modelClass and casts whatever creator returns. This is correct only because
 * each call site declares the same view model type that its creator builds.
 */
private inline fun <VM : ViewModel> viewModelFactory(crossinline creator: () -> VM): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = creator() as T
    }
