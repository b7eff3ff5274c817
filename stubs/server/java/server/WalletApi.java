// Part of the backend stand-in: the balance (point/*), gifts, recharges and purchases (buy/*), and the payments that
// wait for the payment side (table "payments"), which confirms them with side/payNotify.
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class WalletApi {
    private WalletApi() {
    }

    /** Reward of a user's first recharge, in yuan. */
    static final double FIRST_CHARGE_REWARD = 10;

    static void register(BackendServer s) {
        s.on("point/getTotal", req -> {
            Map<String, Object> user = req.user();
            return State.row("total_point", Ledger.money(Ledger.balance(user)), "max_gift_point", Ledger.money(Ledger.balance(user)),
                    "score", user.getOrDefault("score", "0"));
        });
        s.on("point/getList", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> r : req.state().where("point_log", "user_id", req.user().get("user_id"))) {
                out.add(0, r);
            }
            return req.page(out, 0);
        });
        s.on("point/gift", req -> {
            Map<String, Object> user = req.user();
            State st = req.state();
            double point = req.num("point", 0);
            if (point < 0.01) {
                throw new ApiError("赠予金额至少为0.01");
            }
            Map<String, Object> to = st.find("users", "phone_number", req.need("phone_number", "请输入正确的手机号"));
            if (to == null) {
                throw new ApiError("该手机号还没有注册");
            }
            if (to == user) {
                throw new ApiError("赠予人不能为自己");
            }
            OfferApi.checkPayPassword(user, req.str("pay_password"));
            Ledger.take(st, user, point, "赠送给" + to.get("phone_number"), "");
            Ledger.add(st, to, point, "收到" + user.get("phone_number") + "的赠送", "");
            return State.row("total_point", user.get("total_point"), "point", Ledger.money(point), "phone_number", to.get("phone_number"));
        });
        s.on("pay/getAlipayOrder", req -> {
            Map<String, Object> p = charge(req, req.num("price", 0), "alipay");
            return State.row("trade_no", p.get("trade_no"), "pay_order_info", alipayOrder(req, p, "账户充值"));
        });
        s.on("pay/getAlipayWapUrl", req -> {
            Map<String, Object> p = charge(req, req.num("price", 0), "alipay_wap");
            // The wap_pay_url opens this server's own pay/wap page, where Alipay's web payment
            // would send the user to a page on Alipay's gateway.
            return State.row("trade_no", p.get("trade_no"), "wap_pay_url", req.state().base + "pay/wap?trade_no=" + p.get("trade_no"));
        });
        s.on("pay/getTN", req -> {
            // The tn answered here is the server's own trade number; in UnionPay mobile payment
            // the tn is a transaction number that the UnionPay backend issues for each order.
            Map<String, Object> p = charge(req, req.num("orderAmount", 0) / 100, "uppay");
            return State.row("trade_no", p.get("trade_no"), "tn", p.get("trade_no"));
        });
        s.on("wcpay/charge", req -> {
            Map<String, Object> p = charge(req, req.num("total_fee", 0), "wcpay");
            // The prepayid is the server's own trade number; in WeChat Pay the prepay_id comes
            // back from WeChat's unified order API.
            return State.row("trade_no", p.get("trade_no"), "prepayid", p.get("trade_no"), "total_fee", p.get("amount"));
        });
        s.on("pay/wap", req -> {
            Map<String, Object> p = req.state().find("payments", "trade_no", req.str("trade_no"));
            if (p == null) {
                throw new ApiError("订单不存在");
            }
            return new BackendServer.Page("text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>网页充值</title></head><body>"
                    + "<h3>充值订单 " + p.get("trade_no") + "</h3><p>金额：" + p.get("amount") + " 元</p><p>状态：" + ("wait".equals(p.get("state")) ? "待付款" : "paid".equals(p.get("state")) ? "已付款" : "已关闭") + "</p>"
                    + "<button onclick=\"window.pay_web.myOrder()\">完成付款</button> <button onclick=\"window.pay_web.close()\">关闭</button>"
                    + "</body></html>");
        });
        s.on("pay/getFirstChargeReward", req -> {
            Map<String, Object> user = req.user();
            List<Map<String, Object>> done = new ArrayList<>();
            for (Map<String, Object> p : req.state().where("payments", "user_id", user.get("user_id"))) {
                if ("charge".equals(p.get("kind")) && "paid".equals(p.get("state"))) {
                    done.add(p);
                }
            }
            return State.row("first_charge_reward", done.size() == 1 ? done.get(0).get("reward") : "0");
        });
        s.on("buy/payNew", req -> {
            Map<String, Object> user = req.user();
            State st = req.state();
            String type = req.str("source_type");
            String payType = req.str("pay_type");
            List<Map<String, Object>> rows = new ArrayList<>();
            Map<String, Object> order = null;
            double total = 0;
            if ("1".equals(type) || "2".equals(type)) {
                rows.add(purchase(st, user, type, req.str("id"), Math.max(1, req.intOr("amount", 1))));
                total = StoreApi.price(rows.get(0), "money");
            } else if ("3".equals(type)) {
                rows = boutique(req, user);
                for (Map<String, Object> c : rows) {
                    total += StoreApi.price(c, "money");
                }
            } else if ("4".equals(type)) {
                order = OrderApi.mine(req, req.str("id"));
                if (!"init".equals(order.get("status"))) {
                    throw new ApiError("该订单不能支付");
                }
                total = StoreApi.price(order, "actual_price");
            } else {
                throw new ApiError("不支持的订单类型");
            }
            Map<String, Object> info;
            if ("meiche_balance".equals(payType)) {
                try {
                    OfferApi.checkPayPassword(user, req.str("pay_password"));
                    Ledger.take(st, user, total, title(st, type, rows, order), remark2(rows, order));
                } catch (ApiError e) {
                    if ("1".equals(type) || "2".equals(type)) {
                        st.table("consumes").removeAll(rows);
                    }
                    throw e;
                }
                info = apply(st, user, type, rows, order);
            } else if ("alipay_direct".equals(payType) || "upmp_direct".equals(payType)) {
                double direct = req.num("direct_money", total * ("upmp_direct".equals(payType) ? 100 : 1)) / ("upmp_direct".equals(payType) ? 100 : 1);
                if (direct < 0.01 || direct > total + 1e-9) {
                    throw new ApiError("支付金额有误");
                }
                StringBuilder ids = new StringBuilder();
                for (Map<String, Object> c : rows) {
                    ids.append(ids.length() > 0 ? "," : "").append(c.get("id"));
                }
                Map<String, Object> p = st.insert("payments", "id", State.row("trade_no", tradeNo(st), "user_id", user.get("user_id"),
                        "amount", Ledger.money(direct), "balance", Ledger.money(total - direct), "kind", "buy", "state", "wait", "pay_type", payType,
                        "source_type", type, "consume_ids", ids.toString(),
                        "order_id", order == null ? "" : order.get("order_id"), "date_recorded", Ledger.now()));
                info = reply(type, rows, order);
                info.put("trade_no", p.get("trade_no"));
                if ("alipay_direct".equals(payType)) {
                    info.put("pay_order_info", alipayOrder(req, p, title(st, type, rows, order)));
                } else {
                    info.put("tn", p.get("trade_no"));
                }
            } else {
                throw new ApiError("不支持的支付方式");
            }
            return info;
        });
        s.on("buy/pay", req -> buyService(req));
        s.on("buy/pay1", req -> buyService(req));
        s.on("buy/pay2", req -> {
            Map<String, Object> user = req.user();
            List<Map<String, Object>> rows = boutique(req, user);
            OfferApi.checkPayPassword(user, req.str("pay_password"));
            double total = 0;
            for (Map<String, Object> c : rows) {
                total += StoreApi.price(c, "money");
            }
            Ledger.take(req.state(), user, total, title(req.state(), "3", rows, null), remark2(rows, null));
            apply(req.state(), user, "3", rows, null);
            return State.row("total_point", user.get("total_point"), "paid_time", rows.get(0).get("paid_time"));
        });
        s.on("side/payNotify", req -> {
            State st = req.state();
            Map<String, Object> p = st.find("payments", "trade_no", req.need("trade_no", "缺少trade_no"));
            if (p == null) {
                throw new ApiError("订单不存在");
            }
            if (!"wait".equals(p.get("state"))) {
                return p;
            }
            if (!"success".equals(req.str("status"))) {
                p.put("state", "failed");
                return p;
            }
            Map<String, Object> user = st.find("users", "user_id", p.get("user_id"));
            if ("charge".equals(p.get("kind"))) {
                Ledger.add(st, user, StoreApi.price(p, "amount"), "账户充值", channel(p));
                boolean first = true;
                for (Map<String, Object> q : st.where("payments", "user_id", user.get("user_id"))) {
                    first &= !("charge".equals(q.get("kind")) && "paid".equals(q.get("state")));
                }
                p.put("reward", first ? Ledger.money(FIRST_CHARGE_REWARD) : "0");
                if (first) {
                    Ledger.add(st, user, FIRST_CHARGE_REWARD, "首次充值奖励", "");
                }
            } else {
                String type = String.valueOf(p.get("source_type"));
                List<Map<String, Object>> rows = new ArrayList<>();
                for (String id : String.valueOf(p.get("consume_ids")).split(",")) {
                    if (!id.isEmpty()) {
                        rows.add(st.find("consumes", "id", id));
                    }
                }
                Map<String, Object> order = st.find("orders", "order_id", p.get("order_id"));
                if (StoreApi.price(p, "balance") >= 0.01) {
                    Ledger.take(st, user, StoreApi.price(p, "balance"), title(st, type, rows, order), remark2(rows, order));
                }
                apply(st, user, type, rows, order);
            }
            p.put("state", "paid");
            p.put("paid_time", Ledger.now());
            return p;
        });
    }

    /** buy/pay and buy/pay1: a store service item bought with the balance and the pay password. */
    private static Object buyService(Req req) {
        Map<String, Object> user = req.user();
        State st = req.state();
        Map<String, Object> c = purchase(st, user, "1", req.str("id"), Math.max(1, req.intOr("amount", 1)));
        try {
            OfferApi.checkPayPassword(user, req.str("pay_password"));
            Ledger.take(st, user, StoreApi.price(c, "money"), title(st, "1", java.util.Collections.singletonList(c), null), String.valueOf(c.get("store_name")));
        } catch (ApiError e) {
            st.table("consumes").remove(c);
            throw e;
        }
        Consumes.paid(c);
        return State.row("total_point", user.get("total_point"), "paid_time", c.get("paid_time"), "id", c.get("id"));
    }

    /** A new unpaid purchase of a store service item (1) or an offer (2). */
    private static Map<String, Object> purchase(State st, Map<String, Object> user, String type, String id, int amount) {
        Map<String, Object> item = "1".equals(type) ? st.find("store_services", "id", id) : OfferApi.onsale(st, id);
        if (item == null) {
            throw new ApiError("该商品不存在");
        }
        Map<String, Object> store = st.find("stores", "store_id", item.get("store_id"));
        String storeName = store != null ? String.valueOf(store.get("name")) : StoreApi.text(item, "store_name");
        Map<String, Object> c = Consumes.create(st, user, type, id, amount, amount * StoreApi.price(item, "now_price"),
                "name", "1".equals(type) ? item.get("cate_name") : item.get("title"), "img", "1".equals(type) ? (store == null ? "" : store.get("img")) : item.get("img"),
                "store_id", item.get("store_id"), "store_name", storeName, "now_price", item.get("now_price"), "original_price", item.get("original_price"));
        c.put("user_coupon_order_id", c.get("id"));
        return c;
    }

    /** The user's unpaid boutique orders named by id (one id or several, comma separated). */
    private static List<Map<String, Object>> boutique(Req req, Map<String, Object> user) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String id : req.str("id").split(",")) {
            if (!id.trim().isEmpty()) {
                Map<String, Object> c = OfferApi.mine(req, id.trim());
                if (!"3".equals(c.get("source_type")) || !"init".equals(c.get("state"))) {
                    throw new ApiError("该订单不能支付");
                }
                rows.add(c);
            }
        }
        if (rows.isEmpty()) {
            throw new ApiError("订单不存在");
        }
        return rows;
    }

    /** Marks what was bought paid and answers the ids the checkout shows. */
    private static Map<String, Object> apply(State st, Map<String, Object> user, String type, List<Map<String, Object>> rows, Map<String, Object> order) {
        if (order != null) {
            OrderApi.paid(st, user, order);
        }
        for (Map<String, Object> c : rows) {
            Consumes.paid(c);
        }
        Map<String, Object> info = reply(type, rows, order);
        info.put("total_point", user.get("total_point"));
        return info;
    }

    private static Map<String, Object> reply(String type, List<Map<String, Object>> rows, Map<String, Object> order) {
        Map<String, Object> c = rows.isEmpty() ? null : rows.get(0);
        return State.row("user_coupon_order_id", c == null ? order.get("order_id") : c.get("id"),
                "store_id", c == null ? order.get("store_id") : StoreApi.text(c, "store_id"),
                "coupon_id", "2".equals(type) ? c.get("source_id") : "0");
    }

    private static String title(State st, String type, List<Map<String, Object>> rows, Map<String, Object> order) {
        if (order != null) {
            return "洗车支付-" + order.get("store_name");
        }
        return new String[] {"", "购买特色服务-", "购买今日特惠-", "购买精品-", ""}[Integer.parseInt(type)] + rows.get(0).get("name");
    }

    private static String remark2(List<Map<String, Object>> rows, Map<String, Object> order) {
        return order != null ? String.valueOf(order.get("plate_number")) : StoreApi.text(rows.get(0), "store_name");
    }

    /** A recharge waiting for the payment side. */
    private static Map<String, Object> charge(Req req, double amount, String payType) {
        Map<String, Object> user = req.user();
        if (amount < 0.01) {
            throw new ApiError("请输入正确金额");
        }
        return req.state().insert("payments", "id", State.row("trade_no", tradeNo(req.state()), "user_id", user.get("user_id"),
                "amount", Ledger.money(amount), "kind", "charge", "state", "wait", "pay_type", payType, "date_recorded", Ledger.now()));
    }

    /** The order string handed to the Alipay SDK. */
    private static String alipayOrder(Req req, Map<String, Object> p, String subject) {
        // The partner and seller_id are fixed texts, and sign is empty while sign_type says RSA.
        // Alipay's mobile.securitypay.pay service checks that RSA signature, made with the
        // merchant's key, so the real SDK would not accept this string. The notify_url points at
        // this server's side/payNotify, which takes the place of Alipay's asynchronous notice.
        return "partner=\"stand-in\"&seller_id=\"stand-in\"&out_trade_no=\"" + p.get("trade_no") + "\"&subject=\"" + subject + "\"&body=\""
                + subject + "\"&total_fee=\"" + p.get("amount") + "\"&notify_url=\"" + req.state().base + "side/payNotify\""
                + "&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"&sign=\"\"&sign_type=\"RSA\"";
    }

    private static String channel(Map<String, Object> p) {
        String t = String.valueOf(p.get("pay_type"));
        return t.startsWith("upmp") || t.equals("uppay") ? "银联" : t.equals("wcpay") ? "微信" : "支付宝";
    }

    private static String tradeNo(State st) {
        return String.valueOf(2026000000L + st.nextId("trade_no") * 37L);
    }
}
