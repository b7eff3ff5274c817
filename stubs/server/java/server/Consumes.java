// Part of the backend stand-in: the user's purchases (table "consumes"), the rows that the bills and the trading
// center list: source_type "1" store service item, "2" offer (onsale), "3" boutique order, "4" wash booking.
// state: "init" unpaid, "finished" paid; a boutique order goes on to "sended" (shipped) and "received".
package server;

import java.util.Map;

public final class Consumes {
    private Consumes() {
    }

    /** A new purchase row of the user; more key, value pairs (name, img, store_id, store_name, ...) may follow. */
    public static Map<String, Object> create(State st, Map<String, Object> user, String sourceType, Object sourceId,
            int amount, double money, Object... more) {
        Map<String, Object> row = State.row("user_id", user.get("user_id"), "source_type", sourceType, "source_id", sourceId,
                "amount", amount, "money", Ledger.money(money), "state", "init", "order_code", orderCode(st),
                "is_commented", "0", "refund_state", "0", "is_used", "0", "is_display", "1", "date_recorded", Ledger.now(),
                "paid_time", "");
        row.putAll(State.row(more));
        return st.insert("consumes", "id", row);
    }

    /** Marks a purchase paid. */
    public static void paid(Map<String, Object> row) {
        row.put("state", "finished");
        row.put("paid_time", Ledger.now());
    }

    public static String orderCode(State st) {
        return String.valueOf(100000000L + st.nextId("order_code") * 7919L);
    }
}
