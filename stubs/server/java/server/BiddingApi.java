// Part of the backend stand-in: 4S repair needs (biddings) with their review, bids and progress, the 4S shops,
// their comments and bookings.
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class BiddingApi {
    private BiddingApi() {
    }

    static void register(BackendServer s) {
        s.on("4s/user_bidding/getCities", req -> req.state().table("cities_4s"));
        s.on("4s/user_bidding/getInsurers", req -> req.state().table("insurers"));
        s.on("4s/user_bidding/is4sExisting", req -> {
            String city = req.str("city");
            boolean cityOk = false;
            for (Map<String, Object> c : req.state().table("cities_4s")) {
                cityOk |= sameCity(city, c.get("city"));
            }
            return State.row("is_city_existing", cityOk ? "1" : "0", "is_car_brand_existing", shops(req.state(), city, req.str("car_brand")).isEmpty() ? "0" : "1");
        });
        s.on("4s/user_bidding/create", req -> {
            Map<String, Object> user = req.user();
            String city = req.need("city", "爱车、保险公司和城市为必填的哦");
            String brand = req.need("car_brand", "爱车、保险公司和城市为必填的哦");
            List<Object> imgs = new ArrayList<>();
            for (int i = 1; i <= 4; i++) {
                if (req.files.containsKey("img" + i)) {
                    imgs.add(req.files.get("img" + i));
                }
            }
            if (imgs.isEmpty()) {
                throw new ApiError("请最少添加一张照片!");
            }
            Map<String, Object> n = req.state().insert("biddings", "id", State.row("user_id", user.get("user_id"), "city", city,
                    "car_brand", brand, "car_cate", req.str("car_cate"), "addr", req.str("address"), "lng", req.str("lng"), "lat", req.str("lat"),
                    "time_expired", req.str("time_expired"), "msg_left", req.str("msg_left"), "insurer_name", req.str("insure_name"), "imgs", imgs,
                    "status_bidding", "0", "status_reviewed", "0", "is_invalid", "0", "refused_reason", "", "winner_id", "", "cancell_reason", "",
                    "date_recorded", Ledger.now(), "date_reviewed", "", "date_bidding_finished", "", "date_offered_car", "",
                    "date_repired_finished", "", "date_got_car", "", "date_commented", ""));
            n.put("bidding_id", n.get("id"));
            n.put("order_id", String.valueOf(20000000 + Integer.parseInt(String.valueOf(n.get("id")))));
            msg(req.state(), n, "您的维修需求已发布，正在等待审核");
            return State.row("bidding_id", n.get("id"));
        });
        s.on("4s/user_bidding/getUserTenders", req -> {
            boolean ended = req.intOr("is_end", 0) == 1;
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> n : req.state().where("biddings", "user_id", req.user().get("user_id"))) {
                if (ended == finished(n)) {
                    out.add(0, State.row("id", n.get("id"), "bidding_id", n.get("id"), "car_brand", n.get("car_brand"), "car_cate", n.get("car_cate"),
                            "status_bidding", n.get("status_bidding"), "status_reviewed", n.get("status_reviewed"), "is_invalid", n.get("is_invalid"),
                            "date_recorded", n.get("date_recorded")));
                }
            }
            return req.page(out, 0);
        });
        s.on("4s/user_bidding/detail", req -> {
            Map<String, Object> n = mine(req);
            Map<String, Object> info = State.row();
            info.putAll(n);
            Map<String, Object> win = State.row();
            if (!"".equals(n.get("winner_id"))) {
                win = bidRow(req.state(), n, bid(req.state(), n, n.get("winner_id")));
            }
            return State.row("num_4s_bidding", req.state().where("bids_4s", "bidding_id", n.get("id")).size(),
                    "count_push", "1".equals(n.get("status_reviewed")) ? shops(req.state(), String.valueOf(n.get("city")), String.valueOf(n.get("car_brand"))).size() : 0,
                    "bidding_info", info, "bidding_4s_info", win);
        });
        s.on("4s/user_bidding/getBidList", req -> {
            Map<String, Object> n = mine(req);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> b : req.state().where("bids_4s", "bidding_id", n.get("id"))) {
                out.add(bidRow(req.state(), n, b));
            }
            if ("1".equals(req.str("order_by"))) {
                out.sort(Comparator.comparing((Map<String, Object> r) -> String.valueOf(r.get("date_recorded"))).reversed());
            } else if ("2".equals(req.str("order_by"))) {
                out.sort(Comparator.comparingLong((Map<String, Object> r) -> Long.parseLong(String.valueOf(r.get("dis")))));
            }
            return req.page(out, 0);
        });
        s.on("4s/user_bidding/setWinner", req -> {
            Map<String, Object> n = mine(req);
            if (!"1".equals(n.get("status_reviewed")) || !"0".equals(n.get("status_bidding")) || "1".equals(n.get("is_invalid"))) {
                throw new ApiError("该需求当前不能选择中标商户");
            }
            Map<String, Object> b = bid(req.state(), n, req.str("bidding_4s_id"));
            if (b == null) {
                throw new ApiError("该商户没有参与竞标");
            }
            n.put("winner_id", b.get("shop_id"));
            step(req.state(), n, "1", "date_bidding_finished", "您已选择" + shop(req.state(), b.get("shop_id")).get("name") + "中标，请按约定交车");
            return "中标请求已发送成功";
        });
        s.on("4s/user_bidding/got_car", req -> {
            Map<String, Object> n = mine(req);
            if (!"3".equals(n.get("status_bidding"))) {
                throw new ApiError("车辆尚未维修完成");
            }
            step(req.state(), n, "4", "date_got_car", "您已提车，请对本次维修进行评价");
            return "已提车";
        });
        s.on("comment/send4s", req -> {
            Map<String, Object> user = req.user();
            Map<String, Object> n = mine(req);
            if (!"4".equals(n.get("status_bidding"))) {
                throw new ApiError("当前不能评价");
            }
            String content = req.need("content", "请填写评价内容");
            Map<String, Object> shop = shop(req.state(), n.get("winner_id"));
            // the app scores 2..10 (two points a star); the 4S shops' stars are 0..5
            req.state().insert("comments_4s", "id", State.row("store_4s_id", shop.get("id"), "user_id", user.get("user_id"), "bidding_id", n.get("id"),
                    "star_level", String.valueOf(Math.round(req.num("star_level", 10) / 2)), "content", content, "phone_number", OfferApi.mask(user.get("phone_number")),
                    "date_recorded", Ledger.now()));
            double sum = 0;
            List<Map<String, Object>> all = req.state().where("comments_4s", "store_4s_id", shop.get("id"));
            for (Map<String, Object> c : all) {
                sum += Double.parseDouble(String.valueOf(c.get("star_level")));
            }
            shop.put("star_level", String.valueOf(Math.round(sum / all.size())));
            // the coins the winning bid offered are paid once the user has rated the shop
            double coins = Double.parseDouble(String.valueOf(bid(req.state(), n, n.get("winner_id")).get("coupons")));
            if (coins > 0) {
                Ledger.add(req.state(), user, coins, "4S店返币", String.valueOf(shop.get("name")));
            }
            step(req.state(), n, "5", "date_commented", "感谢您的评价，本次维修已完成");
            return "提交成功";
        });
        s.on("4s/user_bidding/withdraw", req -> {
            Map<String, Object> n = mine(req);
            String st = String.valueOf(n.get("status_bidding"));
            if (!"0".equals(st) && !"1".equals(st) || "1".equals(n.get("is_invalid"))) {
                throw new ApiError("该需求已不能撤单");
            }
            n.put("cancell_reason", req.need("cancell_reason", "请选择撤单原因"));
            step(req.state(), n, "-1", "date_cancelled", "您已撤单：" + req.str("cancell_reason"));
            return "撤单成功";
        });
        s.on("4s/user_bidding/redo", req -> {
            Map<String, Object> n = mine(req);
            if (!finished(n)) {
                throw new ApiError("该需求正在进行中");
            }
            req.state().table("bids_4s").removeAll(req.state().where("bids_4s", "bidding_id", n.get("id")));
            if ("1".equals(n.get("is_invalid"))) {
                n.put("time_expired", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 30L * 86400000)));
            }
            for (String k : new String[] {"date_reviewed", "date_bidding_finished", "date_offered_car", "date_repired_finished", "date_got_car",
                    "date_commented", "winner_id", "refused_reason", "cancell_reason"}) {
                n.put(k, "");
            }
            n.put("status_reviewed", "0");
            n.put("is_invalid", "0");
            n.put("date_recorded", Ledger.now());
            step(req.state(), n, "0", "date_recorded", "您的维修需求已重新发布，正在等待审核");
            return "重新发布成功";
        });
        s.on("4s/user_bidding/delete", req -> {
            Map<String, Object> n = mine(req);
            if (!finished(n)) {
                throw new ApiError("进行中的需求不能删除");
            }
            req.state().table("biddings").remove(n);
            return "删除成功";
        });
        s.on("4s/store_4s/getNearby", req -> {
            String brand = req.str("car_brand");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> shop : req.state().table("shops_4s")) {
                if (brand.trim().isEmpty() || "周边4S店".equals(brand) || serves(shop, brand)) {
                    out.add(State.row("id", shop.get("id"), "name", shop.get("name"), "img", shop.get("img"), "addr", shop.get("addr"),
                            "dis", OfferApi.distance(req, shop)));
                }
            }
            out.sort(Comparator.comparingLong((Map<String, Object> r) -> Long.parseLong(String.valueOf(r.get("dis")))));
            return req.page(out, 0);
        });
        s.on("4s/store_4s/detail", req -> {
            Map<String, Object> shop = req.state().find("shops_4s", "id", req.str("store_4s_id"));
            return shop == null ? State.row() : shop;
        });
        s.on("4s/store_4s/getComments", req -> {
            List<Map<String, Object>> out = req.state().where("comments_4s", "store_4s_id", req.str("store_4s_id"));
            java.util.Collections.reverse(out);
            return req.page(out, 0);
        });
        s.on("4s/order/create", req -> {
            Map<String, Object> user = req.user();
            Map<String, Object> shop = req.state().find("shops_4s", "id", req.str("store_id"));
            if (shop == null) {
                throw new ApiError("4S店不存在");
            }
            req.state().insert("orders_4s", "id", State.row("user_id", user.get("user_id"), "store_id", shop.get("id"), "store_name", shop.get("name"),
                    "order_type", req.need("order_type", "请选择预约类型"), "msg_left", req.str("msg_left"), "date_recorded", Ledger.now()));
            return "预约成功";
        });
        s.on("4s/order/myOrderList", req -> {
            List<Map<String, Object>> out = req.state().where("orders_4s", "user_id", req.user().get("user_id"));
            java.util.Collections.reverse(out);
            return req.page(out, 0);
        });
        s.on("side/reviewNeed", req -> {
            Map<String, Object> n = need(req);
            if (!"0".equals(n.get("status_reviewed")) || !"0".equals(n.get("status_bidding"))) {
                throw new ApiError("该需求不在待审核状态");
            }
            n.put("date_reviewed", Ledger.now());
            if ("1".equals(req.str("pass"))) {
                n.put("status_reviewed", "1");
                msg(req.state(), n, "您的需求已审核通过，已推送给" + shops(req.state(), String.valueOf(n.get("city")), String.valueOf(n.get("car_brand"))).size() + "个商户");
            } else {
                n.put("refused_reason", req.need("reason", "请填写审核不通过的原因"));
                n.put("status_reviewed", "-1");
                msg(req.state(), n, "您的需求审核未通过：" + req.str("reason"));
            }
            return n;
        });
        s.on("side/bid", req -> {
            Map<String, Object> n = need(req);
            if (!"1".equals(n.get("status_reviewed")) || !"0".equals(n.get("status_bidding")) || "1".equals(n.get("is_invalid"))) {
                throw new ApiError("该需求当前不接受竞标");
            }
            Map<String, Object> shop = shop(req.state(), req.str("shop_id"));
            if (!shops(req.state(), String.valueOf(n.get("city")), String.valueOf(n.get("car_brand"))).contains(shop)) {
                throw new ApiError("该4S店不能参与此需求的竞标");
            }
            if (bid(req.state(), n, shop.get("id")) != null) {
                throw new ApiError("该4S店已参与竞标");
            }
            Map<String, Object> b = req.state().insert("bids_4s", "bid_id", State.row("bidding_id", n.get("id"), "shop_id", shop.get("id"),
                    "price", req.need("price", "请填写报价"), "date_repired", req.has("date_repired") ? req.str("date_repired") : "3",
                    "coupons", req.has("coupons") ? req.str("coupons") : "0", "is_pickup", req.has("is_pickup") ? req.str("is_pickup") : "0",
                    "is_offering_car", req.has("is_offering_car") ? req.str("is_offering_car") : "0", "offering_car_type", req.str("offering_car_type"),
                    "is_agent_compensation", req.has("is_agent_compensation") ? req.str("is_agent_compensation") : shop.get("is_agent_compensation"),
                    "msg_left", req.str("msg_left"), "date_recorded", Ledger.now()));
            msg(req.state(), n, shop.get("name") + "参与了竞标，报价" + b.get("price") + "元");
            return b;
        });
        s.on("side/progress", req -> {
            Map<String, Object> n = need(req);
            String step = req.str("step");
            if ("2".equals(step) && "1".equals(n.get("status_bidding"))) {
                step(req.state(), n, "2", "date_offered_car", "您的爱车已交车，正在维修");
            } else if ("3".equals(step) && "2".equals(n.get("status_bidding"))) {
                step(req.state(), n, "3", "date_repired_finished", "您的爱车已维修完成，请尽快提车");
            } else {
                throw new ApiError("该需求当前不能进入这一步");
            }
            return n;
        });
    }

    /** The user's need given by bidding_id (refreshed), or the refusal. */
    private static Map<String, Object> mine(Req req) {
        Map<String, Object> user = req.user();
        Map<String, Object> n = req.state().find("biddings", "id", req.str("bidding_id"));
        if (n == null || !String.valueOf(user.get("user_id")).equals(String.valueOf(n.get("user_id")))) {
            throw new ApiError("需求不存在");
        }
        return refresh(n);
    }

    /** The need given by id for the side requests. */
    private static Map<String, Object> need(Req req) {
        Map<String, Object> n = req.state().find("biddings", "id", req.str("id"));
        if (n == null) {
            throw new ApiError("需求不存在");
        }
        return refresh(n);
    }

    /** Marks a need still bidding after its expiry date as expired. */
    private static Map<String, Object> refresh(Map<String, Object> n) {
        String exp = String.valueOf(n.get("time_expired"));
        if ("0".equals(n.get("status_bidding")) && exp.length() >= 10 && exp.substring(0, 10).compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) < 0) {
            n.put("is_invalid", "1");
        }
        return n;
    }

    private static boolean finished(Map<String, Object> n) {
        refresh(n);
        return "1".equals(n.get("is_invalid")) || "-1".equals(n.get("status_bidding")) || "5".equals(n.get("status_bidding"))
                || "-1".equals(n.get("status_reviewed"));
    }

    private static void step(State st, Map<String, Object> n, String status, String dateKey, String message) {
        n.put("status_bidding", status);
        n.put(dateKey, Ledger.now());
        msg(st, n, message);
    }

    private static void msg(State st, Map<String, Object> n, String message) {
        st.insert("bidding_msgs", "id", State.row("user_id", n.get("user_id"), "bidding_id", n.get("id"), "car_brand", n.get("car_brand"),
                "car_cate", n.get("car_cate"), "message", message, "date_recorded", Ledger.now()));
    }

    private static Map<String, Object> shop(State st, Object id) {
        Map<String, Object> shop = st.find("shops_4s", "id", id);
        if (shop == null) {
            throw new ApiError("4S店不存在");
        }
        return shop;
    }

    private static Map<String, Object> bid(State st, Map<String, Object> n, Object shopId) {
        for (Map<String, Object> b : st.where("bids_4s", "bidding_id", n.get("id"))) {
            if (String.valueOf(shopId).equals(String.valueOf(b.get("shop_id")))) {
                return b;
            }
        }
        return null;
    }

    /** A bid as the app shows it: id = the 4S shop's id, with the shop's name, picture, stars and distance to the need. */
    private static Map<String, Object> bidRow(State st, Map<String, Object> n, Map<String, Object> b) {
        Map<String, Object> shop = shop(st, b.get("shop_id"));
        Map<String, Object> r = State.row();
        r.putAll(b);
        r.put("id", shop.get("id"));
        r.put("name", shop.get("name"));
        r.put("img", shop.get("img"));
        r.put("tel", shop.get("tel"));
        r.put("star", shop.get("star_level"));
        long dis = 0;
        try {
            double la1 = Math.toRadians(Double.parseDouble(String.valueOf(n.get("lat")))), la2 = Math.toRadians(Double.parseDouble(String.valueOf(shop.get("lat"))));
            double dl = Math.toRadians(Double.parseDouble(String.valueOf(shop.get("lng"))) - Double.parseDouble(String.valueOf(n.get("lng"))));
            dis = Math.round(2 * 6371000 * Math.asin(Math.sqrt(Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2))));
        } catch (NumberFormatException e) {
            // the need has no position: distance 0
        }
        r.put("dis", String.valueOf(dis));
        return r;
    }

    /** The shops of the city (any city when empty) that take bids for the brand. */
    private static List<Map<String, Object>> shops(State st, String city, String brand) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> shop : st.table("shops_4s")) {
            if ((city.isEmpty() || sameCity(city, shop.get("city"))) && serves(shop, brand) && "1".equals(shop.get("is_supported_bidding"))) {
                out.add(shop);
            }
        }
        return out;
    }

    private static boolean serves(Map<String, Object> shop, String brand) {
        for (String b : String.valueOf(shop.get("brands")).split(",")) {
            if (!brand.isEmpty() && (b.equals(brand) || brand.startsWith(b))) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameCity(String a, Object b) {
        String x = a.replace("市", ""), y = String.valueOf(b).replace("市", "");
        return !x.isEmpty() && x.equals(y);
    }
}
