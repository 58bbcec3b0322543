/*
 * Decides whether a chat message renders as a red packet (type 2001) or as plain text or a reply,
 * builds WKRedPacketContent from the JSON content, and overlays this user's claim state kept in
 * shared preferences. `ensureModel` classifies the message, then reuses or decodes the model and
 * calls `applyLocalState`. `markClaimed` and `markExhausted` write the preference keys first. They
 * then call `updateLocalClaimed`, which reloads the stored message by client number, runs
 * `ensureModel`, merges the state, re-encodes the content and asks the SDK to persist and refresh
 * it. The writes must come before the reload so `applyLocalState` sees the new values.
 */
package com.chat.uikit.chat

import android.text.TextUtils
import com.chat.base.config.WKSharedPreferencesUtil
import com.chat.uikit.chat.msgmodel.WKRedPacketContent
import com.xinbida.wukongim.WKIM
import com.xinbida.wukongim.entity.WKMsg
import com.xinbida.wukongim.msgmodel.WKMessageContent
import org.json.JSONObject

object RedPacketMsgHelper {

    /**
     * Every public caller returns early on a null or empty packet number, so these keys are only
     * built for a real packet.
     */
    private fun claimedKey(packetNo: String?) = "rp_claimed_$packetNo"
    private fun amountKey(packetNo: String?) = "rp_amount_$packetNo"
    private fun statusKey(packetNo: String?) = "rp_status_$packetNo"

    /** 引用回复 / 普通文本：清除残留红包 model，只按真实 type 渲染；红包消息：补全 model 与本地领取状态 */
    @JvmStatic
    fun ensureModel(msg: WKMsg?) {
        if (msg == null) return
        if (isReplyOrNormalText(msg.content, msg.type)) {
            if (msg.baseContentMsgModel is WKRedPacketContent) {
                msg.baseContentMsgModel = null
            }
            // 引用 / 文本消息不使用红包类型 (2001)
            if (msg.type == 2001) {
                msg.type = resolveNonRedPacketType(msg.content)
            }
            return
        }
        val existing = msg.baseContentMsgModel
        if (existing is WKRedPacketContent) {
            // A packet model with no packet number is dropped on a non-2001 message but kept on a
            // 2001 message.
            if (existing.packetNo.isNullOrEmpty() && msg.type != 2001) {
                msg.baseContentMsgModel = null
                return
            }
            applyLocalState(existing)
            if (msg.type != 2001) {
                // The message type is forced to match the model so rendering follows the
                // red-packet path.
                msg.type = 2001
            }
            return
        }
        val decoded = decode(msg.content, msg.type)
        if (decoded != null && !decoded.packetNo.isNullOrEmpty()) {
            applyLocalState(decoded)
            msg.baseContentMsgModel = decoded
            msg.type = 2001
            return
        }
        // A 2001 message with nothing usable still gets a model: the decoded one (even without a
        // packet number) or a placeholder.
        if (msg.type == 2001) {
            msg.baseContentMsgModel = decoded ?: fallbackContent()
        }
    }

    @JvmStatic
    fun decode(raw: String?, msgType: Int): WKRedPacketContent? {
        if (TextUtils.isEmpty(raw)) {
            return if (msgType == 2001) fallbackContent() else null
        }
        if (isReplyOrNormalText(raw, msgType)) return null
        try {
            // The SDK's registered content parser is tried first. A thrown error or a non-packet
            // result falls through to manual JSON parsing.
            val content = WKIM.getInstance().msgManager.getMsgContentModel(raw)
            if (content is WKRedPacketContent) {
                // A parsed packet with no packet number is accepted only when the JSON itself says
                // it is a top-level red packet.
                if (content.packetNo.isNullOrEmpty() && !isTopLevelRedPacket(raw, msgType)) {
                    return null
                }
                applyLocalState(content)
                return content
            }
        } catch (_: Exception) {
        }
        return try {
            val jo = JSONObject(raw!!)
            if (!isTopLevelRedPacket(jo, msgType)) return null
            WKRedPacketContent().apply {
                decodeMsg(jo)
                type = 2001
                applyLocalState(this)
            }
        } catch (_: Exception) {
            // Unparseable content gives a placeholder on 2001 messages and null otherwise.
            if (msgType == 2001) fallbackContent() else null
        }
    }

    /** 文本 / 引用回复：不应按红包渲染 */
    @JvmStatic
    fun isReplyOrNormalText(raw: String?, msgType: Int): Boolean {
        // For empty content, only message type 1 counts as text.
        if (raw.isNullOrEmpty()) return msgType == 1
        return try {
            val jo = JSONObject(raw)
            // A "type" inside the JSON overrides msgType. For example, {"type":1} with msgType
            // 2001 gives true. {"reply":{}} with msgType 0 and no packet number gives true. Adding
            // "packet_no":"a" to it gives false.
            when (jo.optInt("type", msgType)) {
                2001 -> false
                1 -> true
                else -> {
                    if (msgType == 1) return true
                    jo.has("reply") && !hasTopLevelPacketNo(jo)
                }
            }
        } catch (_: Exception) {
            // Non-JSON content is never treated as a reply or text here.
            false
        }
    }

    @JvmStatic
    fun isTopLevelRedPacket(raw: String?, msgType: Int): Boolean {
        // For empty or non-JSON content, only msgType decides.
        if (raw.isNullOrEmpty()) return msgType == 2001
        return try {
            isTopLevelRedPacket(JSONObject(raw), msgType)
        } catch (_: Exception) {
            msgType == 2001
        }
    }

