// Part of the backend stand-in: each user's balance (积分 total_point, in yuan) and its history (table "point_log").
package server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public final class Ledger {
    private Ledger() {
    }

    public static double balance(Map<String, Object> user) {
        return Double.parseDouble(String.valueOf(user.getOrDefault("total_point", "0")));
    }

    /** Adds (or with a negative amount takes) money and writes a history row {point, remark1, remark2, date_recorded}. */
    public static void add(State st, Map<String, Object> user, double amount, String remark1, String remark2) {
        user.put("total_point", money(balance(user) + amount));
        st.insert("point_log", "id", State.row("user_id", user.get("user_id"), "point", money(amount),
                "remark1", remark1, "remark2", remark2 == null ? "" : remark2, "date_recorded", now()));
    }

    /** Takes a payment from the balance, or refuses with "211" when the balance is short. */
    public static void take(State st, Map<String, Object> user, double amount, String remark1, String remark2) {
        if (balance(user) + 1e-9 < amount) {
            throw new ApiError("211", "余额不足");
        }
        add(st, user, -amount, remark1, remark2);
    }

    public static String money(double v) {
        return String.format("%.2f", v);
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
