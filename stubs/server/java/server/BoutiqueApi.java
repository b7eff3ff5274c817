// Part of the backend stand-in: boutique flash sales (auto_boutique), delivery addresses, boutique orders and the
// trading center's bills and order lists over the purchases (table "consumes").
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class BoutiqueApi {
    private BoutiqueApi() {
    }

    static void register(BackendServer s) {
        s.on("auto_boutique/getAutoList", req -> {
            Map<String, Object> user = req.userOrNull();
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> b : req.state().table("boutiques")) {
                Map<String, Object> order = user == null ? null : lastOrder(req.state(), user, b.get("id"));
                out.add(State.row("id", b.get("id"), "name", b.get("name"), "img", b.get("img"), "intr", b.get("intr"),
                        "meiche_price", b.get("meiche_price"), "market_price", b.get("market_price"), "stock_num", b.get("stock_num"),
                        "sell_out_num", b.get("sell_out_num"), "start_date", day(b.get("start_offset"), "yyyy-MM-dd") + " 00:00:00",
                        "end_date", day(b.get("end_offset"), "yyyy-MM-dd") + " 23:59:59", "now", Ledger.now(),
                        "state", order == null ? "" : order.get("state"), "order_code", order == null ? "" : order.get("order_code"),
                        "amount", order == null ? "" : order.get("amount"), "user_id", user == null ? "" : user.get("user_id"),
                        "is_commented", order == null ? "" : order.get("is_commented")));
            }
            return req.page(out, 1);
        });
        s.on("auto_boutique/get", req -> detail(req, null));
        s.on("auto_boutique/getHaveToken", req -> detail(req, req.user()));
        s.on("auto_boutique/codeValid", req -> {
            mcode(req.state(), req.need("validcode", "请输入M码"));
            return State.row("status", "1", "msg", "验证成功");
        });
        s.on("auto_boutique/order", req -> {
            Map<String, Object> user = req.user();
            State st = req.state();
            Map<String, Object> b = st.find("boutiques", "id", req.str("id"));
            if (b == null) {
                throw new ApiError("商品不存在");
            }
            long today = dayStart(0);
            if (dayStart(Integer.parseInt(String.valueOf(b.get("start_offset")))) > today) {
                throw new ApiError("抢购尚未开始");
            }
            if (dayStart(Integer.parseInt(String.valueOf(b.get("end_offset")))) < today) {
                throw new ApiError("抢购已结束");
            }
            int sold = Integer.parseInt(String.valueOf(b.get("sell_out_num")));
            if (sold >= Integer.parseInt(String.valueOf(b.get("stock_num")))) {
                throw new ApiError("商品已售罄");
            }
            for (String k : new String[] {"master_name", "phone_number", "city", "address"}) {
                req.need(k, "请填写完整的收货信息");
            }
            Map<String, Object> code = req.has("validcode") ? mcode(st, req.str("validcode")) : null;
            Map<String, Object> address = null;
            for (Map<String, Object> a : st.where("addresses", "user_id", user.get("user_id"))) {
                if (same(a, req)) {
                    address = a;
                }
            }
            if (address == null) {
                address = st.insert("addresses", "id", State.row("user_id", user.get("user_id"), "master_name", req.str("master_name"),
                        "phone_number", req.str("phone_number"), "code", req.str("code"), "city", req.str("city"), "address", req.str("address"),
                        "is_valid", "0", "date_recorded", Ledger.now()));
            }
            if ("1".equals(req.str("is_valid")) || st.where("addresses", "user_id", user.get("user_id")).size() == 1) {
                makeDefault(st, user, address);
            }
            if (code != null) {
                code.put("used", "1");
                code.put("user_id", user.get("user_id"));
            }
            b.put("sell_out_num", String.valueOf(sold + 1));
            Map<String, Object> c = Consumes.create(st, user, "3", b.get("id"), 1, Double.parseDouble(String.valueOf(b.get("meiche_price"))),
                    "name", b.get("name"), "img", b.get("img"), "market_price", b.get("market_price"), "address_id", address.get("id"),
                    "store_name", b.get("store_name"), "city_code", req.str("cityCode"), "validcode", req.str("validcode"));
            return State.row("order_id", c.get("id"), "order_code", c.get("order_code"), "money", c.get("money"));
        });
        s.on("auto_boutique/buyNotFirstTime", req -> {
            Map<String, Object> a = defaultAddress(req.state(), req.user());
            return a == null ? State.row() : a;
        });
        s.on("auto_boutique/getList", req -> req.state().where("addresses", "user_id", req.user().get("user_id")));
        s.on("auto_boutique/add", req -> {
            Map<String, Object> user = req.user();
            for (String k : new String[] {"master_name", "phone_number", "city", "address"}) {
                req.need(k, "请填写完整的收货信息");
            }
            Map<String, Object> a = req.state().insert("addresses", "id", State.row("user_id", user.get("user_id"), "master_name", req.str("master_name"),
                    "phone_number", req.str("phone_number"), "code", req.str("code"), "city", req.str("city"), "address", req.str("address"),
                    "is_valid", "0", "date_recorded", Ledger.now()));
            if ("1".equals(req.str("is_valid")) || req.state().where("addresses", "user_id", user.get("user_id")).size() == 1) {
                makeDefault(req.state(), user, a);
            }
            return State.row("shipping_address_id", a.get("id"));
        });
        s.on("auto_boutique/update", req -> {
            Map<String, Object> user = req.user();
            Map<String, Object> a = address(req.state(), user, req.str("id"));
            for (String k : new String[] {"master_name", "phone_number", "code", "city", "address"}) {
                if (req.params.containsKey(k)) {
                    a.put(k, req.str(k));
                }
            }
            if ("1".equals(req.str("is_valid"))) {
                makeDefault(req.state(), user, a);
            } else if ("0".equals(req.str("is_valid"))) {
                a.put("is_valid", "0");
            }
            return a;
        });
        s.on("auto_boutique/delete", req -> {
            Map<String, Object> user = req.user();
            List<Map<String, Object>> rows = req.state().table("addresses");
            List<Map<String, Object>> gone = new ArrayList<>();
            for (String id : req.str("id").split(",")) {
                if (!id.trim().isEmpty()) {
                    gone.add(address(req.state(), user, id.trim()));
                }
            }
            if (req.state().where("addresses", "user_id", user.get("user_id")).size() - gone.size() < 1) {
                throw new ApiError("请至少保留一个联系地址");
            }
            rows.removeAll(gone);
            List<Map<String, Object>> left = req.state().where("addresses", "user_id", user.get("user_id"));
            if (defaultAddress(req.state(), user) == null || !"1".equals(defaultAddress(req.state(), user).get("is_valid"))) {
                makeDefault(req.state(), user, left.get(0));
            }
            return left;
        });
        s.on("auto_boutique/getAddress", req -> {
            req.user();
            Map<String, Object> a = req.state().find("addresses", "id", req.str("address_id"));
            return a == null ? State.row() : a;
        });
        s.on("trading_center/getList", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> c : mine(req)) {
                if (!"init".equals(c.get("state")) && !"0".equals(c.get("in_bills"))) {
                    Map<String, Object> r = bill(req.state(), c);
                    Map<String, Object> m = req.state().find("comments", "consume_id", c.get("id"));
                    r.put("point", "-" + c.get("money"));
                    r.put("comment", m == null ? "" : m.get("content"));
                    r.put("comment_time", m == null ? "" : m.get("date_recorded"));
                    r.put("comment_id", m == null ? "" : m.get("id"));
                    r.put("source_type", new String[] {"", "store_cate", "onsale", "auto_ela", "order"}[Integer.parseInt(String.valueOf(c.get("source_type")))]);
                    r.put("common_id", "3".equals(c.get("source_type")) ? c.get("id") : "4".equals(c.get("source_type")) ? c.get("store_id") : c.get("source_id"));
                    r.put("coupon_state", "1".equals(c.get("is_used")) ? "1" : "0");
                    out.add(r);
                }
            }
            return req.page(out, 0);
        });
        s.on("trading_center/getListToPaid", req -> req.page(toPay(req), 1));
        s.on("trading_center/sumToPaid", req -> String.valueOf(toPay(req).size()));
        s.on("trading_center/delete", req -> {
            for (String id : req.str("id").split(",")) {
                if (!id.trim().isEmpty()) {
                    OfferApi.mine(req, id.trim()).put("in_bills", "0");
                }
            }
            return "删除成功";
        });
        s.on("trading_center/ela_dtail", req -> {
            Map<String, Object> c = OfferApi.mine(req, req.str("id"));
            Map<String, Object> b = req.state().find("boutiques", "id", c.get("source_id"));
            Map<String, Object> a = req.state().find("addresses", "id", c.get("address_id"));
            Map<String, Object> m = req.state().find("comments", "consume_id", c.get("id"));
            return State.row("consume", c, "auto_ela", b == null ? State.row() : b, "shipping_address", a == null ? State.row() : a,
                    "comment", m == null ? State.row() : m);
        });
        s.on("trading_center/getAutoList", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> c : mine(req)) {
                if ("1".equals(c.get("is_display")) && ("all".equals(req.str("type")) ? !"4".equals(c.get("source_type")) : "3".equals(c.get("source_type")))) {
                    out.add(row(req.state(), c));
                }
            }
            return req.page(out, 1);
        });
        s.on("trading_center/getBranchList", req -> {
            String status = req.str("order_status");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> c : mine(req)) {
                if ("3".equals(c.get("source_type")) && "1".equals(c.get("is_display")) && ("all".equals(status) || status.isEmpty() || status.equals(c.get("state")))) {
                    out.add(row(req.state(), c));
                }
            }
            return req.page(out, 1);
        });
        s.on("trading_center/cancelDisplay", req -> {
            Map<String, Object> user = req.user();
            for (String id : req.str("ids").split(",")) {
                Map<String, Object> c = req.state().find("consumes", "id", id.trim());
                if (c == null || !String.valueOf(user.get("user_id")).equals(String.valueOf(c.get("user_id")))) {
                    c = req.state().find("orders", "order_id", id.trim());
                }
                if (!id.trim().isEmpty() && (c == null || !String.valueOf(user.get("user_id")).equals(String.valueOf(c.get("user_id"))))) {
                    throw new ApiError("订单不存在");
                }
                if (c != null) {
                    c.put("is_display", "0");
                }
            }
            return State.row("status", "1", "msg", "删除成功");
        });
        s.on("trading_center/confirmationReceived", req -> {
            Map<String, Object> c = OfferApi.mine(req, req.str("id"));
            if (!"sended".equals(c.get("state"))) {
                throw new ApiError("finished".equals(c.get("state")) ? "商品尚未发货" : "该订单不能确认收货");
            }
            c.put("state", "received");
            c.put("received_time", Ledger.now());
            return "收货确认";
        });
        s.on("trading_center/getDetail", req -> row(req.state(), OfferApi.mine(req, req.str("id"))));
        s.on("side/shipOrder", req -> {
            Map<String, Object> c = req.state().find("consumes", "id", req.str("id"));
            if (c == null || !"3".equals(c.get("source_type"))) {
                throw new ApiError("订单不存在");
            }
            if (!"finished".equals(c.get("state"))) {
                throw new ApiError("只能发货已付款的订单");
            }
            c.put("state", "sended");
            c.put("sended_time", Ledger.now());
            return c;
        });
        s.on("side/replyComment", req -> {
            Map<String, Object> m = req.state().find("comments", "id", req.str("id"));
            if (m == null) {
                throw new ApiError("评论不存在");
            }
            m.put("reply", req.need("reply", "请填写回复内容"));
            return m;
        });
    }

    private static Map<String, Object> detail(Req req, Map<String, Object> user) {
        Map<String, Object> b = req.state().find("boutiques", "id", req.str("id"));
        if (b == null) {
            return State.row();
        }
        Map<String, Object> r = State.row();
        r.putAll(b);
        r.remove("start_offset");
        r.remove("end_offset");
        r.put("start_date", day(b.get("start_offset"), "yyyy-MM-dd"));
        r.put("end_date", day(b.get("end_offset"), "yyyy-MM-dd"));
        r.put("now", String.valueOf(System.currentTimeMillis() / 1000));
        boolean first = true;
        boolean firstOfThis = true;
        if (user != null) {
            for (Map<String, Object> c : req.state().where("consumes", "user_id", user.get("user_id"))) {
                if ("3".equals(c.get("source_type"))) {
                    first = false;
                    firstOfThis &= "init".equals(c.get("state")) || !String.valueOf(b.get("id")).equals(String.valueOf(c.get("source_id")));
                }
            }
        }
        r.put("is_first_consume", first ? "1" : "0");
        r.put("is_first_consume_the_pro", firstOfThis ? "1" : "0");
        return r;
    }

    /** The unused M-code, or the refusal. */
    private static Map<String, Object> mcode(State st, String code) {
        Map<String, Object> m = st.find("mcodes", "code", code.trim());
        if (m == null) {
            throw new ApiError("M码无效");
        }
        if ("1".equals(m.get("used"))) {
            throw new ApiError("该M码已使用");
        }
        return m;
    }

    private static Map<String, Object> lastOrder(State st, Map<String, Object> user, Object boutiqueId) {
        Map<String, Object> last = null;
        for (Map<String, Object> c : st.where("consumes", "user_id", user.get("user_id"))) {
            if ("3".equals(c.get("source_type")) && String.valueOf(boutiqueId).equals(String.valueOf(c.get("source_id")))) {
                last = c;
            }
        }
        return last;
    }

    private static boolean same(Map<String, Object> a, Req req) {
        for (String k : new String[] {"master_name", "phone_number", "code", "city", "address"}) {
            if (!req.str(k).equals(String.valueOf(a.get(k)))) {
                return false;
            }
        }
        return true;
    }

    private static void makeDefault(State st, Map<String, Object> user, Map<String, Object> address) {
        for (Map<String, Object> a : st.where("addresses", "user_id", user.get("user_id"))) {
            a.put("is_valid", a == address ? "1" : "0");
        }
    }

    private static Map<String, Object> defaultAddress(State st, Map<String, Object> user) {
        List<Map<String, Object>> all = st.where("addresses", "user_id", user.get("user_id"));
        for (Map<String, Object> a : all) {
            if ("1".equals(a.get("is_valid"))) {
                return a;
            }
        }
        return all.isEmpty() ? null : all.get(0);
    }

    private static Map<String, Object> address(State st, Map<String, Object> user, String id) {
        Map<String, Object> a = st.find("addresses", "id", id);
        if (a == null || !String.valueOf(a.get("user_id")).equals(String.valueOf(user.get("user_id")))) {
            throw new ApiError("地址不存在");
        }
        return a;
    }

    /** The user's purchases, newest first. */
    private static List<Map<String, Object>> mine(Req req) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : req.state().where("consumes", "user_id", req.user().get("user_id"))) {
            out.add(0, c);
        }
        return out;
    }

    private static List<Map<String, Object>> toPay(Req req) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : mine(req)) {
            if ("init".equals(c.get("state")) && !"4".equals(c.get("source_type"))) {
                Map<String, Object> r = bill(req.state(), c);
                r.put("money", c.get("money"));
                r.put("source_type", c.get("source_type"));
                r.put("market_price", row(req.state(), c).get("market_price"));
                r.put("address_id", c.get("address_id") == null ? "" : c.get("address_id"));
                out.add(r);
            }
        }
        return out;
    }

    /** The common part of a bill row. */
    private static Map<String, Object> bill(State st, Map<String, Object> c) {
        Map<String, Object> r = row(st, c);
        String type = new String[] {"", "特色服务", "今日特惠", "精品闪购", "洗车"}[Integer.parseInt(String.valueOf(c.get("source_type")))];
        return State.row("id", c.get("id"), "server_type", type, "store_name", r.get("store_name"), "common_name", type + ":" + r.get("name"),
                "common_name_pre", type, "common_name_next", r.get("name"), "order_code", c.get("order_code"), "img", r.get("img"),
                "source_id", c.get("source_id"));
    }

    /** A purchase with the name, image, store and prices of what was bought. */
    private static Map<String, Object> row(State st, Map<String, Object> c) {
        Map<String, Object> r = State.row();
        r.putAll(c);
        Map<String, Object> o = OfferApi.offer(st, c);
        if (o != c) {
            r.put("name", o.get("title"));
            r.put("img", o.get("img"));
            r.put("store_name", o.get("store_name"));
            r.put("market_price", o.get("original_price"));
            r.put("store_id", o.get("store_id"));
        }
        if (c.get("market_price") == null && c.get("original_price") != null) {
            r.put("market_price", c.get("original_price"));
        }
        for (String k : new String[] {"name", "img", "store_name", "market_price", "address_id", "city_code"}) {
            r.putIfAbsent(k, "");
        }
        r.put("refund_state", OfferApi.refundState(c));
        r.put("user_coupon_order_id", c.get("id"));
        return r;
    }

    private static String day(Object offset, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(dayStart(Integer.parseInt(String.valueOf(offset)))));
    }

    private static long dayStart(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, offset);
        return cal.getTimeInMillis();
    }
}
