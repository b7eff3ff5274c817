// Part of the backend stand-in: today's offers (onsales) of the stores, coupons, service orders, refunds and comments.
package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class OfferApi {
    private OfferApi() {
    }

    static void register(BackendServer s) {
        s.on("coupon/get", req -> {
            Map<String, Object> c = req.state().find("coupons", "coupon_id", req.need("coupon_id", "优惠券不存在"));
            if (c == null) {
                throw new ApiError("优惠券不存在");
            }
            return c;
        });
        s.on("coupon/buy", req -> {
            Map<String, Object> user = req.user();
            State st = req.state();
            Map<String, Object> c = st.find("coupons", "coupon_id", req.str("coupon_id"));
            if (c == null || !"1".equals(c.get("is_valid"))) {
                throw new ApiError("此优惠券已过期");
            }
            int number = req.intOr("number", 0);
            if (number < 1) {
                throw new ApiError("请选择购买数量");
            }
            checkPayPassword(user, req.str("pay_password"));
            Ledger.take(st, user, number * Double.parseDouble(String.valueOf(c.get("price"))), "购买优惠券", String.valueOf(c.get("title")));
            for (int i = 0; i < number; i++) {
                st.insert("user_coupons", "id", State.row("user_id", user.get("user_id"), "coupon_id", c.get("coupon_id"),
                        "code", String.valueOf(80000000 + st.nextId("coupon_code") * 3571), "is_used", "0", "date_recorded", Ledger.now()));
            }
            return "购买成功";
        });
        s.on("coupon/getList", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> uc : req.state().where("user_coupons", "user_id", req.user().get("user_id"))) {
                Map<String, Object> c = req.state().find("coupons", "coupon_id", uc.get("coupon_id"));
                out.add(State.row("name", c.get("name"), "img", c.get("img"), "title", c.get("title"), "code", uc.get("code"),
                        "coupon_id", uc.get("coupon_id"), "is_used", uc.get("is_used")));
            }
            return req.page(out, 0);
        });
        s.on("coupon/getListNew", req -> {
            Map<String, Object> user = req.user();
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> c : paid(req, "2")) {
                Map<String, Object> o = offer(req.state(), c);
                out.add(State.row("amount", c.get("amount"), "money", c.get("money"), "coupon_id", c.get("source_id"), "coupon_type", "1",
                        "mark1", o.get("title"), "mark2", o.get("store_name"), "mark3", priceText(o), "img", o.get("img"),
                        "original_price", o.get("original_price"), "now_price", o.get("now_price"), "is_used", c.get("is_used"),
                        "refund_state", refundState(c), "order_code", c.get("order_code"), "is_commented", c.get("is_commented"),
                        "user_coupon_order_id", c.get("id")));
            }
            for (Map<String, Object> uc : req.state().where("user_coupons", "user_id", user.get("user_id"))) {
                Map<String, Object> c = req.state().find("coupons", "coupon_id", uc.get("coupon_id"));
                out.add(State.row("amount", "1", "money", c.get("price"), "coupon_id", c.get("coupon_id"), "coupon_type", "0",
                        "mark1", c.get("title"), "mark2", c.get("name"), "mark3", "优惠码: " + uc.get("code"), "img", c.get("img"),
                        "original_price", c.get("price"), "now_price", c.get("price"), "is_used", uc.get("is_used"),
                        "refund_state", "noRefund", "order_code", uc.get("code"), "is_commented", "0", "user_coupon_order_id", uc.get("id")));
            }
            return req.page(out, 1);
        });
        s.on("coupon/getBranchList", req -> {
            String type = req.str("type");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> c : paid(req, "1", "2")) {
                boolean used = "1".equals(c.get("is_used"));
                if ("1".equals(c.get("is_display")) && ("notused".equals(type) ? !used && "noRefund".equals(refundState(c))
                        : !"notcommented".equals(type) || used && "0".equals(c.get("is_commented")))) {
                    out.add(serviceRow(req.state(), c));
                }
            }
            return req.page(out, 1);
        });
        s.on("coupon/getDetail", req -> serviceRow(req.state(), mine(req, req.str("id"))));
        s.on("coupon/immediateUsed", req -> {
            Map<String, Object> c = mine(req, req.str("coupon_id"));
            if ("init".equals(c.get("state"))) {
                throw new ApiError("订单尚未支付");
            }
            if ("1".equals(c.get("is_used"))) {
                throw new ApiError("该订单已使用");
            }
            if (!"noRefund".equals(refundState(c))) {
                throw new ApiError("该订单已申请退款");
            }
            c.put("is_used", "1");
            c.put("used_time", Ledger.now());
            return State.row("status", "1", "msg", "使用成功");
        });
        s.on("coupon/cancelDisplay", req -> hide(req, "is_display"));
        s.on("store/onsaleList", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> o : offers(req, req.str("cityCode"))) {
                Map<String, Object> r = listRow(o);
                r.put("name", o.get("store_name"));
                out.add(r);
            }
            return req.page(out, 1);
        });
        s.on("store/onsaleListAPI", req -> {
            String cate = req.str("cate_name");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> o : offers(req, req.str("city_code"))) {
                Map<String, Object> c = req.state().find("cates", "name", o.get("cate_name"));
                Map<String, Object> parent = c == null ? null : req.state().find("cates", "id", c.get("parent_id"));
                if (cate.isEmpty() || "全部".equals(cate) || cate.equals(o.get("cate_name")) || parent != null && cate.equals(parent.get("name"))) {
                    Map<String, Object> r = listRow(o);
                    r.put("store", store(req.state(), o));
                    r.put("stock_selled_num", o.get("stock_selled_num"));
                    out.add(r);
                }
            }
            if ("sales".equals(req.str("order_type"))) {
                out.sort(Comparator.comparingInt((Map<String, Object> r) -> -Integer.parseInt(String.valueOf(r.get("stock_selled_num")))));
            }
            return req.page(out, 1);
        });
        s.on("store/onsaleDtail", req -> {
            State st = req.state();
            Map<String, Object> o = onsale(st, req.str("id"));
            if (o == null) {
                return State.row();
            }
            Map<String, Object> info = State.row("store", store(st, o), "onsale", o);
            if ("order".equals(req.str("type"))) {
                Map<String, Object> c = null;
                for (Map<String, Object> r : st.where("consumes", "user_id", req.user().get("user_id"))) {
                    // the order lists send the order's code, 我的订单 and 待评价 its id
                    if (req.str("order_id").equals(String.valueOf(r.get("order_code"))) || req.str("order_id").equals(String.valueOf(r.get("id")))) {
                        c = r;
                    }
                }
                if (c == null) {
                    throw new ApiError("订单不存在");
                }
                info.put("consume_order", State.row("id", c.get("id"), "amount", c.get("amount"), "money", c.get("money")));
            }
            return info;
        });
        s.on("store/firstOnsaleList", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> store : req.state().table("stores")) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> o : req.state().where("onsales", "store_id", store.get("store_id"))) {
                    list.add(listRow(o));
                }
                long dis = distance(req, store);
                if (!list.isEmpty() && dis <= 50000) {
                    out.add(State.row("store_id", store.get("store_id"), "name", store.get("name"), "img", list.get(0).get("img"),
                            "dis", dis, "onsale", list));
                }
            }
            out.sort(Comparator.comparingLong((Map<String, Object> r) -> Long.parseLong(String.valueOf(r.get("dis")))));
            return out;
        });
        s.on("store/getStoreOnsales", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> o : req.state().where("onsales", "store_id", req.str("store_id"))) {
                Map<String, Object> r = listRow(o);
                r.put("intr", o.get("intr"));
                r.put("stock_selled_num", o.get("stock_selled_num"));
                out.add(r);
            }
            return out;
        });
        s.on("app_new/refund/saveRefundInformation", req -> {
            Map<String, Object> user = req.user();
            Map<String, Object> c = null;
            for (Map<String, Object> r : req.state().where("consumes", "order_code", req.str("order_code"))) {
                if (String.valueOf(r.get("user_id")).equals(String.valueOf(user.get("user_id")))) {
                    c = r;
                }
            }
            if (c == null || "init".equals(c.get("state"))) {
                throw new ApiError("订单不存在");
            }
            if ("1".equals(c.get("is_used"))) {
                throw new ApiError("已使用的订单不能退款");
            }
            if (!"noRefund".equals(refundState(c))) {
                throw new ApiError("该订单已申请退款");
            }
            req.need("return_reasons", "请选择退款原因");
            String type = req.str("type");
            String account = "alipay".equals(type) ? req.str("alipay_account") : "uppay".equals(type) ? req.str("uppay_account") : "account";
            if (account.isEmpty() || !"account".equals(type) && (!req.has("name") || !req.has("phone_number"))) {
                throw new ApiError("请填写退款账户信息");
            }
            c.put("refund_state", "inRefund");
            Map<String, Object> o = offer(req.state(), c);
            req.state().insert("refunds", "id", State.row("user_id", user.get("user_id"), "consume_id", c.get("id"), "order_code", c.get("order_code"),
                    "servce_type", "今日特惠", "store_name", o.get("store_name"), "servce_name", req.has("title") ? req.str("title") : o.get("title"),
                    "money", c.get("money"), "return_reasons", req.str("return_reasons"), "type", type, "account", account,
                    "name", req.str("name"), "phone_number", req.str("phone_number"), "uppay_bank_name", req.str("uppay_bank_name"),
                    "uppay_bank_detail", req.str("uppay_bank_detail"), "login_phone", req.str("login_phone"), "update_time", Ledger.now()));
            return "退款申请已提交";
        });
        s.on("app_new/refund/getRefundList", req -> req.page(req.state().where("refunds", "user_id", req.user().get("user_id")), 1));
        s.on("comment/sumToComment", req -> String.valueOf(toComment(req).size()));
        s.on("comment/toComment", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> c : toComment(req)) {
                Map<String, Object> r = serviceRow(req.state(), c);
                out.add(State.row("id", c.get("id"), "mark1", r.get("mark1"), "mark2", r.get("mark2"), "img", r.get("img"), "money", c.get("money"),
                        "source_type", c.get("source_type"), "order_code", c.get("order_code"), "source_id", c.get("source_id")));
            }
            return req.page(out, 1);
        });
        s.on("comment/getMyComments", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : myComments(req)) {
                String d = String.valueOf(m.get("date_recorded"));
                out.add(State.row("store", storeName(req.state(), m), "content", m.get("content"), "date", d.substring(0, 10), "time", d.substring(11, 16)));
            }
            return req.page(out, 1);
        });
        s.on("trading_center/myCommentList", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : myComments(req)) {
                boolean wash = "4".equals(m.get("source_type"));
                out.add(State.row("type", wash ? "2" : "1", "store_id", m.get("store_id"), "star", m.get("star_level"), "comment", m.get("content"),
                        "date_recorded", m.get("date_recorded"), "order_id", wash || m.get("consume_id") == null ? m.get("source_id") : m.get("consume_id"),
                        "storename", storeName(req.state(), m)));
            }
            return req.page(out, 1);
        });
        s.on("trading_center/commentContent", req -> {
            Map<String, Object> user = req.user();
            Map<String, Object> order = "2".equals(req.str("type")) ? req.state().find("orders", "order_id", req.str("order_id")) : mine(req, req.str("order_id"));
            if (order == null || !String.valueOf(order.get("user_id")).equals(String.valueOf(user.get("user_id")))) {
                throw new ApiError("订单不存在");
            }
            Map<String, Object> o = State.row();
            o.putAll(order);
            o.putIfAbsent("money", order.get("actual_price"));
            Map<String, Object> m = null;
            for (Map<String, Object> r : myComments(req)) {
                if (req.str("order_id").equals(String.valueOf(r.get("2".equals(req.str("type")) ? "source_id" : "consume_id")))) {
                    m = r;
                }
            }
            return State.row("order", o, "comment", m == null ? State.row() : m, "reply", m == null ? "" : m.get("reply"));
        });
        s.on("trading_center/comment", req -> {
            Map<String, Object> user = req.user();
            State st = req.state();
            Map<String, Object> c = st.find("consumes", "id", req.str("id"));
            if (c == null || !String.valueOf(c.get("user_id")).equals(String.valueOf(user.get("user_id")))) {
                c = null;
                for (Map<String, Object> r : st.where("consumes", "source_id", req.str("id"))) {
                    if (String.valueOf(r.get("user_id")).equals(String.valueOf(user.get("user_id"))) && "0".equals(r.get("is_commented"))
                            && !"init".equals(r.get("state"))) {
                        c = r;
                    }
                }
            }
            if (c == null || "init".equals(c.get("state"))) {
                throw new ApiError("订单不存在");
            }
            if ("1".equals(c.get("is_commented"))) {
                throw new ApiError("该订单已评价");
            }
            String content = req.need("comment", "请填写评价内容");
            c.put("is_commented", "1");
            Map<String, Object> o = "2".equals(c.get("source_type")) ? offer(st, c) : c;
            st.insert("comments", "id", State.row("user_id", user.get("user_id"), "store_id", o.get("store_id") == null ? "" : o.get("store_id"),
                    "star_level", req.has("star") ? req.str("star") : "10", "content", content, "phone_number", user.get("phone_number"),
                    "date_recorded", Ledger.now(), "source_type", c.get("source_type"), "source_id", c.get("source_id"), "consume_id", c.get("id"),
                    "store_name", o.get("store_name") == null ? "" : o.get("store_name"), "reply", ""));
            return "评价成功";
        });
        s.on("trading_center/commentList", req -> {
            boolean single = "single".equals(req.str("list_type"));
            String type = "3".equals(req.str("source_type")) ? "2" : req.str("source_type");
            List<Map<String, Object>> out = new ArrayList<>();
            double sum = 0;
            for (Map<String, Object> m : req.state().table("comments")) {
                if (single ? req.str("id").equals(String.valueOf(m.get("consume_id")))
                        : req.str("id").equals(String.valueOf(m.get("source_id"))) && type.equals(m.get("source_type"))) {
                    sum += Double.parseDouble(String.valueOf(m.get("star_level")));
                    out.add(State.row("phone_number", mask(m.get("phone_number")), "comment", m.get("content"), "star", m.get("star_level"),
                            "date_recorded", m.get("date_recorded"), "source_type", m.get("source_type"), "source_id", m.get("source_id"),
                            "reply", m.get("reply")));
                }
            }
            java.util.Collections.reverse(out);
            String avg = out.isEmpty() ? "0" : String.format("%.1f", sum / out.size());
            return State.row("avg_star", avg, "comments", req.page(out, !single && "2".equals(type) && "detial".equals(req.str("list_type")) ? 1 : 0));
        });
    }

    static void checkPayPassword(Map<String, Object> user, String password) {
        if (String.valueOf(user.getOrDefault("pay_password", "")).isEmpty()) {
            throw new ApiError("请先设置支付密码");
        }
        if (!password.equals(String.valueOf(user.get("pay_password")))) {
            throw new ApiError("支付密码错误");
        }
    }

    /** The user's purchase with this id, or the refusal. */
    static Map<String, Object> mine(Req req, String id) {
        Map<String, Object> c = req.state().find("consumes", "id", id);
        if (c == null || !String.valueOf(c.get("user_id")).equals(String.valueOf(req.user().get("user_id")))) {
            throw new ApiError("订单不存在");
        }
        return c;
    }

    /** The user's paid purchases of the given source types, newest first. */
    static List<Map<String, Object>> paid(Req req, String... types) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : req.state().where("consumes", "user_id", req.user().get("user_id"))) {
            if (!"init".equals(c.get("state")) && java.util.Arrays.asList(types).contains(String.valueOf(c.get("source_type")))) {
                out.add(0, c);
            }
        }
        return out;
    }

    static Object hide(Req req, String flag) {
        req.user();
        for (String id : (req.has("ids") ? req.str("ids") : req.str("id")).split(",")) {
            if (!id.trim().isEmpty()) {
                mine(req, id.trim()).put(flag, "0");
            }
        }
        return State.row("status", "1", "msg", "删除成功");
    }

    static String refundState(Map<String, Object> c) {
        Object v = c.get("refund_state");
        return v == null || "0".equals(v) || "".equals(v) ? "noRefund" : String.valueOf(v);
    }

    /** The offer a purchase is of (its onsale row), or the purchase itself for other sources. */
    static Map<String, Object> offer(State st, Map<String, Object> c) {
        Map<String, Object> o = "2".equals(c.get("source_type")) ? onsale(st, c.get("source_id")) : null;
        return o == null ? c : o;
    }

    /** A copy of the offer with the id, its store's name filled in from the stores table; null when there is none. */
    static Map<String, Object> onsale(State st, Object id) {
        Map<String, Object> o = st.find("onsales", "id", id);
        if (o == null) {
            return null;
        }
        Map<String, Object> r = State.row();
        r.putAll(o);
        Map<String, Object> s = st.find("stores", "store_id", o.get("store_id"));
        if (s != null) {
            r.put("store_name", s.get("name"));
        }
        return r;
    }

    static Map<String, Object> serviceRow(State st, Map<String, Object> c) {
        Map<String, Object> o = offer(st, c);
        Object title = o.containsKey("title") ? o.get("title") : o.get("name");
        return State.row("id", c.get("id"), "order_id", c.get("id"), "store_id", o.get("store_id"), "coupon_id", c.get("source_id"),
                "code", c.get("order_code"), "is_used", c.get("is_used"), "date_recorded", c.get("date_recorded"),
                "coupon_type", "2".equals(c.get("source_type")) ? "1" : "2", "is_commented", c.get("is_commented"), "amount", c.get("amount"),
                "money", c.get("money"), "mark1", title, "img", o.get("img"), "mark2", o.get("store_name"), "mark3", c.get("order_code"),
                "user_coupon_order_id", c.get("id"), "source_type", c.get("source_type"), "refund_state", refundState(c));
    }

    static String priceText(Map<String, Object> o) {
        return "2".equals(o.get("cur_type")) ? o.get("discount") + "折" : o.get("now_price") + "元";
    }

    static Map<String, Object> listRow(Map<String, Object> o) {
        return State.row("id", o.get("id"), "title", o.get("title"), "img", o.get("img"), "dis", o.getOrDefault("dis", "0"), "now_price", o.get("now_price"),
                "src_type", o.get("src_type"), "floor_price", o.get("floor_price"), "ceil_price", o.get("ceil_price"), "cur_type", o.get("cur_type"),
                "discount", o.get("discount"), "store_id", o.get("store_id"), "cate_name", o.get("cate_name"));
    }

    /** The offers of the stores in the city (all cities when none is given), nearest first, with "dis" in metres. */
    static List<Map<String, Object>> offers(Req req, String city) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> o : req.state().table("onsales")) {
            Map<String, Object> st = req.state().find("stores", "store_id", o.get("store_id"));
            if (city.isEmpty() || st == null || city.equals(String.valueOf(st.get("city_code")))) {
                Map<String, Object> r = onsale(req.state(), o.get("id"));
                r.put("dis", st == null ? "0" : String.valueOf(distance(req, st)));
                out.add(r);
            }
        }
        out.sort(Comparator.comparingLong((Map<String, Object> r) -> Long.parseLong(String.valueOf(r.get("dis")))));
        return out;
    }

    static Map<String, Object> store(State st, Map<String, Object> o) {
        Map<String, Object> s = st.find("stores", "store_id", o.get("store_id"));
        return s != null ? s : State.row("store_id", o.get("store_id"), "name", o.get("store_name"), "lat", "0", "lng", "0", "address", "", "tel", "");
    }

    static long distance(Req req, Map<String, Object> store) {
        try {
            double la1 = Math.toRadians(req.num("lat", 0)), la2 = Math.toRadians(Double.parseDouble(String.valueOf(store.get("lat"))));
            double dl = Math.toRadians(Double.parseDouble(String.valueOf(store.get("lng"))) - req.num("lng", 0));
            double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2);
            return Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The user's paid purchases that can be commented and are not yet. */
    static List<Map<String, Object>> toComment(Req req) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : paid(req, "1", "2", "3")) {
            if ("0".equals(c.get("is_commented")) && "noRefund".equals(refundState(c))
                    && ("3".equals(c.get("source_type")) ? "received".equals(c.get("state")) : "1".equals(c.get("is_used")))) {
                out.add(c);
            }
        }
        return out;
    }

    static List<Map<String, Object>> myComments(Req req) {
        List<Map<String, Object>> out = req.state().where("comments", "user_id", req.user().get("user_id"));
        java.util.Collections.reverse(out);
        return out;
    }

    static Object storeName(State st, Map<String, Object> m) {
        if (m.get("store_name") != null && !"".equals(m.get("store_name"))) {
            return m.get("store_name");
        }
        Map<String, Object> s = st.find("stores", "store_id", m.get("store_id"));
        return s == null ? "" : s.get("name");
    }

    static String mask(Object phone) {
        String p = String.valueOf(phone);
        return p.length() == 11 ? p.substring(0, 3) + "****" + p.substring(7) : p;
    }
}
