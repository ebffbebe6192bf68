package com.brilano.gait.ui.theme

import androidx.compose.ui.graphics.Color

// 亮色调色板（不跟随系统）：浅色底 + 深灰字 + 状态色。

// 背景与表面
val LightBackground = Color(0xFFF4F6F9)        // 浅色底
val LightSurface = Color(0xFFFFFFFF)           // 卡片白
val LightSurfaceVariant = Color(0xFFE4E9EF)
val LightBorder = Color(0xFFC9D1D9)

// Dark* 统一指向亮色（无深色模式）
val DarkBackground = LightBackground
/**
 * Dark names alias the light values, so editing a Light value changes both.
 */
val DarkSurface = LightSurface
val DarkSurfaceVariant = LightSurfaceVariant
val DarkBorder = LightBorder

// 文字——深色为主
val TextPrimary = Color(0xFF111418)            // 主文字
val TextSecondary = Color(0xFF3C4650)          // 次级文字
val TextTertiary = Color(0xFF66707A)           // 三级文字

// 状态色（用于图标、按钮激活、数值、徽章、强调文字）
val AccentGreen = Color(0xFF1B7F3B)   // 绿：良好 / 完成 / 开启
val AccentYellow = Color(0xFF8A6100)  // 黄：有风险 / 警示
val AccentOrange = Color(0xFFB45309)  // 橙：关注 / 待改善
val AccentRed = Color(0xFFC62828)     // 红：危险 / 错误
val AccentBlue = Color(0xFF1565C0)    // 蓝：信息 / 标注 / 链接 / 选中

// 分数强调色，大多别名到 Accent*
val ScoreExcellent = AccentGreen
/**
 * This is a separate literal, so editing AccentGreen changes ScoreExcellent but not ScoreGood.
 */
val ScoreGood = Color(0xFF2E7D32)      // 另一种绿
val ScoreFair = AccentYellow
val ScorePoor = AccentOrange
val ScoreBad = AccentRed

// 传感器/图表坐标轴
val AccelX = Color(0xFFC62828)          // 红
val AccelY = Color(0xFF00695C)          // 青绿
val AccelZ = Color(0xFF1565C0)          // 蓝
