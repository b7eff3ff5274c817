// Part of the backend stand-in: the requests of one area: users, log-in, passwords, e-mail,
// settings, avatar and cars. Tables "users", "cars", "car_brands", "mails", "settings" (key, value).
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

final class AccountApi {
    private AccountApi() {
    }

    static final Random RANDOM = new Random();
    static final String[] LOGIN_KEYS = {"user_id", "phone_number", "password", "email", "token", "source", "reg_reward",
            "is_valid", "date_recorded", "city", "img", "has_pay_password", "score", "days"};
    static final String[] SETTING_KEYS = {"sevenday_active", "book_active", "picc_active_1"};

    static void register(BackendServer s) {
        s.on("user/sendPassCode", req -> {
            String phone = phone(req);
            String code = String.format("%04d", RANDOM.nextInt(10000));
            req.state().vars.put("passcode:" + phone, code);
            // The code is only printed to the server console here, not sent by SMS.
            System.out.println("[sms] " + phone + ": " + code);
            return "";
        });
        s.on("user/aKeyLogin", req -> {
            String phone = phone(req);
            checkCode(req, phone, req.need("passcode", "请输入验证码"));
            Map<String, Object> u = req.state().find("users", "phone_number", phone);
            if (u == null) {
                u = newUser(req, phone, String.format("%06d", RANDOM.nextInt(1000000)), "0");
                System.out.println("[sms] " + phone + ": 登录密码 " + u.get("password"));
            }
            return login(u);
        });
        s.on("user/login", req -> {
            Map<String, Object> u = req.state().find("users", "phone_number", phone(req));
            if (u == null) {
                throw new ApiError("该手机号尚未注册");
            }
            if (!req.need("password", "请输入密码").equals(u.get("password"))) {
                throw new ApiError("密码错误");
            }
            return login(u);
        });
        s.on("user/register", req -> {
            String phone = phone(req);
            String password = req.need("password", "请输入密码");
            if (req.state().find("users", "phone_number", phone) != null) {
                throw new ApiError("该手机号已注册，请直接登录");
            }
            checkCode(req, phone, req.need("passcode", "请输入验证码"));
            String reward = setting(req.state(), "reg_reward", "0");
            Map<String, Object> u = newUser(req, phone, password, reward);
            u.put("invite_code", req.str("invite_code"));
            if (Double.parseDouble(reward) > 0) {
                Ledger.add(req.state(), u, Double.parseDouble(reward), "注册奖励", "");
            }
            return login(u);
        });
        s.on("user/verify", req -> {
            String phone = phone(req);
            if (req.state().find("users", "phone_number", phone) == null) {
                throw new ApiError("该手机号尚未注册");
            }
            checkCode(req, phone, req.need("verify_code", "请输入验证码"));
            req.state().vars.put("verified:" + phone, "1");
            return "";
        });
        s.on("user/changePwdNopwd", req -> {
            String phone = phone(req);
            Map<String, Object> u = req.state().find("users", "phone_number", phone);
            if (u == null || req.state().vars.remove("verified:" + phone) == null) {
                throw new ApiError("请先验证手机号");
            }
            u.put("password", req.need("new_password", "请输入新密码"));
            return "";
        });
        s.on("user/changePwd", req -> {
            Map<String, Object> u = req.user();
            if (!req.str("password").equals(u.get("password"))) {
                throw new ApiError("原密码错误");
            }
            u.put("password", req.need("new_password", "请输入新密码"));
            return "";
        });
        s.on("user/bindEmail", req -> {
            Map<String, Object> u = req.user();
            String email = req.need("email", "请输入邮箱");
            if (!email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$")) {
                throw new ApiError("邮箱格式不正确");
            }
            if (!req.str("password").equals(u.get("password"))) {
                throw new ApiError("登录密码错误");
            }
            Map<String, Object> other = req.state().find("users", "email", email);
            if (other != null && other != u) {
                throw new ApiError("该邮箱已被其他账号绑定");
            }
            u.put("email", email);
            return "";
        });
        s.on("user/forgetPwd", req -> {
            Map<String, Object> u = byEmail(req);
            mail(req.state(), u, "找回登录密码", "您的账号 " + u.get("phone_number") + " 的登录密码为：" + u.get("password"));
            return "";
        });
        s.on("user/forgetPayPwd", req -> {
            Map<String, Object> u = byEmail(req);
            if (!"1".equals(u.get("has_pay_password"))) {
                throw new ApiError("该账号尚未设置支付密码");
            }
            mail(req.state(), u, "找回支付密码", "您的账号 " + u.get("phone_number") + " 的支付密码为：" + u.get("pay_password"));
            return "";
        });
        s.on("user/setPayPwd", req -> {
            Map<String, Object> u = req.user();
            if ("1".equals(u.get("has_pay_password"))) {
                throw new ApiError("您已设置过支付密码，如需更改请修改支付密码");
            }
            return setPayPassword(req, u);
        });
        s.on("user/setPayPwdV2", req -> {
            Map<String, Object> u = req.user();
            if (!req.str("password").equals(u.get("password"))) {
                throw new ApiError("登录密码错误");
            }
            return setPayPassword(req, u);
        });
        s.on("user/changePayPwd", req -> {
            Map<String, Object> u = req.user();
            if (!"1".equals(u.get("has_pay_password")) || !req.str("pay_password").equals(u.get("pay_password"))) {
                throw new ApiError("原支付密码错误");
            }
            u.put("pay_password", req.need("new_pay_password", "请输入新支付密码"));
            return "";
        });
        s.on("user/setSetting", req -> {
            Map<String, Object> u = req.userOrNull();
            Map<String, Object> info = new LinkedHashMap<>();
            for (String k : SETTING_KEYS) {
                Object v = u == null ? null : u.get(k);
                info.put(k, v != null ? v : setting(req.state(), k, "0"));
            }
            return info;
        });
        s.on("wish/uploadMyImage", req -> {
            Map<String, Object> u = req.user();
            String url = req.files.get("img");
            if (url == null) {
                throw new ApiError("上传失败,请重新上传");
            }
            u.put("img", url);
            return State.row("url", url);
        });
        s.on("wish/downloadMyImage", req -> {
            Map<String, Object> u = req.user();
            if (String.valueOf(u.getOrDefault("img", "")).isEmpty()) {
                throw new ApiError("您还没有上传头像");
            }
            return State.row("url", u.get("img"));
        });
        s.on("car/getBrands", req -> req.state().table("car_brands"));
        s.on("car/bind", req -> {
            Map<String, Object> u = req.user();
            String plate = req.need("plate_number", "请输入车牌号");
            if (!plate.matches("^[\u4e00-\u9fa5][A-Z][A-Z_0-9]{5}$")) {
                throw new ApiError("车牌号格式不正确，请重新输入");
            }
            String cate = req.str("cate");
            if (!cate.equals("standard") && !cate.equals("suv") && !cate.equals("seven")) {
                throw new ApiError("请选择车型大小");
            }
            Map<String, Object> brand = brand(req.state(), req.need("brand_id", "请选择车辆品牌"));
            Map<String, Object> car = null;
            if (req.has("car_id")) {
                car = userCar(req, u, "car_id", req.str("car_id"));
            }
            for (Map<String, Object> c : req.state().where("cars", "user_id", u.get("user_id"))) {
                if (c != car && plate.equals(c.get("plate_number"))) {
                    throw new ApiError("该车牌号已添加");
                }
            }
            if (car == null) {
                car = req.state().insert("cars", "car_id", State.row("user_id", u.get("user_id"), "date_recorded", Ledger.now()));
            }
            car.putAll(State.row("plate_number", plate, "cate", cate, "brand_id", req.str("brand_id"),
                    "brand", req.has("brand") ? req.str("brand") : brand.get("brand"), "img", brand.get("img"),
                    "insurers_name", req.str("insurance")));
            return car;
        });
        s.on("car/unbind", req -> {
            Map<String, Object> u = req.user();
            req.state().table("cars").remove(userCar(req, u, "plate_number", req.need("plate_number", "请选择车辆")));
            return "";
        });
        s.on("car/getList", req -> {
            List<Map<String, Object>> cars = req.state().where("cars", "user_id", req.user().get("user_id"));
            return cars;
        });
    }

