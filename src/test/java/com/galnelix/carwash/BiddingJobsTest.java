package com.galnelix.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnelix.carwash.activity.MyNeedsActivity;
import com.galnelix.carwash.activity.NeedsDetailActivity;
import com.galnelix.carwash.activity.NeedsIntroduceActivity;
import com.galnelix.carwash.activity.PublishNeedsDetailActivity;
import com.galnelix.carwash.activity.PublishNeedsDetailTipsActivity;
import com.galnelix.carwash.activity.PublishNeedsImageActivity;
import com.galnelix.carwash.activity.PublishNeedsSucessActivity;
import com.galnelix.carwash.activity.SpaceImageDetailActivity;
import com.galnelix.carwash.activity.ZwyCameraActicity;
import com.galnelix.carwash.activity._4SSelectCarActivity;
import com.galnelix.carwash.newFrame.MainActivityNew;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataManager;
import com.galnelix.data.UserDataManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.view.SlideView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs K1-K10: 4S repair bidding. */
@RunWith(RobolectricTestRunner.class)
public class BiddingJobsTest {

    @Before
    public void setUp() {
        // Each test starts from a fresh backend state.
        TestEnv.reset();
        // External storage is reported as mounted, so the photo code sees storage as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** K1: car, insurer, city and date picked, a photo from the album, published; the server holds the need with its photo. */
    @Test
    public void k1PublishNeedWithPhoto() throws Exception {
        TestEnv.login("13800000000");
        // publishIntent supplies the location fix that the form's address, city and coordinates
        // come from.
        PublishNeedsDetailActivity detail = TestEnv.open(PublishNeedsDetailActivity.class, publishIntent());

        // Each picker is followed, answered by a click that finishes it, and its result handed
        // back to the form.
        detail.findViewById(R.id.btn_select_car).performClick();
        Activity cars = TestEnv.follow(detail);
        TestEnv.waitForText(cars, "京A12345");
        clickText(cars, "京A12345");
        returnResult(detail, cars);

        detail.findViewById(R.id.btn_select_insurance).performClick();
        Activity insurers = TestEnv.follow(detail);
        TestEnv.waitForText(insurers, "平安保险");
        ListView list = insurers.findViewById(R.id.x_list);
        // Selects the row at adapter position 2, then the title button confirms the choice and
        // finishes the screen.
        list.performItemClick(null, 2, 0);
        insurers.findViewById(R.id.title_right_text).performClick();
        returnResult(detail, insurers);

        detail.findViewById(R.id.btn_select_city).performClick();
        Activity cities = TestEnv.follow(detail);
        TestEnv.waitForText(cities, "天津市");
        clickText(cities, "天津市");
        returnResult(detail, cities);

        detail.findViewById(R.id.btn_select_date).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        ((WheelView) date.findViewById(R.id.wheel)).setCurrentItem(3);
        date.findViewById(R.id.btn_confirm).performClick();
        ((EditText) detail.findViewById(R.id.txt_remark)).setText("左前门刮伤");
        // The car label shows the brand followed by an opening parenthesis, so a prefix match is
        // used.
        TestEnv.waitForText(detail, "速腾(");
        assertTrue(TestEnv.texts(detail).contains("平安保险"));

        detail.findViewById(R.id.title_right_text).performClick();
        // The photo step starts only after the form's checks, which wait on server answers, so the
        // test polls for the started activity.
        TestEnv.waitFor("the photo step", () -> shadowOf(detail).peekNextStartedActivity() != null);
        // Built through openController so addAlbumPhoto can pause and resume it around the album.
        ActivityController<PublishNeedsImageActivity> photos = openController(PublishNeedsImageActivity.class,
                shadowOf(detail).getNextStartedActivity());
        PublishNeedsImageActivity image = photos.get();
        addAlbumPhoto(photos, photoFile("dent"));
        // Tapping the added photo opens the full-size preview.
        image.findViewById(R.id.img).performClick();
        Activity preview = TestEnv.follow(image);
        assertTrue(preview instanceof SpaceImageDetailActivity);
        image.findViewById(R.id.title_right_text).performClick();
        TestEnv.waitFor("published", () -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));

        // Exactly one need exists; its fields show what each form field was sent as, with the
        // remark stored as msg_left.
        List<Map<String, Object>> needs = TestEnv.server().state.table("biddings");
        assertEquals(1, needs.size());
        Map<String, Object> need = needs.get(0);
        assertEquals("速腾", need.get("car_brand"));
        assertEquals("平安保险", need.get("insurer_name"));
        assertEquals("天津市", need.get("city"));
        assertEquals("左前门刮伤", need.get("msg_left"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 3 * 86400000L)), need.get("time_expired"));
        assertEquals(1, ((List<?>) need.get("imgs")).size());

