package com.DP.DetectionProcedure

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.DP.DetectionProcedure.ui.screens.MoreScreen

/** Navigation content for the More screen; going back pops the back stack. */
@Composable
internal fun MoreScreenDestination(
    navController: NavHostController,
) {
    // popBackStack returns false when nothing is left to pop; that result is ignored, so back does
    // nothing then.
    MoreScreen(onBack = { navController.popBackStack() })
}
