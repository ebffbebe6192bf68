/*
 * Supplies a title and a help text for each of two recording options, keep screen on and
 * metronome, for display wherever an option needs explaining.
 */
package com.brilano.gait.ui.screen

/** 记录选项的标题与说明 */
internal enum class RecordOptionHelp(val title: String, val body: String) {
    /**
     * The text states that turning screen-on off also turns off the touch lock.
     */
    KEEP_SCREEN_ON(
        title = "保持屏幕常亮",
        body = "记录期间屏幕不熄灭，同时自动开启防误触锁定。\n\n" +
            "为什么要常亮：多数机型在息屏后会限制后台应用的传感器采集；" +
            "屏幕亮着时应用处于前台，这条限制不生效 —— 这是目前最可靠的数据完整性保障。\n\n" +
            "防误触锁定做什么：记录期间界面被覆盖层完全遮挡，所有触摸都被拦截，" +
            "底部导航也点不到。手机放在口袋或腰包里时，布料的摩擦很容易误点到「停止监测」。\n\n" +
            "解锁方式：手指不离开屏幕，按 1 → 2 → 3 的顺序依次经过三个圆点。" +
            "顺序错误会立即重置，不会因口袋摩擦而误开。\n\n" +
            "注意：锁定无法禁止系统的返回桌面（Home 键 / 上滑手势），记录期间请避免上滑回到桌面。\n\n" +
            "代价是耗电明显增加；关掉常亮时，防误触锁定会一并关闭。",
    ),
    /**
     * The text lists the tempo choices: 30, 90, 120, and a custom value from 20 to 200.
     */
    METRONOME(
        title = "播放节拍音",
        body = "后台或需要息屏时的保活必要选项。\n\n" +
            "作用一：持续播放音频会让系统把本应用当作「正在播放媒体」的应用，" +
            "在不少机型上能降低息屏后被冻结的概率。\n\n" +
            "作用二：按固定节拍行走是帕金森步态训练中常用的方法，有助于稳定步频与步幅。\n\n" +
            "档位：30 = 仅保活（每 2 秒一响，节律远低于步频，不打扰行走）；" +
            "90 / 120 为常规步频；「其他」可自行填写 20–200 之间的数值。",
    ),
}
