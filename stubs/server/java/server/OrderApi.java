// Part of the backend stand-in: car-wash bookings and orders (table "orders"), their payment from the balance and
// their comments.
package server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class OrderApi {
    private OrderApi() {
    }

    /** Reward of a user's first booking and of a user's first paid wash, in yuan. */
    static final double FIRST_BESPEAK_REWARD = 5, FIRST_PAY_REWARD = 5;
    static final String[] ORDER_KEYS = {"order_id", "user_id", "store_id", "store_name", "car_id", "plate_number", "total_price", "actual_price",
        "settlement_price", "from_time", "to_time", "is_bespeak", "is_bind", "status", "paid_time", "updated_time", "date_recorded", "wash_code",
        "is_comment", "img"};

    static void register(BackendServer s) {
        s.on("order/create", req -> {
            Map<String, Object> user = req.user();
            State st = req.state();
            Map<String, Object> store = StoreApi.store(req);
            if (!"1".equals(store.get("bespeak")) || !"1".equals(store.get("in_service"))) {
                throw new ApiError("该店暂不支持预约");
            }
            String from = req.need("from_time", "请选择预约时间"), to = req.need("to_time", "请选择预约时间");
            if (time(to) < System.currentTimeMillis()) {
                throw new ApiError("该时段已过，请选择其他时间");
            }
            expire(st);
            for (Map<String, Object> o : st.where("orders", "user_id", user.get("user_id"))) {
                if ("init".equals(o.get("status"))) {
                    throw new ApiError("420", "您还有一个未完成的预约（" + o.get("store_name") + " " + o.get("from_time") + "），请完成或取消后再预约");
                }
            }
            if (number(st, store.get("store_id"), from) >= Integer.parseInt(StoreApi.text(store, "capability"))) {
                throw new ApiError("420", "该时段预约已满，请选择其他时间");
            }
            Map<String, Object> car = st.find("cars", "car_id", req.str("car_id"));
            String cate = car == null ? "standard" : StoreApi.text(car, "cate");
            double total = StoreApi.price(store, cate);
            if (total <= 0) {
                throw new ApiError("该店暂不支持此车型洗车");
            }
            double actual;
            if (halfPrice(st, user, store)) {
                actual = total / 2;
            } else if ("1".equals(user.get("is_picc_member"))) {
                actual = (total - StoreApi.price(store, "bespeak_reward")) * 0.92;
            } else {
                actual = total - StoreApi.price(store, "bespeak_reward");
            }
            boolean first = true;
            for (Map<String, Object> o : st.where("orders", "user_id", user.get("user_id"))) {
                first &= !"1".equals(o.get("is_bespeak"));
            }
            Map<String, Object> o = st.insert("orders", "order_id", State.row("user_id", user.get("user_id"), "store_id", store.get("store_id"),
                    "store_name", store.get("name"), "car_id", req.str("car_id"), "plate_number", car == null ? req.str("plate_number") : car.get("plate_number"),
                    "total_price", Ledger.money(total), "actual_price", Ledger.money(Math.max(0, actual)), "settlement_price", Ledger.money(Math.max(0, actual)),
                    "from_time", from, "to_time", to, "is_bespeak", "1", "is_bind", req.has("is_bind") ? req.str("is_bind") : "0", "status", "init",
                    "paid_time", "", "updated_time", Ledger.now(), "date_recorded", Ledger.now(), "wash_code", washCode(st), "is_comment", "0",
                    "img", store.get("img"), "source", req.str("source"), "is_display", "1"));
            if (first) {
                Ledger.add(st, user, FIRST_BESPEAK_REWARD, "首次预约奖励", String.valueOf(o.get("plate_number")));
            }
            Map<String, Object> info = StoreApi.copy(o);
            info.put("coupon_info", "");
            info.put("first_bespeak_reward", first ? Ledger.money(FIRST_BESPEAK_REWARD) : "0");
            return info;
        });
        s.on("order/cancel", req -> {
            Map<String, Object> o = mine(req, req.str("order_id"));
            if (!"init".equals(o.get("status"))) {
                throw new ApiError("该预约不能取消");
            }
            o.put("status", "cancelled");
            o.put("updated_time", Ledger.now());
            return "取消成功";
        });
        s.on("order/getList", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> o : orders(req)) {
                if ("1".equals(o.get("is_bespeak"))) {
                    out.add(o);
                }
            }
            return req.page(out, 0);
        });
        s.on("order/washOrderList", req -> {
            List<Map<String, Object>> out = orders(req);
            out.removeIf(o -> "cancelled".equals(o.get("status")));
            return req.page(out, 1);
        });
        s.on("order/get", req -> {
            if (req.has("order_id")) {
                return mine(req, req.str("order_id"));
            }
            for (Map<String, Object> o : orders(req)) {
                if ("init".equals(o.get("status"))) {
                    return o;
                }
            }
            Map<String, Object> none = State.row();
            for (String k : ORDER_KEYS) {
                none.put(k, "");
            }
            return none;
        });
        s.on("order/getNumber", req -> {
            expire(req.state());
            return State.row("number", String.valueOf(number(req.state(), req.str("store_id"), req.str("from_time"))));
        });
        s.on("order/getEconomize", req -> {
            double saved = 0;
            for (Map<String, Object> o : req.state().where("orders", "user_id", req.user().get("user_id"))) {
                if ("finished".equals(o.get("status"))) {
                    saved += StoreApi.price(o, "total_price") - StoreApi.price(o, "actual_price");
                }
            }
            return State.row("economize", Ledger.money(saved));
        });
        s.on("order/hasSevendayService", req -> State.row("has", halfPrice(req.state(), req.user(), StoreApi.store(req)) ? "1" : "0"));
        s.on("order/isPiccMember", req -> State.row("isPiccMember", "1".equals(req.user().get("is_picc_member")) ? "1" : "0"));
        s.on("order/cancelDisplay", req -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (String id : req.str("order_ids").split(",")) {
                if (!id.trim().isEmpty()) {
                    Map<String, Object> o = mine(req, id.trim());
                    if ("init".equals(o.get("status"))) {
                        return State.row("status", "0", "msg", "未完成的预约不能删除");
                    }
                    rows.add(o);
                }
            }
            for (Map<String, Object> o : rows) {
                o.put("is_display", "0");
            }
            return State.row("status", "1", "msg", "删除成功");
        });
        s.on("order/pay", req -> {
            Map<String, Object> user = req.user();
            Map<String, Object> o = mine(req, req.str("order_id"));
            if (!"init".equals(o.get("status"))) {
                throw new ApiError("该订单不能支付");
            }
            OfferApi.checkPayPassword(user, req.str("pay_password"));
            Ledger.take(req.state(), user, StoreApi.price(o, "actual_price"), "洗车支付-" + o.get("store_name"), String.valueOf(o.get("plate_number")));
            paid(req.state(), user, o);
            return payReply(user, o);
        });
        s.on("order/directPay", req -> {
            Map<String, Object> user = req.user();
            State st = req.state();
            Map<String, Object> store = StoreApi.store(req);
            if (!"1".equals(store.get("in_service"))) {
                throw new ApiError("该店暂停服务");
            }
            double price = req.num("price", 0);
            if (price < 0.01) {
                throw new ApiError("支付金额不能小于0.01元");
            }
            OfferApi.checkPayPassword(user, req.str("pay_password"));
            Ledger.take(st, user, price, "洗车支付-" + store.get("name"), req.str("plate_number"));
            Map<String, Object> o = st.insert("orders", "order_id", State.row("user_id", user.get("user_id"), "store_id", store.get("store_id"),
                    "store_name", store.get("name"), "car_id", req.str("car_id"), "plate_number", req.str("plate_number"),
                    "total_price", Ledger.money(price), "actual_price", Ledger.money(price), "settlement_price", Ledger.money(price),
                    "from_time", Ledger.now(), "to_time", Ledger.now(), "is_bespeak", "0", "is_bind", "0", "status", "init", "paid_time", "",
                    "updated_time", Ledger.now(), "date_recorded", Ledger.now(), "wash_code", washCode(st), "is_comment", "0",
                    "img", store.get("img"), "source", "direct", "is_display", "1"));
            paid(st, user, o);
            return payReply(user, o);
        });
        s.on("comment/send", req -> {
            Map<String, Object> user = req.user();
            State st = req.state();
            Map<String, Object> o = req.has("order_id") ? mine(req, req.str("order_id")) : uncommented(req);
            if (!"finished".equals(o.get("status"))) {
                throw new ApiError("订单完成后才能评价");
            }
            if ("1".equals(o.get("is_comment"))) {
                throw new ApiError("该订单已评价");
            }
            String star = req.has("star_level") ? req.str("star_level") : "10";
            Map<String, Object> c = consume(st, o);
            st.insert("comments", "id", State.row("user_id", user.get("user_id"), "store_id", o.get("store_id"), "star_level", star,
                    "content", req.str("content"), "phone_number", user.get("phone_number"), "date_recorded", Ledger.now(), "source_type", "4",
                    "source_id", o.get("order_id"), "consume_id", c == null ? "" : c.get("id"), "store_name", o.get("store_name"), "reply", "",
                    "parent_id", "0", "is_valid", "1", "operator", "", "operation_time", Ledger.now(), "comment_type", "1"));
            o.put("is_comment", "1");
            if (c != null) {
                c.put("is_commented", "1");
            }
            return "评价成功";
        });
        s.on("comment/getOne", req -> {
            Map<String, Object> o = mine(req, req.str("order_id"));
            for (Map<String, Object> m : req.state().where("comments", "source_id", o.get("order_id"))) {
                if ("4".equals(m.get("source_type"))) {
                    return m;
                }
            }
            throw new ApiError("该订单还没有评价");
        });
    }

    /** Marks a wash order paid, creates its purchase and gives the reward of the user's first paid wash. */
    static void paid(State st, Map<String, Object> user, Map<String, Object> o) {
        boolean first = true;
        for (Map<String, Object> r : st.where("orders", "user_id", user.get("user_id"))) {
            first &= !"finished".equals(r.get("status"));
        }
        o.put("status", "finished");
        o.put("paid_time", Ledger.now());
        o.put("updated_time", Ledger.now());
        o.put("first_pay_reward", first ? Ledger.money(FIRST_PAY_REWARD) : "0");
        if (first) {
            Ledger.add(st, user, FIRST_PAY_REWARD, "首次支付奖励", String.valueOf(o.get("plate_number")));
        }
        Consumes.paid(Consumes.create(st, user, "4", o.get("order_id"), 1, StoreApi.price(o, "actual_price"), "store_id", o.get("store_id"),
                "store_name", o.get("store_name"), "name", "洗车", "img", o.get("img"), "order_id", o.get("order_id"),
                "plate_number", o.get("plate_number"), "car_id", o.get("car_id"), "from_time", o.get("from_time"), "to_time", o.get("to_time")));
    }

    /** The user's wash order with this id (bookings past their day turn invalid first), or the refusal. */
    static Map<String, Object> mine(Req req, String id) {
        Map<String, Object> user = req.user();
        expire(req.state());
        Map<String, Object> o = req.state().find("orders", "order_id", id);
        if (o == null || !String.valueOf(user.get("user_id")).equals(String.valueOf(o.get("user_id")))) {
            throw new ApiError("订单不存在");
        }
        return o;
    }

    /** The user's latest paid wash at the request's store that has no comment yet (the bill detail sends no order), or the refusal. */
    private static Map<String, Object> uncommented(Req req) {
        Map<String, Object> last = null;
        for (Map<String, Object> o : req.state().where("orders", "user_id", req.user().get("user_id"))) {
            if ("finished".equals(o.get("status")) && "0".equals(o.get("is_comment")) && req.str("store_id").equals(String.valueOf(o.get("store_id")))) {
                last = o;
            }
        }
        if (last == null) {
            throw new ApiError("该订单已评价");
        }
        return last;
    }

    /** The purchase row of a paid wash order, or null. */
    static Map<String, Object> consume(State st, Map<String, Object> o) {
        for (Map<String, Object> c : st.where("consumes", "source_id", o.get("order_id"))) {
            if ("4".equals(c.get("source_type"))) {
                return c;
            }
        }
        return null;
    }

    private static Map<String, Object> payReply(Map<String, Object> user, Map<String, Object> o) {
        Map<String, Object> order = StoreApi.copy(o);
        order.put("code", o.get("wash_code"));
        return State.row("total_point", user.get("total_point"), "order", order, "paycode", o.get("wash_code"), "coupon_info", "");
    }

    /** The user's shown wash orders, newest first. */
    private static List<Map<String, Object>> orders(Req req) {
        Map<String, Object> user = req.user();
        expire(req.state());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> o : req.state().where("orders", "user_id", user.get("user_id"))) {
            if (!"0".equals(o.get("is_display"))) {
                out.add(0, o);
            }
        }
        return out;
    }

    /** Bookings of the store in the slot starting at from that are not cancelled or invalid. */
    private static int number(State st, Object storeId, String from) {
        int n = 0;
        for (Map<String, Object> o : st.where("orders", "store_id", storeId)) {
            if ("1".equals(o.get("is_bespeak")) && from.equals(o.get("from_time")) && Arrays.asList("init", "finished").contains(o.get("status"))) {
                n++;
            }
        }
        return n;
    }

    /** The store's 7-day half price applies: the store takes part and the user's last paid wash is less than 7 days old. */
    private static boolean halfPrice(State st, Map<String, Object> user, Map<String, Object> store) {
        if (!"1".equals(store.get("sevenday_active"))) {
            return false;
        }
        for (Map<String, Object> o : st.where("orders", "user_id", user.get("user_id"))) {
            if ("finished".equals(o.get("status")) && System.currentTimeMillis() - time(String.valueOf(o.get("paid_time"))) < 7 * 86400000L) {
                return true;
            }
        }
        return false;
    }

    /** Unpaid bookings whose slot ended more than a day ago become invalid. */
    private static void expire(State st) {
        for (Map<String, Object> o : st.table("orders")) {
            if ("init".equals(o.get("status")) && time(String.valueOf(o.get("to_time"))) + 86400000L < System.currentTimeMillis()) {
                o.put("status", "invalid");
                o.put("updated_time", Ledger.now());
            }
        }
    }

    private static String washCode(State st) {
        return String.valueOf(60000000 + st.nextId("wash_code") * 1237);
    }

    private static long time(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
