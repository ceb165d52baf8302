package com.DP.DetectionProcedure.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * PrivacyPolicyDialog 组件的 Compose 单例
 */
object PrivacyPolicyDialogComposableSingletons {
    
    /**
     * 隐私政策弹窗中"不同意并退出"按钮的文本组件
     */
    internal val disagreeButtonText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "不同意并退出",
            fontSize = 14.sp,
            maxLines = 1
        )
    }
    
    /**
     * 隐私政策弹窗中"同意并开始"按钮的文本组件
     */
    internal val agreeButtonText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "同意并开始",
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
    }
}
