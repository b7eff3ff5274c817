// Part of the backend stand-in: stores (lists by distance or price, details, booking slots, service items), the
// category tree, search words, store comments and the wish pool.
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class StoreApi {
    private StoreApi() {
    }

    static void register(BackendServer s) {
        s.on("store/getList", req -> req.page(nearby(req, req.str("cate_id")), 0));
        s.on("store/getNearby", req -> nearby(req, req.str("cate_id")));
        s.on("store/getListAPI", req -> {
            String key = req.str("key").trim();
            String city = req.has("city_code") ? req.str("city_code") : "010";
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> r : nearby(req, "")) {
                if (city.equals(r.get("city_code")) && (key.isEmpty() || text(r, "name").contains(key) || text(r, "address").contains(key))
                        && (!"need".equals(req.str("need_core_store")) || "2".equals(r.get("level")) || "3".equals(r.get("level")))
                        && (!"need".equals(req.str("need_book")) || "1".equals(r.get("bespeak")))) {
                    out.add(r);
                }
            }
            if ("standard".equals(req.str("order_type"))) {
                out.sort(Comparator.comparingDouble(r -> price(r, "standard") > 0 ? price(r, "standard") : Double.MAX_VALUE));
            }
            return req.page(out, 1);
        });
        s.on("store/getNew", req -> copy(store(req)));
        s.on("store/get1", req -> {
            Map<String, Object> store = store(req);
            List<Map<String, Object>> services = new ArrayList<>();
            for (Map<String, Object> v : req.state().where("store_services", "store_id", store.get("store_id"))) {
                if (!req.has("cate_id") || req.str("cate_id").equals(v.get("cate_id"))) {
                    services.add(v);
                }
            }
            List<Map<String, Object>> comments = comments(req.state(), store.get("store_id"));
            return State.row("store_info", copy(store), "services", services, "comment_info", comments.subList(0, Math.min(3, comments.size())));
        });
        s.on("store/getBespeakTimes", req -> {
            Map<String, Object> store = store(req);
            List<Map<String, Object>> out = new ArrayList<>();
            slots(out, text(store, "am_start_time"), text(store, "am_end_time"));
            slots(out, text(store, "pm_start_time"), text(store, "pm_end_time"));
            return out;
        });
        s.on("store/getCateDtail", req -> {
            Map<String, Object> v = req.state().find("store_services", "id", req.str("id"));
            if (v == null) {
                throw new ApiError("该服务不存在");
            }
            Map<String, Object> r = copy(v);
            Map<String, Object> store = req.state().find("stores", "store_id", v.get("store_id"));
            if (store != null) {
                r.put("name", store.get("name"));
            }
            return r;
        });
        s.on("store/getCateList", req -> req.state().where("store_services", "store_id", req.str("store_id")));
        s.on("store/getPhone", req -> State.row("phone", store(req).get("tel")));
        s.on("cate/getList", req -> req.state().where("cates", "parent_id", req.str("parent_id")));
        s.on("cate/getDir", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> c : req.state().where("cates", "parent_id", "0")) {
                List<Map<String, Object>> childs = new ArrayList<>();
                for (Map<String, Object> k : req.state().where("cates", "parent_id", c.get("id"))) {
                    childs.add(State.row("id", k.get("id"), "name", k.get("name"), "parent_id", k.get("parent_id"), "is_child", "1"));
                }
                out.add(State.row("id", c.get("id"), "name", c.get("name"), "parent_id", "0", "is_child", "0", "childs", childs));
            }
            return out;
        });
        s.on("search/getlike", req -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> w : req.state().table("hot_words")) {
                if (text(w, "word").contains(req.str("key").trim())) {
                    out.add(w.get("word"));
                }
            }
            return out;
        });
        s.on("comment/getList", req -> req.page(comments(req.state(), req.str("store_id")), 0));
        s.on("wish/upload", req -> {
            // 我的 opens the wish pool without a login, so a wish may come from a guest.
            Map<String, Object> user = req.userOrNull();
            req.need("store_name", "请输入车行名称");
            req.need("phone_number", "请输入车行电话");
            req.state().insert("wishes", "id", State.row("user_id", user == null ? "" : user.get("user_id"), "store_name", req.str("store_name"),
                    "phone_number", req.str("phone_number"), "lng", req.str("lng"), "lat", req.str("lat"), "address", req.str("address"),
                    "img", req.files.containsKey("img") ? req.files.get("img") : "", "date_recorded", Ledger.now()));
            return "我们会尽快加入此车行，谢谢您的反馈";
        });
    }

    /** The store of the request's store_id, or the refusal. */
    static Map<String, Object> store(Req req) {
        Map<String, Object> store = req.state().find("stores", "store_id", req.str("store_id"));
        if (store == null) {
            throw new ApiError("商户不存在");
        }
        return store;
    }

    /** The stores (of the category, when one is given) as list rows, nearest first, with "dis" in metres and has_bespoken. */
    static List<Map<String, Object>> nearby(Req req, String cate) {
        Map<String, Object> user = req.userOrNull();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> store : req.state().table("stores")) {
            if (cate.isEmpty() || Arrays.asList(text(store, "cate_ids").split(",")).contains(cate)) {
                Map<String, Object> r = copy(store);
                r.put("dis", String.valueOf(OfferApi.distance(req, store)));
                r.put("has_bespoken", "0");
                if (user != null) {
                    for (Map<String, Object> o : req.state().where("orders", "user_id", user.get("user_id"))) {
                        if ("init".equals(o.get("status")) && String.valueOf(store.get("store_id")).equals(o.get("store_id"))) {
                            r.put("has_bespoken", "1");
                        }
                    }
                }
                out.add(r);
            }
        }
        out.sort(Comparator.comparingLong(r -> Long.parseLong(text(r, "dis"))));
        return out;
    }

    /** The comments of a store, newest first. */
    static List<Map<String, Object>> comments(State st, Object storeId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : st.where("comments", "store_id", storeId)) {
            Map<String, Object> r = copy(m);
            for (String k : new String[] {"parent_id", "is_valid", "operator", "operation_time", "comment_type", "reply"}) {
                r.putIfAbsent(k, "");
            }
            r.put("phone_number", OfferApi.mask(m.get("phone_number")));
            out.add(0, r);
        }
        return out;
    }

    /** One-hour booking slots from start to end ("HH:mm:ss"). */
    private static void slots(List<Map<String, Object>> out, String from, String to) {
        if (from.length() < 5 || to.length() < 5) {
            return;
        }
        for (int h = Integer.parseInt(from.substring(0, 2)); h < Integer.parseInt(to.substring(0, 2)); h++) {
            out.add(State.row("start_time", String.format("%02d:00:00", h), "end_time", String.format("%02d:00:00", h + 1),
                    "text", String.format("%02d:00-%02d:00", h, h + 1)));
        }
    }

    static Map<String, Object> copy(Map<String, Object> row) {
        Map<String, Object> r = State.row();
        r.putAll(row);
        return r;
    }

    static String text(Map<String, Object> row, String key) {
        Object v = row.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    static double price(Map<String, Object> row, String key) {
        try {
            return Double.parseDouble(text(row, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
