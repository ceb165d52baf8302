package com.DP.DetectionProcedure

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.DP.DetectionProcedure.ui.screens.PrivacyPolicyScreen

/** Navigation content for the privacy policy screen; going back pops the back stack. */
@Composable
internal fun PrivacyPolicyDestination(
    navController: NavHostController,
) {
    // The NavHostController is not handed to the screen; only the back callback can touch
    // navigation from here.
    PrivacyPolicyScreen(onBack = { navController.popBackStack() })
}
