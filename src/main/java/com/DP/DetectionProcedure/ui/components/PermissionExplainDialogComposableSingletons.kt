package com.DP.DetectionProcedure.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Holds the dialog's button labels as RowScope content built once, one pair for the first request
 * and one for after a refusal. Only the confirm text uses Medium weight.
 */
object PermissionExplainDialogComposableSingletons {
    // 取消按钮文本
    internal val cancelButtonText: @Composable (RowScope.() -> Unit) =  {
        Text(
            text = "取消",
            fontSize = 15.sp
        )
    }
    
    // 确定按钮文本
    internal val confirmButtonText: @Composable (RowScope.() -> Unit) =  {
        Text(
            text = "确定",
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
    
    // 取消按钮文本
    internal val deniedCancelButtonText: @Composable (RowScope.() -> Unit) =  {
        Text(
            text = "取消",
            fontSize = 15.sp
        )
    }
    
    // 确定按钮文本
    internal val deniedConfirmButtonText: @Composable (RowScope.() -> Unit) =  {
        Text(
            text = "确定",
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