    /** The value of a server setting (table "settings": key, value). */
    static String setting(State st, String key, String fallback) {
        Map<String, Object> row = st.find("settings", "key", key);
        return row == null ? fallback : String.valueOf(row.get("value"));
    }

    private static String phone(Req req) {
        String phone = req.need("phone_number", "请输入手机号");
        if (!phone.matches("^1\\d{10}$")) {
            throw new ApiError("手机号格式不正确");
        }
        return phone;
    }

    /** Checks the SMS pass code last sent to the phone; a matching code is used up. */
    private static void checkCode(Req req, String phone, String code) {
        Object sent = req.state().vars.get("passcode:" + phone);
        if (sent == null) {
            throw new ApiError("请先获取短信验证码");
        }
        if (!sent.equals(code)) {
            throw new ApiError("验证码错误，请重新输入");
        }
        req.state().vars.remove("passcode:" + phone);
    }

    private static Map<String, Object> newUser(Req req, String phone, String password, String reward) {
        return req.state().insert("users", "user_id", State.row("phone_number", phone, "password", password,
                "pay_password", "", "email", "", "token", "", "source", req.has("source") ? req.str("source") : "android",
                "reg_reward", reward, "is_valid", "1", "date_recorded", Ledger.now(), "city", "", "img", "",
                "has_pay_password", "0", "total_point", "0.00", "score", "0", "days", "0", "last_sign", ""));
    }

