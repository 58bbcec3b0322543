package com.chat.uikit.chat.provider

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.chat.base.msgitem.WKChatBaseProvider
import com.chat.base.msgitem.WKChatIteMsgFromType
import com.chat.base.msgitem.WKUIChatMsgItemEntity
import com.chat.uikit.R
import org.json.JSONObject

/**
 * Shows a message's text: the content's "content" field, or the raw content when it has none. The
 * chat adapter gives it every message type that has no provider of its own.
 */
class WKTextProvider : WKChatBaseProvider() {
    override fun getItemViewType(): Int {
        return TYPE
    }

    override fun getChatViewItem(parentView: ViewGroup, from: WKChatIteMsgFromType): View {
        return LayoutInflater.from(context).inflate(R.layout.chat_item_text, parentView, false)
    }

    override fun setData(
        adapterPosition: Int,
        parentView: View,
        uiChatMsgItemEntity: WKUIChatMsgItemEntity,
        from: WKChatIteMsgFromType
    ) {
        parentView.findViewById<LinearLayout>(R.id.contentLayout).gravity =
            if (from == WKChatIteMsgFromType.RECEIVED) Gravity.START else Gravity.END
        val content = uiChatMsgItemEntity.wkMsg.content ?: ""
        val text = try {
            JSONObject(content).optString("content").ifEmpty { content }
        } catch (_: Exception) {
            content
        }
        parentView.findViewById<TextView>(R.id.contentTv).text = text
        addLongClick(parentView, uiChatMsgItemEntity)
    }

    companion object {
        const val TYPE = 1
    }
}
