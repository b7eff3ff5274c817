// Part of the backend stand-in: the requests of one area: the user's system messages (table
// "messages") and the messages about the user's 4S needs (table "bidding_msgs", one thread per bidding_id).
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MessageApi {
    private MessageApi() {
    }

    static void register(BackendServer s) {
        s.on("message/getList", req -> req.page(newestFirst(req.state().where("messages", "user_id", req.user().get("user_id"))), 0));
        s.on("single_msg/getBiddingMsg", req -> {
            Map<String, Map<String, Object>> latest = new LinkedHashMap<>();
            for (Map<String, Object> m : newestFirst(req.state().where("bidding_msgs", "user_id", req.user().get("user_id")))) {
                latest.putIfAbsent(String.valueOf(m.get("bidding_id")), m);
            }
            return req.page(new ArrayList<>(latest.values()), 0);
        });
        s.on("single_msg/getBiddingMsgList", req -> {
            String bidding = req.need("bidding_id", "缺少需求编号");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : req.state().where("bidding_msgs", "user_id", req.user().get("user_id"))) {
                if (bidding.equals(m.get("bidding_id"))) {
                    out.add(m);
                }
            }
            return req.page(newestFirst(out), 0);
        });
        s.on("side/sendMessage", req -> {
            Map<String, Object> u = req.state().find("users", "phone_number", req.need("phone_number", "请输入手机号"));
            if (u == null) {
                throw new ApiError("用户不存在");
            }
            return send(req.state(), u, req.need("message", "请输入消息内容"));
        });
    }

    /** Adds a system message for the user. */
    static Map<String, Object> send(State st, Map<String, Object> user, String message) {
        return st.insert("messages", "id", State.row("user_id", user.get("user_id"), "message", message, "date_recorded", Ledger.now()));
    }

    /** Adds a message about one of the user's 4S needs (for BiddingApi when a need changes state). */
    static Map<String, Object> biddingMsg(State st, Map<String, Object> user, Object biddingId, Object carBrand, Object carCate,
            String message) {
        return st.insert("bidding_msgs", "id", State.row("user_id", user.get("user_id"), "bidding_id", String.valueOf(biddingId),
                "car_brand", carBrand, "car_cate", carCate, "message", message, "date_recorded", Ledger.now()));
    }

    /** Rows in insertion order reversed: the newest first. */
    private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows) {
        List<Map<String, Object>> out = new ArrayList<>(rows);
        Collections.reverse(out);
        return out;
    }
}
