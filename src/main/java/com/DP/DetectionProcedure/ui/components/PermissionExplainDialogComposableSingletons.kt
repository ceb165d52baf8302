package com.DP.DetectionProcedure.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Holds the dialog's button labels as RowScope content built once. Odd-numbered lambdas show the
 * cancel text and even-numbered ones the confirm text. Only the confirm text uses Medium weight.
 */
object PermissionExplainDialogComposableSingletons {
    // 取消按钮文本
    internal val lambda_1: @Composable (RowScope.() -> Unit) =  {
        Text(
            text = "取消",
            fontSize = 15.sp
        )
    }
    
    // 确定按钮文本
    internal val lambda_2: @Composable (RowScope.() -> Unit) =  {
        Text(
            text = "确定",
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
    
    // 取消按钮文本
    internal val lambda_3: @Composable (RowScope.() -> Unit) =  {
        Text(
            text = "取消",
            fontSize = 15.sp
        )
    }
    
    // 确定按钮文本
    internal val lambda_4: @Composable (RowScope.() -> Unit) =  {
        Text(
            text = "确定",
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
