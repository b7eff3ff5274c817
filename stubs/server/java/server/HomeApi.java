// Part of the backend stand-in: the requests of one area: home page ads and menus, driving limits,
// traffic news, insurance cities, partner links, daily sign-in, share text, feedback and the app's update check.
// Tables "ads", "menus", "insurance_cities", "limit_rules", "limit_cities", "traffic", "feedbacks", "versions".
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class HomeApi {
    private HomeApi() {
    }

    static final String[] WEEK = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    static final int MENU_PAGE = 8;

    static void register(BackendServer s) {
        s.on("ad/getADList", req -> req.state().where("ads", "type", req.has("type") ? req.str("type") : "home_page"));
        s.on("ad/get", req -> {
            List<Map<String, Object>> ads = req.state().where("ads", "type", req.has("type") ? req.str("type") : "home_page");
            if (ads.isEmpty()) {
                throw new ApiError("暂无广告");
            }
            return ads.get(0);
        });
        s.on("app_new/menu_manager/getList", req -> {
            List<Map<String, Object>> menus = req.state().table("menus");
            int from = Math.max(0, (req.intOr("page", 1) - 1) * MENU_PAGE);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("count", String.valueOf(menus.size()));
            info.put("apps", new ArrayList<>(menus.subList(Math.min(from, menus.size()), Math.min(from + MENU_PAGE, menus.size()))));
            return info;
        });
        s.on("app_new/city/getCityList", req -> {
            String code = req.need("city_code", "定位中，请稍后再试");
            Map<String, Object> city = req.state().find("insurance_cities", "city_code", code);
            return city != null ? city : State.row("city_code", code, "url", s.url() + "img/insurance-calc-" + code + ".png");
        });
        s.on("app_new/first_recommend/getCXY", req -> State.row("url", AccountApi.setting(req.state(), "cxy_url", "")));
        s.on("app_new/first_recommend/getADJ", req -> State.row("url", AccountApi.setting(req.state(), "adj_url", "")
                + "?lng=" + req.str("lng") + "&lat=" + req.str("lat")));
        s.on("limit_number1/get", req -> limit(rule(req), LocalDate.now().getDayOfWeek()));
        s.on("limit_number1/getList", req -> {
            Map<String, Object> rule = rule(req);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("today_limit", limit(rule, LocalDate.now().getDayOfWeek()));
            info.put("cur", String.valueOf(System.currentTimeMillis()));
            for (int i = 0; i < WEEK.length; i++) {
                info.put(WEEK[i], limit(rule, DayOfWeek.of(i + 1)));
            }
            info.put("date_rand", rule == null ? "" : rule.get("date_rand"));
            info.put("is_visible", rule == null ? "0" : "1");
            info.put("desc", rule == null ? "本市暂无尾号限行规定" : rule.get("desc"));
            info.put("hints", rule == null ? "本市暂无尾号限行规定" : "无");
            return info;
        });
        s.on("limit_number1/getCitys", req -> req.state().table("limit_cities"));
        s.on("traffic_information/get", req -> {
            List<Map<String, Object>> rows = req.state().where("traffic", "city_code", req.need("city", "请选择城市"));
            rows.sort(Comparator.comparing((Map<String, Object> r) -> String.valueOf(r.get("date_recorded"))).reversed());
            return rows;
        });
        s.on("check/isSign", req -> {
            Map<String, Object> u = req.user();
            return State.row("days", signDays(u), "isSign", LocalDate.now().toString().equals(u.get("last_sign")) ? "1" : "0");
        });
        s.on("check/sign", req -> {
            Map<String, Object> u = req.user();
            String today = LocalDate.now().toString();
            if (today.equals(u.get("last_sign"))) {
                throw new ApiError("您今天已经签到过!");
            }
            int days = Integer.parseInt(signDays(u)) + 1;
            int points = Integer.parseInt(AccountApi.setting(req.state(), "sign_score", "5"));
            u.put("days", String.valueOf(days));
            u.put("last_sign", today);
            u.put("score", String.valueOf(Integer.parseInt(String.valueOf(u.getOrDefault("score", "0"))) + points));
            return State.row("score", "签到成功，积分+" + points, "days", "签到" + days + "天");
        });
        s.on("share/shareContent", req -> AccountApi.setting(req.state(), "share_content", ""));
        s.on("feedback/upload", req -> {
            Map<String, Object> u = req.userOrNull();
            String content = req.need("content", "请输入反馈意见");
            String contact = req.need("contact", "请输入您的联系方式");
            Object who = u == null ? "" : u.get("user_id");
            for (Map<String, Object> f : req.state().where("feedbacks", "content", content)) {
                if (who.equals(f.get("user_id")) && (u != null || contact.equals(f.get("contact")))) {
                    throw new ApiError("请不要重复提交");
                }
            }
            req.state().insert("feedbacks", "id", State.row("user_id", who, "content", content, "contact", contact,
                    "date_recorded", Ledger.now()));
            return "";
        });
        s.on("app/getVersion", req -> newest(req.state()));
        s.on("side/publishVersion", req -> {
            int code = req.intOr("version_code", 0);
            Map<String, Object> cur = newest(req.state());
            if (cur != null && code <= Integer.parseInt(String.valueOf(cur.get("version_code")))) {
                throw new ApiError("版本号必须大于当前版本 " + cur.get("version_code"));
            }
            String name = req.need("version_name", "请输入版本名");
            String url = req.str("url");
            if (url.isEmpty()) {
                String file = "carwash-" + code + ".apk";
                Files.write(new File(s.uploads, file).toPath(), apk(code, name));
                url = s.url() + "files/" + file;
            }
            return req.state().insert("versions", "id", State.row("version_code", code, "version_name", name, "url", url,
                    "desc", req.str("desc"), "date_recorded", Ledger.now()));
        });
    }

    /** The consecutive sign-in days of the user, counting only when the last sign-in was today or yesterday. */
    static String signDays(Map<String, Object> u) {
        Object last = u.get("last_sign");
        LocalDate today = LocalDate.now();
        boolean running = today.toString().equals(last) || today.minusDays(1).toString().equals(last);
        return running ? String.valueOf(u.getOrDefault("days", "0")) : "0";
    }

    private static Map<String, Object> rule(Req req) {
        return req.state().find("limit_rules", "city_code", req.need("city", "请选择城市"));
    }

    /** The limited tail digits of the day (Saturday's rule also on Sunday), or 不限行. */
    private static String limit(Map<String, Object> rule, DayOfWeek day) {
        Object v = rule == null ? null : rule.get(WEEK[Math.min(day.getValue(), 6) - 1]);
        return v == null || String.valueOf(v).isEmpty() ? "不限行" : String.valueOf(v);
    }

    private static Map<String, Object> newest(State st) {
        Map<String, Object> best = null;
        for (Map<String, Object> v : st.table("versions")) {
            if (best == null || Integer.parseInt(String.valueOf(v.get("version_code"))) > Integer.parseInt(String.valueOf(best.get("version_code")))) {
                best = v;
            }
        }
        return best;
    }

    /** A generated APK-like payload (a zip with a text entry and 256 KB of filler) for a published version. */
    private static byte[] apk(int code, String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("versionCode=" + code + "\nversionName=" + name + "\n").getBytes("UTF-8"));
            zip.closeEntry();
            byte[] payload = new byte[256 * 1024]; // the size of a small app, so the download reports its progress
            new Random(code).nextBytes(payload);
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(payload);
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
