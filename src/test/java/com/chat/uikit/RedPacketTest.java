/*
 * Tests of RedPacketMsgHelper. They cover claim and exhausted marks, stored per user and written
 * into the stored message's JSON, and telling red-packet content apart from text or a quoted
 * reply. They also cover dropping a red-packet model left on a text message, the placeholder for
 * unreadable content, and when cached status reaches a content model. The tests use the IM SDK's
 * MsgManager directly and switch the current user with WKIM init.
 */
package com.chat.uikit;

import static org.junit.Assert.*;

import com.chat.uikit.chat.RedPacketMsgHelper;
import com.chat.uikit.chat.msgmodel.WKRedPacketContent;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKMsg;
import com.xinbida.wukongim.manager.MsgManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RedPacketTest {
    private final MsgManager msgManager = WKIM.getInstance().getMsgManager();

    @Test
    public void claimIsStoredForTheUserAndInTheMessage() throws Exception {
        // Claims are kept per user, so the test starts as u1, later switches to u9 to see them
        // vanish, and then restores u1.
        WKIM.getInstance().init("u1");
        msgManager.saveSyncMsgs("[{\"channel_id\":\"rp\",\"channel_type\":2,\"message_seq\":1,\"client_msg_no\":\"rp-1\","
                + "\"from_uid\":\"u2\",\"payload\":{\"type\":2001,\"packetNo\":\"p1\",\"remark\":\"Cheers\",\"amount\":8.8,\"count\":3}}]");
        WKMsg stored = msgManager.getWithClientMsgNO("rp-1");
        assertEquals("p1", ((WKRedPacketContent) stored.baseContentMsgModel).packetNo);
        List<WKMsg> refreshed = new ArrayList<>();
        // A refresh listener is registered only around markClaimed, and exactly one refresh is
        // expected.
        msgManager.addOnRefreshMsgListener("test", refreshed::add);

        RedPacketMsgHelper.markClaimed("p1", 2.5, 0, "rp-1");
        msgManager.removeRefreshMsgListener("test");
        assertTrue(RedPacketMsgHelper.isClaimed("p1"));
        assertEquals(2.5, RedPacketMsgHelper.getGrabbedAmount("p1"), 0);
        assertEquals(1, refreshed.size());
        JSONObject content = new JSONObject(msgManager.getWithClientMsgNO("rp-1").content);
        assertEquals(1, content.getInt("my_claimed"));
        // The rewritten content keeps fields such as remark alongside my_claimed.
        assertEquals("Cheers", content.getString("remark"));

        RedPacketMsgHelper.markExhausted("p1", "rp-1");
        assertEquals(1, new JSONObject(msgManager.getWithClientMsgNO("rp-1").content).getInt("status"));
        assertEquals(1, RedPacketMsgHelper.getCachedStatus("p1"));

        WKIM.getInstance().init("u9");
        assertFalse(RedPacketMsgHelper.isClaimed("p1"));
        assertEquals(0, RedPacketMsgHelper.getGrabbedAmount("p1"), 0);
        WKIM.getInstance().init("u1");
    }

    @Test
    public void redPacketTextAndQuotedReplyAreToldApart() {
        assertTrue(RedPacketMsgHelper.isReplyOrNormalText("{\"type\":1,\"content\":\"hi\"}", 1));
        // A reply object inside a type-2001 payload does not make it text. A type-3 message
        // quoting a packet_no is a reply, so decode returns null for it, while type 7 with a
        // top-level packet_no does decode.
        assertFalse(RedPacketMsgHelper.isReplyOrNormalText("{\"type\":2001,\"packet_no\":\"x\",\"reply\":{}}", 1));
        String quote = "{\"type\":3,\"content\":\"re\",\"reply\":{\"packet_no\":\"x\"}}";
        assertTrue(RedPacketMsgHelper.isReplyOrNormalText(quote, 3));
        assertNull(RedPacketMsgHelper.decode(quote, 3));
        assertEquals("top-level packet number", "p9", RedPacketMsgHelper.decode("{\"type\":7,\"packet_no\":\"p9\"}", 7).packetNo);
    }

    @Test
    public void staleRedPacketTypeOnTextIsDropped() {
        WKMsg msg = new WKMsg();
        msg.type = 2001;
        msg.baseContentMsgModel = new WKRedPacketContent();
        msg.content = "{\"type\":1,\"content\":\"hi\"}";
        // The type says red packet but the content is plain text, so ensureModel clears the model
        // and takes type 1 from the content.
        RedPacketMsgHelper.ensureModel(msg);
        assertNull(msg.baseContentMsgModel);
        assertEquals(1, msg.type);
    }

    @Test
    public void unreadableRedPacketGetsThePlaceholder() {
        // Content of type 2001 that cannot be read, or is empty, still yields a placeholder with
        // count 1 and a remark; for type 1 nothing is decoded.
        WKRedPacketContent placeholder = RedPacketMsgHelper.decode("not json", 2001);
        assertEquals(1, placeholder.count);
        assertFalse(placeholder.remark.isEmpty());
        assertNotNull(RedPacketMsgHelper.decode("", 2001));
        assertNull(RedPacketMsgHelper.decode("not json", 1));
    }

    @Test
    public void cachedStatusIsAppliedOnlyOnceClaimed() {
        WKRedPacketContent content = new WKRedPacketContent();
        content.packetNo = "p2";
        // The exhausted mark comes before any claim, so applyLocalState leaves both fields at 0
        // until the packet is also marked claimed, and then it copies both.
        RedPacketMsgHelper.markExhausted("p2", null);
        RedPacketMsgHelper.applyLocalState(content);
        assertEquals(0, content.status);
        assertEquals(0, content.myClaimed);
        RedPacketMsgHelper.markClaimed("p2", 1.0, 1, null);
        RedPacketMsgHelper.applyLocalState(content);
        assertEquals(1, content.status);
        assertEquals(1, content.myClaimed);
    }
}