        // After publishing, the photo screen moves on to the success screen.
        Activity done = TestEnv.follow(image);
        assertTrue(done instanceof PublishNeedsSucessActivity);
        done.findViewById(R.id.btn_needs).performClick();
        Activity shown = TestEnv.follow(done);
        assertTrue(shown instanceof NeedsDetailActivity);
        // The detail shows the order id the server assigned to this need.
        TestEnv.waitForText(shown, "订单号：" + need.get("order_id"));
        assertTrue(TestEnv.texts(shown).contains("左前门刮伤"));
    }

    /** K2: 我的 → 我的需求: running (审核中) and finished (已撤单), a row opens its detail. */
    @Test
    public void k2MyNeedsRunningAndFinished() throws Exception {
        TestEnv.login("13800000000");
        publish("速腾");
        String ended = publish("凯美瑞");
        // The second need passes review and is then withdrawn, which moves it to the finished
        // list.
        TestEnv.call("side/reviewNeed", "id", ended, "pass", "1");
        withdraw(ended);

        Activity main = TestEnv.open(MainActivityNew.class, null);
        main.findViewById(R.id.bottombar_content3).performClick();
        TestEnv.idle();
        main.findViewById(R.id.needs_view).performClick();
        Activity needs = TestEnv.follow(main);
        assertTrue(needs instanceof MyNeedsActivity);
        // The unreviewed need shows 审核中 on the running tab, and the withdrawn one is absent there.
        TestEnv.waitForText(needs, "审核中");
        assertTrue(TestEnv.texts(needs).contains("速腾("));
        assertFalse(TestEnv.texts(needs).contains("凯美瑞"));
        // give_text switches to the finished tab.
        needs.findViewById(R.id.give_text).performClick();
        TestEnv.waitForText(needs, "已撤单");
        assertFalse(TestEnv.texts(needs).contains("速腾"));
        clickText(needs, "已撤单");
        Activity detail = TestEnv.follow(needs);
        // The row hands the need's id to the detail screen in the bidding_id extra.
        assertEquals(ended, detail.getIntent().getStringExtra("bidding_id"));
        TestEnv.waitForText(detail, "订单号：" + need(ended).get("order_id"));
    }

    /** K3: a need's progress: review passed and pushed, a bid, the winner, the car handed over, the shop shown; 业务介绍. */
    @Test
    public void k3NeedProgress() throws Exception {
        TestEnv.login("13800000000");
        String id = publish("速腾");
        // Kept as a controller so reload() can pause and resume the detail after each server
        // change.
        ActivityController<NeedsDetailActivity> screen = openController(NeedsDetailActivity.class, new Intent().putExtra("bidding_id", id));
        NeedsDetailActivity detail = screen.get();
        // A new need starts with no bids.
        TestEnv.waitForText(detail, "商户竞标：0");
        TestEnv.call("side/reviewNeed", "id", id, "pass", "1");
        // Shop 1 bids with a price, repair days, coupons and pick-up; the bid only counts because
        // review has passed.
        TestEnv.call("side/bid", "id", id, "shop_id", "1", "price", "1200", "date_repired", "4", "coupons", "30", "is_pickup", "1");
        reload(screen);
        TestEnv.waitForText(detail, "商户竞标：1");
        assertTrue(TestEnv.texts(detail).contains("竞标中"));
        // The push count shown comes from the server's record of the need.
        assertTrue(TestEnv.texts(detail).contains("已推送给2个商户"));

        // Choosing the winner through the user endpoint and moving to step 2 gives the 维修中 state
        // with the bid's figures.
        TestEnv.call("4s/user_bidding/setWinner", "token", token(), "bidding_id", id, "bidding_4s_id", "1");
        TestEnv.call("side/progress", "id", id, "step", "2");
        reload(screen);
        TestEnv.waitForText(detail, "维修中");
        assertTrue(TestEnv.texts(detail).contains("示例大众4S店"));
        assertTrue(TestEnv.texts(detail).contains("维修时间：4天"));
        assertTrue(TestEnv.texts(detail).contains("返示例币：30"));
        detail.findViewById(R.id.btn_phone).performClick();
        // The phone button starts a dial intent for the shop's number.
        assertEquals("tel:01060000001", shadowOf(detail).getNextStartedActivity().getDataString());

        detail.findViewById(R.id.title_right_text).performClick();
        assertTrue(TestEnv.follow(detail) instanceof NeedsIntroduceActivity);
    }

    /** K4: the bidders of a need; one chosen; the server records the winner. */
    @Test
    public void k4ChooseBidder() throws Exception {
        TestEnv.login("13800000000");
        String id = publish("速腾");
        TestEnv.call("side/reviewNeed", "id", id, "pass", "1");
        // Two bids from different shops, the second carrying a message that shows up in the list.
        TestEnv.call("side/bid", "id", id, "shop_id", "6", "price", "1300", "date_repired", "6");
        TestEnv.call("side/bid", "id", id, "shop_id", "1", "price", "1500", "date_repired", "5", "msg_left", "原厂配件");
        NeedsDetailActivity detail = TestEnv.open(NeedsDetailActivity.class, new Intent().putExtra("bidding_id", id));
        TestEnv.waitForText(detail, "商户竞标：2");
        detail.findViewById(R.id.btn_bidding_number).performClick();
        Activity bidders = TestEnv.follow(detail);
        TestEnv.waitForText(bidders, "原厂配件");
        ListView list = bidders.findViewById(R.id.x_list);
        // Before sorting, row 1 shows 示例一汽大众4S店.
        assertEquals("示例一汽大众4S店", shopOfRow(list, 1));
        bidders.findViewById(R.id.title_right_text).performClick();
        // The title button opens the sort panel, and choosing distance closes it again.
        assertEquals(View.VISIBLE, bidders.findViewById(R.id.layout_sort).getVisibility());
        bidders.findViewById(R.id.btn_sort_distance).performClick();
        // Polled because the reordering arrives through a new load.
        TestEnv.waitFor("nearest first", () -> "示例大众4S店".equals(shopOfRow(list, 1)));
        assertEquals(View.GONE, bidders.findViewById(R.id.layout_sort).getVisibility());
        View item = list.getChildAt(1);
        item.findViewById(R.id.click_view).performClick();
        TestEnv.idle();
        // The row view is fetched again after idle because the list may have rebuilt its children.
        item = list.getChildAt(1);
        assertEquals(View.VISIBLE, item.findViewById(R.id.btn_confirm).getVisibility());
        // Confirming sends the winner, finishes the bidders screen and stores the choice on the
        // server.
        item.findViewById(R.id.btn_confirm).performClick();
        TestEnv.waitFor("winner sent", () -> "中标请求已发送成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(bidders.isFinishing());
        assertEquals("1", need(id).get("winner_id"));
        assertEquals("1", need(id).get("status_bidding"));
    }

    /** K5: the repaired car picked up (已提车), then the shop rated with 4 stars; the bid's coins are paid. */
    @Test
    public void k5PickUpAndRate() throws Exception {
        TestEnv.login("13800000000");
        String id = repaired();
        NeedsDetailActivity detail = TestEnv.open(NeedsDetailActivity.class, new Intent().putExtra("bidding_id", id));
        // repaired() leaves the need at the 待提车 state.
        TestEnv.waitForText(detail, "待提车");
        // The first tap records the pick-up (status 4); the second, now labelled 去评论, opens the
        // comment screen.
        detail.findViewById(R.id.txt_state).performClick();
        TestEnv.waitForText(detail, "去评论");
        assertEquals("4", need(id).get("status_bidding"));
        detail.findViewById(R.id.txt_state).performClick();
        Activity comment = TestEnv.follow(detail);
        comment.findViewById(R.id.star_view4).performClick();
        // Submitting stays disabled while the comment text is empty.
        assertFalse(comment.findViewById(R.id.evaluation_button).isEnabled());
        ((EditText) comment.findViewById(R.id.evaluation_edit)).setText("修得很好，按时交车");
        comment.findViewById(R.id.evaluation_button).performClick();
        TestEnv.waitFor("comment sent", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("5", need(id).get("status_bidding"));
        Map<String, Object> c = TestEnv.server().state.find("comments_4s", "bidding_id", id);
        assertEquals("4", c.get("star_level"));
        assertEquals("修得很好，按时交车", c.get("content"));
        // 120.00 comes from the seeded 100.00 plus the 20 coupons of repaired()'s bid, paid once
        // the comment is sent.
        assertEquals("120.00", TestEnv.server().state.find("users", "phone_number", "13800000000").get("total_point"));
    }

    /** K6: a need that failed review shows the reason; 修改需求 opens the publish form filled from it, which publishes anew. */
    @Test
    public void k6EditFailedNeed() throws Exception {
        TestEnv.login("13800000000");
        String id = publish("速腾");
        // A failed review carries the reason that the detail shows.
        TestEnv.call("side/reviewNeed", "id", id, "pass", "0", "reason", "照片看不清");
        TestEnv.startApp();
        NeedsDetailActivity detail = TestEnv.open(NeedsDetailActivity.class, new Intent().putExtra("bidding_id", id));
        TestEnv.waitForText(detail, "照片看不清");
        TestEnv.waitForText(detail, "修改需求");
        detail.findViewById(R.id.txt_fail).performClick();
        // The failure line dials the service number.
        assertEquals("tel:4000000000", shadowOf(detail).getNextStartedActivity().getDataString());
        // 修改需求 opens the publish form filled from the old need: 北京 and 中国人保 come from publish().
        detail.findViewById(R.id.title_right_text).performClick();
        Activity edit = TestEnv.follow(detail);
        assertTrue(edit instanceof PublishNeedsDetailActivity);
        TestEnv.waitForText(edit, "北京");
        assertTrue(TestEnv.texts(edit).contains("中国人保"));
        ((EditText) edit.findViewById(R.id.txt_remark)).setText("补拍了清晰照片");
        edit.findViewById(R.id.title_right_text).performClick();
        TestEnv.waitFor("the photo step", () -> shadowOf(edit).peekNextStartedActivity() != null);
        ActivityController<PublishNeedsImageActivity> photos = openController(PublishNeedsImageActivity.class,
                shadowOf(edit).getNextStartedActivity());
        addAlbumPhoto(photos, photoFile("clear"));
        photos.get().findViewById(R.id.title_right_text).performClick();
        TestEnv.waitFor("published", () -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        List<Map<String, Object>> needs = TestEnv.server().state.table("biddings");
        // The edit publishes a second need, appended after the first, which keeps the old car and
        // coordinates.
        assertEquals(2, needs.size());
        assertEquals("补拍了清晰照片", needs.get(1).get("msg_left"));
        assertEquals("速腾", needs.get(1).get("car_brand"));
        assertEquals("39.9087,116.3975", needs.get(1).get("lat") + "," + needs.get(1).get("lng"));
        // The refused need's status_reviewed must be -1 after the edit republished it.
        assertEquals("-1", need(id).get("status_reviewed"));
    }

    /** K7: a running need withdrawn with a reason; the row leaves the list, the server holds the reason. */
    @Test
    public void k7WithdrawRunningNeed() throws Exception {
        TestEnv.login("13800000000");
        String id = publish("速腾");
        Activity needs = TestEnv.open(MyNeedsActivity.class, null);
        TestEnv.waitForText(needs, "审核中");
        // rowButton long-presses the row to reveal its 撤标 button.
        rowButton(needs, "审核中", "撤标").performClick();
        // Peeked, not taken, before follow, so that same request can be answered with
        // receiveResult.
        Intent started = shadowOf(needs).peekNextStartedActivity();
        Activity revoke = TestEnv.follow(needs);
        // layout_select_2 picks the reason stored below as cancell_reason.
        revoke.findViewById(R.id.layout_select_2).performClick();
        revoke.findViewById(R.id.btn_confirm).performClick();
        TestEnv.waitFor("withdrawn", () -> "撤单成功".equals(ShadowToast.getTextOfLatestToast()));
        // The revoke screen's result goes back to the list by hand, so the list drops the row.
        shadowOf(needs).receiveResult(started, shadowOf(revoke).getResultCode(), shadowOf(revoke).getResultIntent());
        TestEnv.idle();
        assertFalse(TestEnv.texts(needs).contains("审核中"));
        assertEquals("-1", need(id).get("status_bidding"));
        assertEquals("竞标报价不合适", need(id).get("cancell_reason"));
    }

    /** K8: on 已结束, an expired need is republished (重新发布) and a completed one deleted (删除). */
    @Test
    public void k8RepublishAndDeleteFinishedNeeds() throws Exception {
        TestEnv.login("13800000000");
        String expired = publish("凯美瑞");
        // A past date makes this need expired.
        need(expired).put("time_expired", "2020-01-01");
        String done = repaired();
        // The second need is picked up and rated through the endpoints, so it ends as 已完成.
        TestEnv.call("4s/user_bidding/got_car", "token", token(), "bidding_id", done);
        TestEnv.call("comment/send4s", "token", token(), "bidding_id", done, "star_level", "10", "content", "好");
        Activity needs = TestEnv.open(MyNeedsActivity.class, null);
        needs.findViewById(R.id.give_text).performClick();
        TestEnv.waitForText(needs, "已完成");
        TestEnv.waitForText(needs, "凯美瑞(");

        // The republish button's label has a line break between its two words.
        rowButton(needs, "凯美瑞(", "重新\n发布").performClick();
        TestEnv.waitFor("republished", () -> !TestEnv.texts(needs).contains("凯美瑞"));
        // Republishing clears is_invalid and sends the need back to review.
        assertEquals("0", need(expired).get("is_invalid"));
        assertEquals("0", need(expired).get("status_reviewed"));

        rowButton(needs, "已完成", "删除").performClick();
        TestEnv.waitFor("deleted", () -> !TestEnv.texts(needs).contains("已完成"));
        // Delete removes the row from the biddings table.
        assertEquals(null, TestEnv.server().state.find("biddings", "id", done));
    }

    /** K9: from the no-shop tips: nearby 4S shops, one's detail and comments, a maintenance booking. */
    @Test
    public void k9NearbyShopsDetailAndReservation() {
        TestEnv.login("13800000000");
        // The tips screen is opened with type 0, whose btn_tips leads to the nearby shops list.
        Activity tips = TestEnv.open(PublishNeedsDetailTipsActivity.class, new Intent().putExtra("type", 0));
        tips.findViewById(R.id.btn_tips).performClick();
        Activity shops = TestEnv.follow(tips);
        TestEnv.waitForText(shops, "示例丰田4S店");
        clickText(shops, "示例大众4S店");
        Activity shop = TestEnv.follow(shops);
        TestEnv.waitForText(shop, "北京市东城区示例路1号");
        shop.findViewById(R.id.phone_view).performClick();
        // The phone view asks for confirmation in a dialog before dialling.
        ShadowDialog.getLatestDialog().findViewById(R.id.call_phone_text).performClick();
        assertEquals("tel:01060000001", shadowOf(shop).getNextStartedActivity().getDataString());

        shop.findViewById(R.id.evaluation_view).performClick();
        Activity comments = TestEnv.follow(shop);
        TestEnv.waitForText(comments, "报价透明，提车准时。");

        shop.findViewById(R.id.title_right_text).performClick();
        Activity reserve = TestEnv.follow(shop);
        reserve.findViewById(R.id.btn_maintenance).performClick();
        ((EditText) reserve.findViewById(R.id.edit_leave_message)).setText("周六上午做保养");
        reserve.findViewById(R.id.btn_submit).performClick();
        TestEnv.waitFor("booked", () -> "预约信息已发送，4S店会联系您!".equals(ShadowToast.getTextOfLatestToast()));
        // The booking is the first row of orders_4s, tied to shop 1, with the maintenance type and
        // the message.
        Map<String, Object> order = TestEnv.server().state.table("orders_4s").get(0);
        assertEquals("1", order.get("store_id"));
        assertEquals("保养", order.get("order_type"));
        assertEquals("周六上午做保养", order.get("msg_left"));
        // After booking, the app returns to the home screen.
        assertTrue(TestEnv.follow(reserve) instanceof MainActivityNew);
    }

    /** K9: more than a page of nearby 4S shops: the next page brings the rest, each shop once. */
    @Test
    public void k9NearbyShopsPageByPage() {
        // Adds 8 copies of shop 1 with names 新店1..新店8 and latitudes 41..48.
        for (int i = 1; i <= 8; i++) {
            Map<String, Object> shop = new HashMap<>(TestEnv.server().state.find("shops_4s", "id", "1"));
            shop.put("name", "新店" + i);
            shop.put("lat", String.valueOf(40 + i));
            TestEnv.server().state.insert("shops_4s", "id", shop);
        }
        Activity tips = TestEnv.open(PublishNeedsDetailTipsActivity.class, new Intent().putExtra("type", 0));
        tips.findViewById(R.id.btn_tips).performClick();
        ListView list = TestEnv.follow(tips).findViewById(R.id.x_list);
        // The first page holds 10 shops plus one trailing row after them.
        TestEnv.waitFor("a page of shops", () -> list.getAdapter().getCount() == list.getHeaderViewsCount() + 10 + 1);
        ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0).performClick();
        // 14 shops after the second page means the rest arrive once each, with no repeats of the
        // first 10.
        TestEnv.waitFor("the next page", () -> list.getAdapter().getCount() == list.getHeaderViewsCount() + 14 + 1);
        // 新店8 has the largest latitude (48), and the test expects it at the last shop position.
        assertEquals("新店8", ((TextView) list.getAdapter().getView(list.getHeaderViewsCount() + 13, null, list)
                .findViewById(R.id.title)).getText().toString());
    }

    /** K10: a brand and model picked lists the 4S shops of that brand. */
    @Test
    public void k10PickBrandListsItsShops() {
        TestEnv.login("13800000000");
        Activity brands = TestEnv.open(_4SSelectCarActivity.class, publishIntent());
        ListView list = brands.findViewById(R.id.list);
        TestEnv.waitFor("the brands", () -> list.getChildCount() > 0);
        // Looks for 大众 by brand value and scrolls it to the top, so it becomes child 0.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("大众".equals(((CommonDataInfo) list.getAdapter().getItem(i)).getString("brand"))) {
                list.setSelection(i);
            }
        }
        TestEnv.idle();
        assertEquals("大众", ((TextView) list.getChildAt(0).findViewById(R.id.model_name)).getText().toString());
        list.getChildAt(0).findViewById(R.id.click_view).performClick();
        ListView models = brands.findViewById(R.id.child_list);
        // 大众 has three models, with 速腾 at child 1.
        TestEnv.waitFor("the models", () -> models.getChildCount() == 3);
        assertEquals("速腾", ((TextView) models.getChildAt(1).findViewById(R.id.model_name)).getText().toString());
        models.getChildAt(1).findViewById(R.id.click_view).performClick();
        Activity shops = TestEnv.follow(brands);
        // The model picked reaches the shop list in the brand extra.
        assertEquals("速腾", shops.getIntent().getStringExtra("brand"));
        TestEnv.waitForText(shops, "示例大众4S店");
        assertTrue(TestEnv.texts(shops).contains("示例一汽大众4S店"));
        // Only shops of the chosen brand are listed.
        assertFalse(TestEnv.texts(shops).contains("示例丰田4S店"));
    }

    /** Photos: at most 4 (the add button hides), a deleted one comes back; what is left is uploaded. */
    @Test
    public void photoRules() throws Exception {
        TestEnv.login("13800000000");
        ActivityController<PublishNeedsImageActivity> photos = openController(PublishNeedsImageActivity.class,
                publishIntent().putExtra("car_brand", "速腾").putExtra("time_expired", "2099-01-01"));
        PublishNeedsImageActivity image = photos.get();
        for (int i = 0; i < 4; i++) {
            addAlbumPhoto(photos, photoFile("photo" + i));
        }
        // The add button hides once 4 photos are present.
        assertEquals(View.GONE, image.findViewById(R.id.btn_add).getVisibility());
        ViewGroup added = image.findViewById(R.id.layout_add_img);
        added.getChildAt(1).findViewById(R.id.btn_delete).performClick();
        assertEquals(View.VISIBLE, image.findViewById(R.id.btn_add).getVisibility());
        // After one delete the add button shows again and the container still holds 4 children,
        // while only 3 photos are uploaded.
        assertEquals(4, added.getChildCount());
        image.findViewById(R.id.title_right_text).performClick();
        TestEnv.waitFor("published", () -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, ((List<?>) TestEnv.server().state.table("biddings").get(0).get("imgs")).size());
    }

    /** Once a bidder has won, the bidders list shows the bids but offers no choice any more. */
    @Test
    public void biddersLockedOnceWon() throws Exception {
        TestEnv.login("13800000000");
        String id = publish("速腾");
        TestEnv.call("side/reviewNeed", "id", id, "pass", "1");
        TestEnv.call("side/bid", "id", id, "shop_id", "1", "price", "900");
        // The winner is set before the detail opens, so it shows 待交车 and the winning shop.
        TestEnv.call("4s/user_bidding/setWinner", "token", token(), "bidding_id", id, "bidding_4s_id", "1");
        NeedsDetailActivity detail = TestEnv.open(NeedsDetailActivity.class, new Intent().putExtra("bidding_id", id));
        TestEnv.waitForText(detail, "待交车");
        assertTrue(TestEnv.texts(detail).contains("示例大众4S店"));
        detail.findViewById(R.id.btn_bidding_number).performClick();
        Activity bidders = TestEnv.follow(detail);
        TestEnv.waitForText(bidders, "示例大众4S店");
        ListView list = bidders.findViewById(R.id.x_list);
        list.getChildAt(1).findViewById(R.id.click_view).performClick();
        TestEnv.idle();
        // Expanding a row no longer shows the confirm button once a winner exists.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.btn_confirm).getVisibility());
    }

    /** A need that failed review is over: it is listed under 已结束, where it can be deleted. */
    @Test
    public void refusedNeedIsFinished() throws Exception {
        TestEnv.login("13800000000");
        String id = publish("速腾");
        TestEnv.call("side/reviewNeed", "id", id, "pass", "0", "reason", "信息不全");
        Activity needs = TestEnv.open(MyNeedsActivity.class, null);
        // The refused need does not appear on the running tab, which shows its empty message.
        TestEnv.waitForText(needs, "您暂时没有需求！");
        needs.findViewById(R.id.give_text).performClick();
        TestEnv.waitForText(needs, "审核未通过");
        // On the finished tab the refused need offers 删除, which removes it from the server.
        rowButton(needs, "审核未通过", "删除").performClick();
        TestEnv.waitFor("deleted", () -> !TestEnv.texts(needs).contains("审核未通过"));
        assertEquals(null, need(id));
    }

    /** Rules of the publish form: next needs a car (then an insurer); publishing needs a photo; a city without service or a brand without shop goes to the tips. */
    @Test
    public void publishRules() throws Exception {
        TestEnv.login("13800000000");
        PublishNeedsDetailActivity detail = TestEnv.open(PublishNeedsDetailActivity.class, publishIntent());
        // With no car, insurer or city, the form shows a toast and starts nothing.
        detail.findViewById(R.id.title_right_text).performClick();
        assertEquals("爱车、保险公司和城市为必填的哦", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(detail).peekNextStartedActivity());

        // pickCar hands the form a car result directly; an empty insurers_name gives the insurer
        // prompt.
        pickCar(detail, new Intent().putExtra("brand", "宝马3系").putExtra("car_cate", "standard").putExtra("insurers_name", ""));
        detail.findViewById(R.id.title_right_text).performClick();
        assertEquals("请选择保险公司！", ShadowToast.getTextOfLatestToast());

        // The brand 宝马3系 with an insurer in 北京市 gets the tips screen, since no shop of that brand
        // is there.
        pickCar(detail, new Intent().putExtra("brand", "宝马3系").putExtra("car_cate", "standard").putExtra("insurers_name", "中国人保"));
        detail.findViewById(R.id.title_right_text).performClick();
        TestEnv.waitFor("the tips", () -> shadowOf(detail).peekNextStartedActivity() != null);
        Activity tips = TestEnv.follow(detail);
        assertTrue(TestEnv.texts(tips).contains("您所选城市还没有相应品牌4S店"));

        ((android.widget.TextView) detail.findViewById(R.id.txt_city)).setText("上海市");
        detail.findViewById(R.id.title_right_text).performClick();
        TestEnv.waitFor("the tips", () -> shadowOf(detail).peekNextStartedActivity() != null);
        Activity closed = TestEnv.follow(detail);
        assertTrue(TestEnv.texts(closed).contains("尚未开通"));
        assertEquals(View.GONE, closed.findViewById(R.id.btn_tips).getVisibility());

        // Publishing without a photo is stopped on the screen, and no need reaches the server.
        PublishNeedsImageActivity image = TestEnv.open(PublishNeedsImageActivity.class, publishIntent().putExtra("car_brand", "速腾"));
        image.findViewById(R.id.title_right_text).performClick();
        assertEquals("请最少添加一张照片!", ShadowToast.getTextOfLatestToast());
        TestEnv.idle();
        assertTrue(TestEnv.server().state.table("biddings").isEmpty());
    }

    /** The need's state rules on the server side: no winner before review, no pick-up before the repair is done, no withdrawal once the car is handed over, no delete while running. */
    @Test
    public void needStateRules() throws Exception {
        TestEnv.login("13800000000");
        String id = publish("速腾");
        // TestEnv.call returns the raw answer text, so each refusal is checked by the message it
        // contains.
        assertTrue(TestEnv.call("4s/user_bidding/setWinner", "token", token(), "bidding_id", id, "bidding_4s_id", "1").contains("该需求当前不能选择中标商户"));
        assertTrue(TestEnv.call("side/bid", "id", id, "shop_id", "1", "price", "100").contains("该需求当前不接受竞标"));
        TestEnv.call("side/reviewNeed", "id", id, "pass", "1");
        // Shop 2 is refused as a bidder for this need.
        assertTrue(TestEnv.call("side/bid", "id", id, "shop_id", "2", "price", "100").contains("该4S店不能参与此需求的竞标"));
        TestEnv.call("side/bid", "id", id, "shop_id", "1", "price", "100");
        assertTrue(TestEnv.call("4s/user_bidding/delete", "token", token(), "bidding_id", id).contains("进行中的需求不能删除"));
        TestEnv.call("4s/user_bidding/setWinner", "token", token(), "bidding_id", id, "bidding_4s_id", "1");
        TestEnv.call("side/progress", "id", id, "step", "2");
        assertTrue(TestEnv.call("4s/user_bidding/got_car", "token", token(), "bidding_id", id).contains("车辆尚未维修完成"));
        assertTrue(TestEnv.call("4s/user_bidding/withdraw", "token", token(), "bidding_id", id, "cancell_reason", "x").contains("该需求已不能撤单"));
        // A second user logged in cannot see the first user's need.
        Map<String, Object> other = TestEnv.login("13900000077");
        assertTrue(TestEnv.call("4s/user_bidding/detail", "token", String.valueOf(other.get("token")), "bidding_id", id).contains("需求不存在"));
    }

    // ---- helpers ----

    /** Publishes a need of the logged-in user as the app's photo step sends it (one photo); its id. */
    private static String publish(String brand) throws Exception {
        // The same fields the photo step sends, with the photo's file path under img1.
        HashMap<String, Object> m = new HashMap<>();
        m.put("city", "北京市");
        m.put("car_brand", brand);
        m.put("car_cate", "standard");
        m.put("address", "东城区示例路8号");
        m.put("lat", "39.9087");
        m.put("lng", "116.3975");
        m.put("time_expired", "2099-01-01");
        m.put("insure_name", "中国人保");
        m.put("msg_left", "更换前保险杠");
        m.put("img1", photoFile("need").getPath());
        // Posts through the app's own network layer and reads bidding_id from the answer's info
        // map.
        return String.valueOf(new CommonDataInfo(NetDataManager.connectServiceByPost(ZwyDefine.getUrl(48000), m)).getHashMapByKey("info").get("bidding_id"));
    }

    private static String shopOfRow(ListView list, int i) {
        View row = list.getChildAt(i);
        // Null when the row is not laid out, so callers can keep polling.
        return row == null ? null : ((TextView) row.findViewById(R.id.txt_name_4s)).getText().toString();
    }

    private static Map<String, Object> need(String id) {
        return TestEnv.server().state.find("biddings", "id", id);
    }

    private static String token() {
        return UserDataManager.getInstance().getToken();
    }

    private static void withdraw(String id) {
        TestEnv.call("4s/user_bidding/withdraw", "token", token(), "bidding_id", id, "cancell_reason", "车辆已自行修理");
    }

    /** A need reviewed, won by shop 1, repaired and waiting to be picked up. */
    private static String repaired() throws Exception {
        String id = publish("速腾");
        TestEnv.call("side/reviewNeed", "id", id, "pass", "1");
        TestEnv.call("side/bid", "id", id, "shop_id", "1", "price", "800", "coupons", "20");
        TestEnv.call("4s/user_bidding/setWinner", "token", token(), "bidding_id", id, "bidding_4s_id", "1");
        TestEnv.call("side/progress", "id", id, "step", "2");
        TestEnv.call("side/progress", "id", id, "step", "3");
        return id;
    }

    /** The detail reloads on resume, as when the user comes back to it. */
    private static void reload(ActivityController<?> a) {
        // Pausing and resuming reloads the detail from the server.
        a.pause().resume();
        TestEnv.idle();
    }

    /** The car picker's answer (SelectCarActivity) handed to the publish form. */
    private static void pickCar(Activity detail, Intent result) {
        // Takes the intent the form started and answers it at once with RESULT_OK and the given
        // car, without opening the picker.
        detail.findViewById(R.id.btn_select_car).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        shadowOf(detail).receiveResult(started, Activity.RESULT_OK, result);
        TestEnv.idle();
    }

    /** Long-presses the list row that shows the text; the row's action button (with its word) appears. */
    private static View rowButton(Activity a, String rowText, String word) {
        // Finds the row by partial text and climbs to its SlideView, since the row text sits
        // inside nested views.
        View v = findText(a.getWindow().getDecorView(), rowText, true);
        assertTrue("no row " + rowText, v != null);
        while (!(v instanceof SlideView)) {
            v = (View) v.getParent();
        }
        v.findViewById(R.id.click_view).performLongClick();
        TestEnv.idle();
        // Looked up again after the long press because the list may have rebuilt the row.
        v = findText(a.getWindow().getDecorView(), rowText, true);
        while (!(v instanceof SlideView)) {
            v = (View) v.getParent();
        }
        // The row's button area must be visible and its button must carry the expected label.
        assertEquals(View.VISIBLE, v.findViewById(R.id.button_view).getVisibility());
        Button b = v.findViewById(R.id.cancel_button);
        assertEquals(word, b.getText().toString());
        return b;
    }

    /** The intent the old home builds for the publish screen: the location fix. */
    private static Intent publishIntent() {
        return new Intent().putExtra("lat", 39.9087).putExtra("lng", 116.3975).putExtra("district", "东城区示例路8号")
                .putExtra("city", "北京市").putExtra("cityCode", "010");
    }

    private static <T extends Activity> ActivityController<T> openController(Class<T> screen, Intent intent) {
        // setClass gives the intent its component, since the intents passed in may name none.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup();
        TestEnv.idle();
        return c;
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    private static void returnResult(Activity caller, Activity child) {
        assertTrue(child.getClass().getSimpleName() + " finished", child.isFinishing());
        // The child's own starting intent serves as the request to answer.
        Intent request = child.getIntent();
        shadowOf(caller).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        TestEnv.idle();
    }

    /** Clicks the view that shows the text (or its clickable parent). */
    private static void clickText(Activity a, String text) {
        View v = findText(a.getWindow().getDecorView(), text);
        assertTrue("no \"" + text + "\" on " + a.getClass().getSimpleName(), v != null);
        // Climbs to the nearest view with a click listener, stopping at the top of the view tree.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        TestEnv.idle();
    }

    private static View findText(View v, String text) {
        return findText(v, text, false);
    }

    /** The visible view that shows the text (or, with part, a text that holds it). */
    private static View findText(View v, String text, boolean part) {
        // Invisible or gone views and everything inside them are skipped.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        String shown = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        // Without part the text must match exactly; with part it only has to be contained.
        if (shown != null && (part ? shown.contains(text) : text.equals(shown))) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                // Depth-first, so the first match in child order is returned.
                View found = findText(((android.view.ViewGroup) v).getChildAt(i), text, part);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A small picture file, as the album hands it out. */
    private static File photoFile(String name) throws Exception {
        // A temporary file holding a fixed 8-byte header, deleted when the JVM exits.
        File f = File.createTempFile(name, ".png");
        f.deleteOnExit();
        Files.write(f.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        return f;
    }

    /** Add → 相册 → the album (a device) returns the file → back on the photo screen. */
    private static void addAlbumPhoto(ActivityController<PublishNeedsImageActivity> photos, File file) {
        PublishNeedsImageActivity image = photos.get();
        image.findViewById(R.id.btn_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.select_from_album).performClick();
        // The photo screen is paused while the album runs, so resuming it later makes it take in
        // the returned picture.
        photos.pause();
        // The camera screen is built from the intent the album button started.
        ActivityController<ZwyCameraActicity> camera = openController(ZwyCameraActicity.class, shadowOf(image).getNextStartedActivity());
        Intent pick = shadowOf(camera.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The album's answer is a file Uri; the camera screen finishes once it has handled it.
        shadowOf(camera.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(camera.get().isFinishing());
        photos.resume();
        TestEnv.idle();
    }
}
