// Stand-in for the app server's private messages: send, inbox, one conversation, delete a conversation.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * "conversations" ({conversation_id, members: [a, b]}) and "messages" ({message_id, conversation_id, sender_id, body,
 * date, read, hidden_for: [user ids that deleted the conversation]}).
 */
final class MessageCalls {

    private MessageCalls() {
    }

    static void register(Map<String, Server.Call> calls) {
        calls.put("profile/sendMessage", MessageCalls::send);
        calls.put("profile/getInbox", MessageCalls::inbox);
        calls.put("profile/getConversation", MessageCalls::conversation);
        calls.put("profile/deleteConversation", MessageCalls::delete);
    }

    private static boolean member(JSONObject conversation, String userId) {
        JSONArray members = conversation.optJSONArray("members");
        return members != null && (userId.equals(members.optString(0)) || userId.equals(members.optString(1)));
    }

    private static String other(JSONObject conversation, String userId) {
        JSONArray members = conversation.optJSONArray("members");
        return userId.equals(members.optString(0)) ? members.optString(1) : members.optString(0);
    }

    /** The conversation's messages the user has not deleted, newest first. */
    private static List<JSONObject> visible(Store store, String conversationId, String userId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : store.where("messages", "conversation_id", conversationId))
            if (!hidden(m, userId))
                found.add(m);
        return Store.newestFirst(found, "message_id");
    }

    private static boolean hidden(JSONObject m, String userId) {
        JSONArray h = m.optJSONArray("hidden_for");
        for (int i = 0; h != null && i < h.length(); i++)
            if (userId.equals(h.optString(i)))
                return true;
        return false;
    }

    private static boolean unreadBy(JSONObject m, String userId) {
        return !m.optBoolean("read") && !userId.equals(m.optString("sender_id"));
    }

    /** The messages sent to the user that he has not read yet. */
    static int unread(Store store, String userId) {
        int n = 0;
        for (JSONObject c : store.rows("conversations"))
            if (member(c, userId))
                for (JSONObject m : visible(store, c.optString("conversation_id"), userId))
                    if (unreadBy(m, userId))
                        n++;
        return n;
    }

    private static JSONObject mine(Server.Request r, String userId) throws Server.Fail {
        JSONObject c = r.store.need("conversations", "conversation_id", r.need("conversation_id"));
        if (!member(c, userId))
            throw new Server.Fail(404, "Unknown conversation_id");
        return c;
    }

    private static Object send(Server.Request r) throws Exception {
        String me = r.user().optString("user_id");
        String body = r.need("body");
        String to = r.store.need("users", "user_id", r.need("receiver_id")).optString("user_id");
        if (to.equals(me))
            throw new Server.Fail(400, "Invalid receiver_id");
        JSONObject conversation = null;
        for (JSONObject c : r.store.rows("conversations"))
            if (member(c, me) && member(c, to))
                conversation = c;
        if (conversation == null) {
            conversation = Server.obj("conversation_id", r.store.newId(), "members", new JSONArray().put(me).put(to));
            r.store.rows("conversations").add(conversation);
        }
        String id = r.store.newId();
        r.store.rows("messages").add(Server.obj("message_id", id, "conversation_id", conversation.optString("conversation_id"),
                "sender_id", me, "body", body, "date", Store.now(), "read", false, "hidden_for", new JSONArray()));
        return Server.obj("conversation_id", conversation.optString("conversation_id"), "message_id", id);
    }

    /** The user's conversations with a message left, the latest first, each with its last message and unread count. */
    private static Object inbox(Server.Request r) throws Exception {
        String me = r.user().optString("user_id");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : r.store.rows("conversations")) {
            if (!member(c, me))
                continue;
            List<JSONObject> messages = visible(r.store, c.optString("conversation_id"), me);
            if (messages.isEmpty())
                continue;
            int unread = 0;
            for (JSONObject m : messages)
                if (unreadBy(m, me))
                    unread++;
            JSONObject last = messages.get(0);
            rows.add(Server.obj("conversation_id", c.optString("conversation_id"), "last_id", last.optString("message_id"),
                    "user", ProfileCalls.userView(r.store, r.store.row("users", "user_id", other(c, me))),
                    "last_message", last.optString("body"), "last_date", last.optString("date"), "num_unread", unread));
        }
        return Store.page(Store.newestFirst(rows, "last_id"), r.page(), o -> o);
    }

    /** A page of the messages, newest first; the ones sent to the user become read. */
    private static Object conversation(Server.Request r) throws Exception {
        String me = r.user().optString("user_id");
        List<JSONObject> messages = visible(r.store, mine(r, me).optString("conversation_id"), me);
        JSONObject page = Store.page(messages, r.page(), m -> Server.obj("message_id", m.optString("message_id"),
                "sender_id", m.optString("sender_id"), "sender_name", r.store.userName(m.optString("sender_id")),
                "body", m.optString("body"), "date", m.optString("date")));
        for (JSONObject m : messages)
            if (unreadBy(m, me))
                m.put("read", true);
        return page;
    }

    /** Deletes the conversation for the user only: the other member keeps it. */
    private static Object delete(Server.Request r) throws Exception {
        String me = r.user().optString("user_id");
        for (JSONObject m : visible(r.store, mine(r, me).optString("conversation_id"), me))
            m.put("hidden_for", (m.optJSONArray("hidden_for") == null ? new JSONArray() : m.getJSONArray("hidden_for")).put(me));
        return new JSONObject();
    }
}
