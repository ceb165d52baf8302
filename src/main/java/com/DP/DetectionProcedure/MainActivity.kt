/*
 * Builds the app's one Compose tree: a NavHost with five routes that share one activity-scoped
 * SpeedViewModel, and above it the privacy consent dialog until consent is stored. Home's
 * callbacks push the records, statistics, more and privacy routes onto the back stack, and records
 * and statistics pop it to go back. Agreeing writes the flag to PreferencesManager, initializes
 * the ViewModel's location service and hides the dialog. Disagreeing finishes the activity.
 */
package com.DP.DetectionProcedure

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.DP.DetectionProcedure.data.preferences.PreferencesManager
import com.DP.DetectionProcedure.ui.components.PrivacyPolicyDialog
import com.DP.DetectionProcedure.ui.screens.HomeScreen
import com.DP.DetectionProcedure.ui.screens.RecordsScreen
import com.DP.DetectionProcedure.ui.screens.StatisticsScreen
import com.DP.DetectionProcedure.ui.viewmodel.SpeedViewModel

/** The launcher: one SpeedViewModel for all screens, and the privacy consent until it is given. */
class MainActivity : ComponentActivity() {

    /**
     * Created in the activity's ViewModelStore, so it survives configuration changes and every
     * destination below gets this same instance.
     */
    private val viewModel: SpeedViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferencesManager = PreferencesManager.getInstance(this)
        setContent {
            MaterialTheme {
                val navController = rememberNavController()
                // Read from preferences once and then changed only by onAgree, so recompositions
                // never read preferences again. On a launch where the flag is already set, the
                // dialog is never composed.
                var agreed by remember { mutableStateOf(preferencesManager.isPrivacyPolicyAgreed) }
                NavHost(navController, startDestination = "home") {
                    composable("home") {
                        HomeScreen(
                            viewModel = viewModel,
                            onRecords = { navController.navigate("records") },
                            onStatistics = { navController.navigate("statistics") },
                            onMore = { navController.navigate("more") },
                            onPrivacyPolicy = { navController.navigate("privacy") }
                        )
                    }
                    composable("records") { RecordsScreen(viewModel) { navController.popBackStack() } }
                    composable("statistics") { StatisticsScreen(viewModel) { navController.popBackStack() } }
                    composable("more") { MoreScreenDestination(navController) }
                    composable("privacy") { PrivacyPolicyDestination(navController) }
                }
                // The policy screen opened from the dialog is read without the dialog over it.
                val route = navController.currentBackStackEntryAsState().value?.destination?.route
                // The dialog is composed after the NavHost, so it draws over whatever screen is
                // current. With agreed false and route "home" it shows. After onOpenPrivacyPolicy
                // navigates to "privacy" it is dropped, and it shows again as soon as the route is
                // anything else.
                if (!agreed && route != "privacy") {
                    // onAgree stores the flag first, then initializes the location service, and
                    // flips agreed last. The dialog therefore only disappears after both have been
                    // done.
                    PrivacyPolicyDialog(
                        onDisagree = { finish() },
                        onAgree = {
                            preferencesManager.isPrivacyPolicyAgreed = true
                            viewModel.initializeLocationService()
                            agreed = true
                        },
                        onOpenPrivacyPolicy = { navController.navigate("privacy") }
                    )
                }
            }
        }
    }
}
