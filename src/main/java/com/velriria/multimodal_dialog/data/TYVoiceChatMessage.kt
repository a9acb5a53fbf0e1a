/*
 * Carries one chat message: whether it is speaking or responding, its nullable text, and a
 * nullable finish flag.
 */
package com.velriria.multimodal_dialog.data

import com.velriria.multimodal_dialog.Constant

class TYVoiceChatMessage(
    var chatMessageType: Constant.ChatMessageType,
    var chatMessageText: String?,
    var isFinish: Boolean?
) {
    override fun toString(): String {
        return "TYVoiceChatMessage(chatMessageType=$chatMessageType, chatMessageText=$chatMessageText, isFinish=$isFinish)"
    }

}
