/*
 * An alert that asks for location permission, with its body text and button contents switched by
 * one flag. Before any request it asks for the permission; after a refusal it points to the system
 * settings. It navigates nowhere itself: the caller decides what onConfirm does in each state. An
 * outside tap or back press goes to onDismiss, like the cancel button.
 */
package com.DP.DetectionProcedure.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Says why location is needed; after a refusal ([denied]) its confirm leads to the settings. */
@Composable
fun PermissionExplainDialog(
    denied: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Both buttons take prebuilt content lambdas from PermissionExplainDialogComposableSingletons,
    // chosen by denied, instead of building their Text inline.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("需要位置权限") },
        text = {
            Text(
                if (denied) "位置权限已被拒绝，无法检测速度。请在系统设置中为本应用开启位置权限。"
                else "检测速度需要通过定位获取您的实时位置和速度，请允许位置权限。"
            )
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                content = if (denied) PermissionExplainDialogComposableSingletons.deniedCancelButtonText
                else PermissionExplainDialogComposableSingletons.cancelButtonText
            )
        },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                content = if (denied) PermissionExplainDialogComposableSingletons.deniedConfirmButtonText
                else PermissionExplainDialogComposableSingletons.confirmButtonText
            )
        }
    )
}