    private fun isTopLevelRedPacket(jo: JSONObject, msgType: Int): Boolean {
        // The checks run in order. An explicit type 2001 wins, then a 2001 message with a packet
        // number. After that a packet number is required, and a reply or type 1 rules it out. For
        // example, {"packet_no":"a","type":3} with msgType 0 gives true, and the same with "reply"
        // gives false.
        val type = jo.optInt("type", msgType)
        if (type == 2001) return true
        if (msgType == 2001 && hasTopLevelPacketNo(jo)) return true
        if (!hasTopLevelPacketNo(jo)) return false
        if (jo.has("reply")) return false
        if (type == 1) return false
        return true
    }

    private fun hasTopLevelPacketNo(jo: JSONObject): Boolean {
        // Both the snake_case and camelCase field names are accepted.
        val packetNo = jo.optString("packet_no", "")
        val packetNoAlt = jo.optString("packetNo", "")
        return !TextUtils.isEmpty(packetNo) || !TextUtils.isEmpty(packetNoAlt)
    }

    private fun resolveNonRedPacketType(raw: String?): Int {
        if (raw.isNullOrEmpty()) return 1
        return try {
            // A JSON type of 2001 becomes 1; any other type is kept, so {"type":8} gives 8. A
            // missing type or bad JSON gives 1.
            when (val type = JSONObject(raw).optInt("type", 1)) {
                2001 -> 1
                else -> type
            }
        } catch (_: Exception) {
            1
        }
    }

    @JvmStatic
    fun looksLikeRedPacket(raw: String?): Boolean = isTopLevelRedPacket(raw, 0)

    @JvmStatic
    fun isClaimed(packetNo: String?): Boolean {
        if (packetNo.isNullOrEmpty()) return false
        // The claimed flag is stored as the string "1".
        return "1" == WKSharedPreferencesUtil.getInstance().getSPWithUID(claimedKey(packetNo))
    }

    @JvmStatic
    fun getGrabbedAmount(packetNo: String?): Double {
        if (packetNo.isNullOrEmpty()) return 0.0
        // A stored amount that does not parse as a number reads as 0.0.
        return WKSharedPreferencesUtil.getInstance().getSPWithUID(amountKey(packetNo))!!.toDoubleOrNull() ?: 0.0
    }

    @JvmStatic
    fun getCachedStatus(packetNo: String?): Int {
        if (packetNo.isNullOrEmpty()) return -1
        return WKSharedPreferencesUtil.getInstance().getIntWithUID(statusKey(packetNo))
    }

    @JvmStatic
    fun applyLocalState(content: WKRedPacketContent?) {
        if (content == null || content.packetNo.isNullOrEmpty()) return
        // Unclaimed packets are left untouched, so the cached status is only overlaid on claimed
        // ones.
        if (!isClaimed(content.packetNo)) return
        content.myClaimed = 1
        val cached = getCachedStatus(content.packetNo)
        // A negative value means no usable cached status, and the model's own status stays.
        if (cached >= 0) content.status = cached
    }

    /** 领完：本地记录状态并更新已存消息内容 */
    @JvmStatic
    fun markExhausted(packetNo: String?, clientMsgNO: String?) {
        if (packetNo.isNullOrEmpty()) return
        // Exhaustion writes only the status key and not the claimed flag, so applyLocalState will
        // not apply it. updateLocalClaimed sets status 1 on the stored message directly instead.
        WKSharedPreferencesUtil.getInstance().putIntWithUID(statusKey(packetNo), 1)
        updateLocalClaimed(clientMsgNO, 1)
    }

    @JvmStatic
    fun markClaimed(packetNo: String?, grabbedAmount: Double, status: Int, clientMsgNO: String?) {
        if (packetNo.isNullOrEmpty()) return
        // All three keys are written before updateLocalClaimed, whose applyLocalState call reads
        // them back.
        WKSharedPreferencesUtil.getInstance().putSPWithUID(claimedKey(packetNo), "1")
        WKSharedPreferencesUtil.getInstance().putSPWithUID(amountKey(packetNo), grabbedAmount.toString())
        WKSharedPreferencesUtil.getInstance().putIntWithUID(statusKey(packetNo), status)
        updateLocalClaimed(clientMsgNO, status)
    }

    private fun fallbackContent() = WKRedPacketContent().apply {
        remark = "恭喜发财，大吉大利"
        amount = 0.0
        count = 1
    }

    @JvmStatic
    fun updateLocalClaimed(clientMsgNO: String?, status: Int) {
        if (clientMsgNO.isNullOrEmpty()) return
        // Only a message already stored under this client number is updated; an unknown number
        // does nothing.
        val msg = WKIM.getInstance().msgManager.getWithClientMsgNO(clientMsgNO) ?: return
        // ensureModel runs first so the message has a red-packet model and type 2001 before it is
        // cast.
        ensureModel(msg)
        val content = msg.baseContentMsgModel as? WKRedPacketContent ?: return
        if (isClaimed(content.packetNo)) content.myClaimed = 1
        // Status 1 is set even for an unclaimed packet, which is how markExhausted reaches the
        // stored message.
        if (status == 1) content.status = 1
        applyLocalState(content)
        persistAndRefresh(msg, content)
    }

    private fun persistAndRefresh(msg: WKMsg, content: WKRedPacketContent) {
        msg.baseContentMsgModel = content
        try {
            // The content string is re-encoded so the stored text matches the model. If encoding
            // fails, the old string stays but the model is still pushed below.
            msg.content = content.encodeMsg().toString()
        } catch (_: Exception) {
        }
        WKIM.getInstance().msgManager.updateContentAndRefresh(msg.clientMsgNO, content, true)
    }
}