    /**
     * Answers the login object, with the user's token (a new one on the first login): a login again, such as the
     * app's silent one at every start, leaves the token that requests already in flight carry valid.
     */
    private static Map<String, Object> login(Map<String, Object> u) {
        if (String.valueOf(u.getOrDefault("token", "")).isEmpty()) {
            u.put("token", UUID.randomUUID().toString().replace("-", ""));
        }
        Map<String, Object> info = new LinkedHashMap<>();
        for (String k : LOGIN_KEYS) {
            Object v = u.get(k);
            info.put(k, v == null ? "" : String.valueOf(v));
        }
        info.put("days", HomeApi.signDays(u));
        return info;
    }

    private static Map<String, Object> byEmail(Req req) {
        Map<String, Object> u = req.state().find("users", "email", req.need("email", "请输入邮箱"));
        if (u == null) {
            throw new ApiError("该邮箱未绑定任何账号");
        }
        return u;
    }

    /** Records the mail the server would send (table "mails"). */
    private static void mail(State st, Map<String, Object> u, String subject, String body) {
        st.insert("mails", "id", State.row("to", u.get("email"), "subject", subject, "body", body, "date_recorded", Ledger.now()));
    }

    private static Object setPayPassword(Req req, Map<String, Object> u) {
        String pay = req.need("pay_password", "请输入支付密码");
        if (pay.length() < 6) {
            throw new ApiError("支付密码不能少于6位");
        }
        u.put("pay_password", pay);
        u.put("has_pay_password", "1");
        return "";
    }

    /** A brand or model of table "car_brands" by brand_id (models take their make's img). */
    private static Map<String, Object> brand(State st, String id) {
        for (Map<String, Object> b : st.table("car_brands")) {
            if (id.equals(b.get("brand_id"))) {
                return b;
            }
            for (Object c : (List<?>) b.getOrDefault("child", new ArrayList<>())) {
                Map<?, ?> m = (Map<?, ?>) c;
                if (id.equals(m.get("brand_id"))) {
                    return State.row("brand_id", id, "brand", m.get("brand"), "img", b.get("img"));
                }
            }
        }
        throw new ApiError("车辆品牌不存在");
    }

    private static Map<String, Object> userCar(Req req, Map<String, Object> u, String key, String value) {
        for (Map<String, Object> c : req.state().where("cars", "user_id", u.get("user_id"))) {
            if (value.equals(c.get(key))) {
                return c;
            }
        }
        throw new ApiError("未找到该车辆");
    }
}
