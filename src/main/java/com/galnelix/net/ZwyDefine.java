/*
 * Turns numeric request ids into full server URLs for the networking code. Each int constant is a
 * key that getUrl(int) switches on to pick a path suffix such as user/login. That suffix goes to
 * getUrl(String), which prepends the host chosen by the OFFICIAL flag. The three host fields are
 * read from system properties once, during class initialisation; because they are public and
 * non-final, any code may reassign them or flip OFFICIAL, and every later call sees the change. A
 * null or empty suffix, including the empty one produced for an unknown id, makes the lookup
 * return null rather than a bare host.
 */
package com.galnelix.net;

import android.text.TextUtils;

/**
 * Holds only static members and keeps no per-instance state, so every caller shares the same host
 * settings and flag.
 */
public class ZwyDefine {

    /**
     * Request ids used as case labels in getUrl(int). Their values matter only in being distinct:
     * Java rejects duplicate case labels at compile time, so a new id must take an unused number
     * or the switch will not build. An id declared here but left out of the switch still compiles,
     * and it resolves to null at run time. Ids a step of 1 or 2 apart, such as CHARGE 24000 and
     * CHARGE_TRUE 24001, are separate cases with their own suffixes.
     */
    public static final int AD_GETADLIST = 112200;
    public static final int AD_INFO = 29000;
    public static final int AKEY_LOGIN = 112000;
    public static final int APP_NEW_MENU_MANAGER_GETLIST = 114300;
    public static final int AUTO_BOUTIQUE_ADD = 98000;
    public static final int AUTO_BOUTIQUE_BUY_NOT_FIRST = 96000;
    public static final int AUTO_BOUTIQUE_CODE_VALID = 112900;
    public static final int AUTO_BOUTIQUE_DELETE = 100000;
    public static final int AUTO_BOUTIQUE_GET = 93000;
    public static final int AUTO_BOUTIQUE_GETADDRESS = 113100;
    public static final int AUTO_BOUTIQUE_GETLIST = 97000;
    public static final int AUTO_BOUTIQUE_GET_HAVEtOKEN = 103000;
    public static final int AUTO_BOUTIQUE_ODER = 94000;
    public static final int AUTO_BOUTIQUE_UPDATE = 99000;
    public static final int AutomobileInsurance = 112100;
    public static final int BESPEAK = 16000;
    public static final int BESPEAK_4S_LIST = 45000;
    public static final int BESPEAK_CANCEL = 22000;
    public static final int BESPEAK_COUNT = 21000;
    public static final int BESPEAK_DETAIL = 18000;
    public static final int BESPEAK_LIST = 17000;
    /**
     * BESPEAK_PAY (20001) and ORDER_PAY (20000) are separate ids: the first resolves to order/pay,
     * the second to order/directPay.
     */
    public static final int BESPEAK_PAY = 20001;
    public static final int BESPEAK_PRICE = 19000;
    public static final int BIDDER_DELETE = 50000;
    public static final int BIDDER_LIST = 49000;
    public static final int BIDDER_SET_WINNER = 58000;
    public static final int BIDDING_REPO = 61000;
    public static final int BIND_CAR = 13000;
    public static final int BIND_CARLIST = 15000;
    public static final int BIND_EMAIL = 9000;
    public static final int BIND_PHONENUMBER = 8000;
    public static final int BOUTIQUE_GET_AUTO_LIST = 110000;
    public static final int BUY_PAY = 91000;
    public static final int BUY_PAY2 = 95000;
    public static final int BUY_PREFERENTIAL = 37000;
    /**
     * CANCEL_BESPEAK and BESPEAK_CANCEL are different ids, but both resolve to order/cancel, so
     * either one produces the same URL.
     */
    public static final int CANCEL_BESPEAK = 16001;
    public static final int CAR_LIST = 12000;
    public static final int CATE_GETDIR = 114600;
    public static final int CHAGRE_INFO = 35000;
    public static final int CHANGE_PASSWORD = 10000;
    public static final int CHANGE_PAY_PASSWORD = 11000;
    public static final int CHARGE = 24000;
    public static final int CHARGE_TRUE = 24001;
    public static final int CHARGE_TRUE_WEB = 24002;
    public static final int CHECK_CITY = 52000;
    public static final int CITY_LIST = 42000;
    public static final int COMMENT_GETONE = 113400;
    public static final int COMMENT_SEND = 113500;
    public static final int COMMENT_SEND_4S = 60000;
    public static final int COUPON_CANCELE_DISPLAY = 113900;
    public static final int COUPON_GETDETAIL = 115300;
    public static final int COUPON_GET_BRANDLIST = 113600;
    public static final int DIRECT_PAU = 107000;
    public static final int ECONMIZW = 31000;
    public static final int EVALUATION = 33000;
    public static final int EVALUATION_4S_LIST = 62000;
    public static final int EVALUATION_LIST = 33001;
    public static final int FEED_BACK = 28000;
    public static final int FIND_CHANGE_PWD = 81000;
    public static final int FIND_CHANGE_PWD_NO_PWD = 82000;
    public static final int FIND_PASSWORD = 30000;
    public static final int FIND_PAY_PASSWORD = 30001;
    /**
     * Path prefix kept as a string; it matches the leading segment of user suffixes built in
     * getUrl(int), for example user/forgetPwd.
     */
    public static final String FIND_PWD_PREFIX = "user/";
    public static final int FIND_SEND_CODE = 80000;
    public static final int GET_ADJ = 114800;
    public static final int GET_AUTO_LIST = 109000;
    public static final int GET_CXY = 114700;
    public static final int GIVE = 25000;
    public static final int IMMEDIATE_BESPEAK = 34000;
    public static final int INSURANCE_LIST = 44000;
    public static final int LIMIT_INFO = 3000;
    public static final int LIMIT_NUMBER = 84000;
    public static final int LIMIT_NUMBER_Details = 85000;
    public static final int LIMIT_NUMBER_getCitys = 86000;
    public static final int LOGIN = 7000;
    public static final int MESSAGE_CODE = 5000;
    public static final int MY_4S_MESSAGE_DETAIL_LIST = 55000;
    public static final int MY_4S_MESSAGE_LIST = 54000;
    public static final int MY_MESSAGE_LIST = 51000;
    public static final int MY_NEEDS_LIST = 46000;
    public static final int NEARBY_STORE = 4000;
    public static final int NEEDS_DETAIL = 53000;
    public static final int ODER_WASH_ODER_LIST = 113300;
    public static final int ORDER_4S_LIST = 57000;
    public static final int ORDER_CANCEL_DISPLAY = 114000;
    public static final int ORDER_LIST = 26000;
    public static final int ORDER_PAY = 20000;
    public static final int ORDE_HAS_SEVENDAT_SERVICE = 112600;
    public static final int ORDE_IS_PICC_MEMBER = 112700;
    public static final int PREFERENTIAL_INFO = 36000;
    public static final int PREFERENTIAL_LIST = 38000;
    public static final int REFUND = 108000;
    public static final int REFUND_GET_REFUND_LIST = 111000;
    public static final int REGISTER = 6000;
    public static final int REMIND_USER_BIDDING = 59000;
    public static final int REMOVE_BIDDING = 56000;
    public static final int SEARCH_GET_LIKE = 114500;
    public static final int SET_PAY_PASSWORD = 11001;
    public static final int SET_PAY_PASSWORD2 = 11002;
    public static final int SHARE_SHARE_CONTENT = 105000;
    public static final int STORE_BESPEAK_TIME = 32000;
    public static final int STORE_DETAIL = 2000;
    public static final int STORE_DETAIL_NEW = 88000;
    public static final int STORE_FIRST_ONSALE_LIST = 114400;
    public static final int STORE_GETCATE_DETAIL = 89000;
    public static final int STORE_GETCATE_LIST = 90000;
    public static final int STORE_GETPHONE = 112300;
    public static final int STORE_GET_LIST_API = 115000;
    public static final int STORE_GET_PICC_STORE = 112500;
    public static final int STORE_GET_STORE_ONSALES = 115100;
    public static final int STORE_LIST = 1000;
    public static final int STORE_ONSALE_LIST_API = 114900;
    public static final int STORE_TYPE_LIST = 43000;
    public static final int TODAY_PRE = 88100;
    public static final int TODAY_PRE_BUY = 88102;
    public static final int TODAY_PRE_DETAILS = 88101;
    public static final int TODAY_PRE_NOW_USER = 88105;
    public static final int TODAY_SIANIN = 100001;
    public static final int TODAY_SIANINS = 100002;
    public static final int TOTAL_MONEY = 23000;
    public static final int TRADCENTER_CANCEL_DISPLAY = 113800;
    public static final int TRADCENTER_COMMENT_CONTENT = 114200;
    public static final int TRADCENTER_GET_BRANDLIST = 113700;
    public static final int TRADCENTER_MYCOMMENT_LIST = 114100;
    public static final int TRADINGCENTERC = 92100;
    public static final int TRADINGCENTERW = 92101;
    public static final int TRADINGCENTERW_NUMBER = 92102;
    public static final int TRADINGCENTER_DELETE = 92103;
    public static final int TRADINGCENTE_GOOD_DETAILS = 92104;
    public static final int TRADINGCENTE_GOOD_DETAILS_EVALUATION = 92105;
    public static final int TRADING_CENTER_COMMENTLIST = 113000;
    public static final int TRADING_CENTER_GETDETAIL = 115200;
    public static final int TRADING_COMPLETE_EVALUCATION = 92107;
    public static final int TRADING_MY_PREFRENCE = 92109;
    public static final int TRADING_WAIT_EVALUCATION = 92108;
    public static final int TRAD_CENTER_CONFIRM_RECEIVED = 104000;
    public static final int TRAD_CENTER_GET_AUTOLIST = 106000;
    public static final int TRAFFIC_INFOMATION = 92000;
    public static final int UNBIND_CAR = 14000;
    public static final int UPPAY = 83000;
    /**
     * Matches the pay/ segment used by UPPAY's pay/getTN and by the CHARGE_TRUE and
     * CHARGE_TRUE_WEB suffixes.
     */
    public static final String UPPAY_PREFIX = "pay/";
    public static final int USER_BIDDING_CREATE = 48000;
    public static final int USER_SETLOGIN = 112400;
    public static final int USER_SET_SETTING = 112800;
    public static final int WAIT_EVALUCATION_NUMBER = 92106;
    /**
     * Matches the wcpay/ segment of the wcpay/charge suffix that WX_CHARGE resolves to.
     */
    public static final String WCPAY_PREFIX = "wcpay/";
    public static final int WISH = 27000;
    public static final int WISH_DOWNLOAD_MYIMAGE = 102000;
    public static final int WISH_UPLOAD_MYIMAGE = 101000;
    public static final int WX_CHARGE = 87000;
    public static final int XICHE_ORDER_CANCEL_DISPLAY = 113200;
    public static final int _4S_SHOPS_LIST = 39000;
    public static final int _4S_SHOP_DETALI = 40000;
    public static final int _4S_SHOP_RESERVE = 41000;

    /**
     * Host used when OFFICIAL is false. System.getProperty reads the carwash.test_host property
     * once during class initialisation and falls back to the literal default if the property is
     * unset. Setting the property later has no effect unless this field is reassigned. The value
     * must end in a slash, because getUrl(String) concatenates it directly with suffixes that have
     * no leading slash.
     */
    public static String HOST = System.getProperty("carwash.test_host", "http://203.0.113.17/");
    /**
     * Host used by both getUrl(String) and get4SUrl whenever OFFICIAL is true. It is taken from
     * the carwash.host property with the same once-only lookup and trailing-slash requirement as
     * HOST.
     */
    public static String OFFICIAL_HOST = System.getProperty("carwash.host", "http://www.official.example/");
    /**
     * Selects the host for every URL. It starts true, so all URLs go to OFFICIAL_HOST until some
     * code sets it to false. From then on getUrl uses HOST and get4SUrl uses _4S_HOST.
     */
    public static boolean OFFICIAL = true;

    /**
     * Read only by get4SUrl, and only when OFFICIAL is false. getUrl(int) never reaches it, even
     * for suffixes that start with 4s/.
     */
    public static String _4S_HOST = System.getProperty("carwash.4s_host", "http://4s.shop.example/");

    /**
     * Joins the active host and a path suffix by plain string concatenation, with no encoding and
     * no slash handling. It returns null instead of a bare host when the suffix is missing, which
     * is also how getUrl(int) reports an unknown id.
     */
    public static String getUrl(String type) {
        // TextUtils.isEmpty treats both null and a zero-length string as empty, so either one
        // skips to the null return.
        if (!TextUtils.isEmpty(type)) {
            // The flag is read on every call, so changing OFFICIAL or a host field takes effect on
            // the next URL built. Example: with OFFICIAL true and type user/login, the result is
            // OFFICIAL_HOST followed directly by user/login.
            String host = OFFICIAL ? OFFICIAL_HOST : HOST;
            return host + type;
        }
        // Callers receive null here and must check for it before making a request.
        return null;
    }

    /**
     * Same contract as getUrl(String), but with _4S_HOST as the non-official host. When OFFICIAL
     * is true, the two methods give identical results for the same suffix, because both use
     * OFFICIAL_HOST.
     */
    public static String get4SUrl(String type) {
        if (!TextUtils.isEmpty(type)) {
            String host = OFFICIAL ? OFFICIAL_HOST : _4S_HOST;
            return host + type;
        }
        // Null for a null or empty suffix, as in getUrl(String).
        return null;
    }

    /**
     * Maps a request id to its path suffix and delegates to getUrl(String), so the host choice and
     * the null handling stay in one place. The 4s/ suffixes also go through getUrl(String), not
     * get4SUrl, so with OFFICIAL false they are joined to HOST rather than _4S_HOST.
     */
    public static String getUrl(int type) {
        // Starts empty, so an id that matches no case leaves it empty and the final call returns
        // null. For example, getUrl(1) returns null because 1 is not a declared id.
        String suffix = "";
        // Each case assigns exactly one suffix and then breaks. A missing break would fall through
        // and overwrite the suffix with the next case's value. Several ids share a suffix, so the
        // resulting URL does not tell you which id was passed.
        switch (type) {
            // 1.获取门店列表
            case STORE_LIST:
                suffix = "store/getList";
                break;
            // 2.获取门店详情
            case STORE_DETAIL:
                suffix = "store/getNew";
                break;
            // 3.获取门店限号信息
            case LIMIT_INFO:
                suffix = "limit_number/get";
                break;
            // 4.门店附近门店
            case NEARBY_STORE:
                suffix = "store/getNearby";
                break;
            // 5.发送验证码
            case MESSAGE_CODE:
                suffix = "user/sendPassCode";
                break;
            // 6.注册
            case REGISTER:
                suffix = "user/register";
                break;
            // 7.登陆
            case LOGIN:
                suffix = "user/login";
                break;
            // 8.绑定手机号
            case BIND_PHONENUMBER:
                suffix = "user/bindPhoneNumber";
                break;
            // 9.绑定邮箱
            case BIND_EMAIL:
                suffix = "user/bindEmail";
                break;
            // 10.修改密码
            case CHANGE_PASSWORD:
                suffix = "user/changePwd";
                break;
            // 11.修改交易密码
            case CHANGE_PAY_PASSWORD:
                suffix = "user/changePayPwd";
                break;
            // SET_PAY_PASSWORD (11001) and SET_PAY_PASSWORD2 (11002) are separate cases from
            // CHANGE_PAY_PASSWORD (11000); they resolve to user/setPayPwd and user/setPayPwdV2.
            case SET_PAY_PASSWORD:
                suffix = "user/setPayPwd";
                break;
            case SET_PAY_PASSWORD2:
                suffix = "user/setPayPwdV2";
                break;
            // 12.获取汽车品牌列表
            case CAR_LIST:
                suffix = "car/getBrands";
                break;
            // 13.绑定爱车
            case BIND_CAR:
                suffix = "car/bind";
                break;
            // 14.解绑爱车
            case UNBIND_CAR:
                suffix = "car/unbind";
                break;
            // 15.获取车辆列表/获取车辆详情
            case BIND_CARLIST:
                suffix = "car/getList";
                break;
            //	16.创建订单
            case BESPEAK:
                suffix = "order/create";
                break;
            //	16.取消并删除待接修订单
            case CANCEL_BESPEAK:
                suffix = "order/cancel";
                break;
            //	17.预约订单列表
            case BESPEAK_LIST:
                suffix = "order/getList";
                break;
            //	18.预约单详情
            case BESPEAK_DETAIL:
                suffix = "order/get";
                break;
            //	19.获取预约完工期望价格
            case BESPEAK_PRICE:
                suffix = "order/getActualPrice";
                break;
            //	20.通过支付方式直接支付订单
            case ORDER_PAY:
                suffix = "order/directPay";
                break;
            case BESPEAK_PAY: // 支付宝支付
                suffix = "order/pay";
                break;
            //	21.用户未使用的订单数量
            case BESPEAK_COUNT:
                suffix = "order/getNumber";
                break;
            //	22.取消订单
            case BESPEAK_CANCEL:
                suffix = "order/cancel";
                break;
            //	23.获取用户的积分数量
            case TOTAL_MONEY:
                suffix = "point/getTotal";
                break;
            //	24.支付宝充值
            case CHARGE:
                suffix = "point/alipayCharge";
                break;
            // CHARGE_TRUE and CHARGE_TRUE_WEB use the pay/ segment and reach different endpoints
            // from CHARGE's point/alipayCharge.
            case CHARGE_TRUE:
                suffix = "pay/getAlipayOrder";
                break;
            case CHARGE_TRUE_WEB:
                suffix = "pay/getAlipayWapUrl";
                break;
            //	25.积分转赠
            case GIVE:
                suffix = "point/gift";
                break;
            //	26.积分转赠历史
            case ORDER_LIST:
                // ORDER_LIST and IMMEDIATE_BESPEAK both resolve to point/getList.
                suffix = "point/getList";
                break;
            //	27.上传心愿图片
            case WISH:
                suffix = "wish/upload";
                break;
            //	28.意见反馈提交
            case FEED_BACK:
                suffix = "feedback/upload";
                break;
            //	29.广告
            case AD_INFO:
                suffix = "ad/get";
                break;
            //	30.忘记密码
            case FIND_PASSWORD:
                suffix = "user/forgetPwd";
                break;
            case FIND_PAY_PASSWORD:
                suffix = "user/forgetPayPwd";
                break;
            //	31.获取当前用户本次以及历史优惠金额
            case ECONMIZW:
                suffix = "order/getEconomize";
                break;
            //	32.客户预约单已约时间读取
            case STORE_BESPEAK_TIME:
                suffix = "store/getBespeakTimes";
                break;
            //	33.发表评论
            case EVALUATION:
                suffix = "comment/send";
                break;
            case EVALUATION_LIST:
                suffix = "comment/getList";
                break;
            //	34.我的到店消费记录
            case IMMEDIATE_BESPEAK:
                suffix = "point/getList";
                break;
            //	35.用户首次充值赠送
            case CHAGRE_INFO:
                suffix = "pay/getFirstChargeReward";
                break;
            //	36.领取优惠劵
            case PREFERENTIAL_INFO:
                suffix = "coupon/get";
                break;
            //	37.购买优惠劵接口
            case BUY_PREFERENTIAL:
                suffix = "coupon/buy";
                break;
            //	38.当前用户的优惠券列表
            case PREFERENTIAL_LIST:
                suffix = "coupon/getList";
                break;
            //	39.门店4s附近门店列表
            case _4S_SHOPS_LIST:
                // The first of the 4s/ suffixes. Despite the prefix, they are resolved against
                // OFFICIAL_HOST or HOST like every other suffix.
                suffix = "4s/store_4s/getNearby";
                break;
            // 40.门店详情
            case _4S_SHOP_DETALI:
                suffix = "4s/store_4s/detail";
                break;
            // 41.4s预约单提交
            case _4S_SHOP_RESERVE:
                suffix = "4s/order/create";
                break;
            // 42.城市列表
            case CITY_LIST:
                suffix = "4s/user_bidding/getCities";
                break;
            // 43.分类列表
            case STORE_TYPE_LIST:
                suffix = "cate/getList";
                break;
            // 44.保险列表
            case INSURANCE_LIST:
                suffix = "4s/user_bidding/getInsurers";
                break;
            // 45.4s预约单列表
            case BESPEAK_4S_LIST:
                // BESPEAK_4S_LIST uses the plain order/getList suffix, with no 4s/ segment. It is
                // the same suffix as BESPEAK_LIST, so both ids yield the same URL.
                suffix = "order/getList";
                break;
            // 46.我的4s需求列表
            case MY_NEEDS_LIST:
                suffix = "4s/user_bidding/getUserTenders";
                break;
            // 48.提交需求
            case USER_BIDDING_CREATE:
                suffix = "4s/user_bidding/create";
                break;
            // 49.竞标单列表
            case BIDDER_LIST:
                suffix = "4s/user_bidding/getBidList";
                break;
            // 50.删除竞标单
            case BIDDER_DELETE:
                suffix = "4s/user_bidding/withdraw";
                break;
            // 51.消息中心列表
            case MY_MESSAGE_LIST:
                suffix = "message/getList";
                break;
            // 52.竞标的时候判单是否在该城市有门店
            case CHECK_CITY:
                suffix = "4s/user_bidding/is4sExisting";
                break;
            // 53.需求详情
            case NEEDS_DETAIL:
                suffix = "4s/user_bidding/detail";
                break;
            // 54.4s消息列表
            case MY_4S_MESSAGE_LIST:
                suffix = "single_msg/getBiddingMsg";
                break;
            // 55.4s消息详情
            case MY_4S_MESSAGE_DETAIL_LIST:
                suffix = "single_msg/getBiddingMsgList";
                break;
            // 56.从竞标中心删除需求
            case REMOVE_BIDDING:
                suffix = "4s/user_bidding/delete";
                break;
            // 57.获取当前定标用户的所有订单
            case ORDER_4S_LIST:
                suffix = "4s/order/myOrderList";
                break;
            // 58.设置中标用户
            case BIDDER_SET_WINNER:
                suffix = "4s/user_bidding/setWinner";
                break;
            // 59.提醒出价
            case REMIND_USER_BIDDING:
                suffix = "4s/user_bidding/got_car";
                break;
            // 60.发表评论
            case COMMENT_SEND_4S:
                suffix = "comment/send4s";
                break;
            // 61.重新发布需求
            case BIDDING_REPO:
                suffix = "4s/user_bidding/redo";
                break;
            // 62.4s门店评论列表
            case EVALUATION_4S_LIST:
                suffix = "4s/store_4s/getComments";
                break;
            case FIND_SEND_CODE:
                // Same suffix as MESSAGE_CODE, so the two ids build identical URLs.
                suffix = "user/sendPassCode";
                break;
            case FIND_CHANGE_PWD:
                suffix = "user/verify";
                break;
            case FIND_CHANGE_PWD_NO_PWD:
                suffix = "user/changePwdNopwd";
                break;
            case UPPAY:
                suffix = "pay/getTN";
                break;
            case LIMIT_NUMBER:
                // The limit_number1/ segment differs from the limit_number/ used by LIMIT_INFO, so
                // these three ids reach paths separate from that one.
                suffix = "limit_number1/get";
                break;
            case LIMIT_NUMBER_Details:
                suffix = "limit_number1/getList";
                break;
            case LIMIT_NUMBER_getCitys:
                suffix = "limit_number1/getCitys";
                break;
            case WX_CHARGE:
                suffix = "wcpay/charge";
                break;
            case STORE_DETAIL_NEW:
                // STORE_DETAIL_NEW resolves to store/get1, while STORE_DETAIL resolves to
                // store/getNew. The names do not follow the suffixes, so trace requests by suffix.
                suffix = "store/get1";
                break;
            case TODAY_PRE:
                suffix = "store/onsaleList";
                break;
            case TODAY_PRE_DETAILS:
                suffix = "store/onsaleDtail";
                break;
            case TODAY_PRE_BUY:
                // TODAY_PRE_BUY resolves to buy/pay1. BUY_PAY, BUY_PAY2 and DIRECT_PAU use
                // buy/pay, buy/pay2 and buy/payNew, so each of these ids reaches a distinct buy/
                // path.
                suffix = "buy/pay1";
                break;


            case TODAY_PRE_NOW_USER:
                suffix = "coupon/immediateUsed";
                break;
            case STORE_GETCATE_DETAIL:
                suffix = "store/getCateDtail";
                break;
            case STORE_GETCATE_LIST:
                suffix = "store/getCateList";
                break;
            case BUY_PAY:
                suffix = "buy/pay";
                break;
            case TRAFFIC_INFOMATION:
                suffix = "traffic_information/get";
                break;
            case TRADINGCENTERC:
                suffix = "trading_center/getList";
                break;
            case TRADINGCENTERW:
                suffix = "trading_center/getListToPaid";
                break;

            case TRADINGCENTERW_NUMBER:
                suffix = "trading_center/sumToPaid";
                break;
            case TRADINGCENTER_DELETE:
                suffix = "trading_center/delete";
                break;
            case TRADINGCENTE_GOOD_DETAILS:
                suffix = "trading_center/ela_dtail";
                break;
            case TRADINGCENTE_GOOD_DETAILS_EVALUATION:
                suffix = "trading_center/comment";
                break;

            case WAIT_EVALUCATION_NUMBER:
                suffix = "comment/sumToComment";
                break;
            case TRADING_COMPLETE_EVALUCATION:
                suffix = "comment/getMyComments";
                break;

            case TRADING_WAIT_EVALUCATION:
                suffix = "comment/toComment";
                break;
            case TRADING_MY_PREFRENCE:
                suffix = "coupon/getListNew";
                break;

            case AUTO_BOUTIQUE_GET:
                suffix = "auto_boutique/get";
                break;
            case AUTO_BOUTIQUE_ODER:
                suffix = "auto_boutique/order";
                break;
            case BUY_PAY2:
                suffix = "buy/pay2";
                break;

            case AUTO_BOUTIQUE_BUY_NOT_FIRST:
                suffix = "auto_boutique/buyNotFirstTime";
                break;
            case AUTO_BOUTIQUE_GETLIST:
                suffix = "auto_boutique/getList";
                break;

            case AUTO_BOUTIQUE_ADD:
                suffix = "auto_boutique/add";
                break;
            case AUTO_BOUTIQUE_UPDATE:
                suffix = "auto_boutique/update";
                break;

            case AUTO_BOUTIQUE_DELETE:
                suffix = "auto_boutique/delete";
                break;
            case TODAY_SIANIN:
                suffix = "check/sign";
                break;
            case TODAY_SIANINS:
                suffix = "check/isSign";
                break;
            case WISH_UPLOAD_MYIMAGE:
                suffix = "wish/uploadMyImage";
                break;
            case WISH_DOWNLOAD_MYIMAGE:
                suffix = "wish/downloadMyImage";
                break;

            case AUTO_BOUTIQUE_GET_HAVEtOKEN: // 初始申请精品汽车
                suffix = "auto_boutique/getHaveToken";
                break;
            case TRAD_CENTER_CONFIRM_RECEIVED: // 确认收货
                suffix = "trading_center/confirmationReceived";
                break;
            case SHARE_SHARE_CONTENT: // 分享送币
                suffix = "share/shareContent";
                break;
            case TRAD_CENTER_GET_AUTOLIST: // 用户的一键精品列表
                suffix = "trading_center/getAutoList";
                break;
            case DIRECT_PAU: // 新版支付宝支付
                suffix = "buy/payNew";
                break;
            case REFUND: // 申请退款
                // Suffixes under app_new/ are joined to the same host as every other suffix;
                // nothing here gives them a separate base.
                suffix = "app_new/refund/saveRefundInformation";
                break;
            case GET_AUTO_LIST: // 精品列表
                // Same suffix as TRAD_CENTER_GET_AUTOLIST. BOUTIQUE_GET_AUTO_LIST below uses the
                // auto_boutique/ segment instead.
                suffix = "trading_center/getAutoList";
                break;
            case BOUTIQUE_GET_AUTO_LIST: // 精品列表
                suffix = "auto_boutique/getAutoList";
                break;
            case REFUND_GET_REFUND_LIST: // 退款列表
                suffix = "app_new/refund/getRefundList";
                break;
            case AKEY_LOGIN: // 一键登陆
                suffix = "user/aKeyLogin";
                break;
            // Go by the app_new/city/getCityList suffix rather than the constant's name when
            // tracing this request.
            case AutomobileInsurance: // 城市列表
                suffix = "app_new/city/getCityList";
                break;
            case AD_GETADLIST: // 广告列表
                suffix = "ad/getADList";
                break;
            case STORE_GETPHONE: // 获取电话
                suffix = "store/getPhone";
                break;
            case USER_SETLOGIN: // 用户绑定设备
                suffix = "user/setLogin";
                break;
            case STORE_GET_PICC_STORE: // PICC认证的保险列表
                suffix = "store/getPiccStore";
                break;
            case ORDE_HAS_SEVENDAT_SERVICE: // 是否有7天服务
                suffix = "order/hasSevendayService";
                break;
            case ORDE_IS_PICC_MEMBER: // 判断是否是认证用户
                suffix = "order/isPiccMember";
                break;
            case USER_SET_SETTING: // 用户设置
                suffix = "user/setSetting";
                break;
            case AUTO_BOUTIQUE_CODE_VALID: // 验证保险码
                suffix = "auto_boutique/codeValid";
                break;
            case TRADING_CENTER_COMMENTLIST: // 服务评论
                suffix = "trading_center/commentList";
                break;
            case AUTO_BOUTIQUE_GETADDRESS: // 快递地址
                suffix = "auto_boutique/getAddress";
                break;
            case XICHE_ORDER_CANCEL_DISPLAY: // 清除洗车订单
                suffix = "order/cancelDisplay";
                break;
            case ODER_WASH_ODER_LIST: // 洗车订单列表
                suffix = "order/washOrderList";
                break;
            case COMMENT_GETONE: // 获取单条评论
                suffix = "comment/getOne";
                break;
            case COMMENT_SEND: // 发表评论
                // Same suffix as EVALUATION (33000), so either id builds the same URL.
                suffix = "comment/send";
                break;
            case COUPON_GET_BRANDLIST: // 优惠卷分支列表
                suffix = "coupon/getBranchList";

                break;
            case TRADCENTER_GET_BRANDLIST: // 交易中心分支机构
                suffix = "trading_center/getBranchList";
                break;
            case TRADCENTER_CANCEL_DISPLAY: // 清除交易中心订单
                suffix = "trading_center/cancelDisplay";
                break;
            case COUPON_CANCELE_DISPLAY: // 清除优惠卷订单
                suffix = "coupon/cancelDisplay";
                break;
            case ORDER_CANCEL_DISPLAY: // 清除普通订单
                // Same suffix as XICHE_ORDER_CANCEL_DISPLAY.
                suffix = "order/cancelDisplay";

                break;
            case TRADCENTER_MYCOMMENT_LIST: // 交易中心评论订单
                suffix = "trading_center/myCommentList";
                break;
            case TRADCENTER_COMMENT_CONTENT: // 交易中心评论内容
                suffix = "trading_center/commentContent";
                break;
            case APP_NEW_MENU_MANAGER_GETLIST: // 目录列表
                suffix = "app_new/menu_manager/getList";
                break;
            case STORE_FIRST_ONSALE_LIST: // 挑选上门
                suffix = "store/firstOnsaleList";
                break;
            case SEARCH_GET_LIKE: // 搜索
                suffix = "search/getlike";
                break;
            case CATE_GETDIR: // 二级目录
                suffix = "cate/getDir";
                break;
            case GET_CXY: // 首页热卖
                suffix = "app_new/first_recommend/getCXY";
                break;
            case GET_ADJ: // 首页热卖
                suffix = "app_new/first_recommend/getADJ";
                break;
            case STORE_ONSALE_LIST_API: // 首页热卖
                suffix = "store/onsaleListAPI";
                break;
            case STORE_GET_LIST_API: // 附近门店
                suffix = "store/getListAPI";
                break;
            case STORE_GET_STORE_ONSALES: // 特色门店
                suffix = "store/getStoreOnsales";
                break;
            case TRADING_CENTER_GETDETAIL: // 订单详情
                suffix = "trading_center/getDetail";
                break;
            case COUPON_GETDETAIL: // 多洗车卷信息
                suffix = "coupon/getDetail";
                break;
            // An unknown id leaves the suffix empty instead of throwing, so the lookup fails
            // quietly with null.
            default:
                break;
        }
        // Delegating keeps a single place that reads OFFICIAL. For example, LOGIN (7000) gives the
        // suffix user/login, which is then prefixed with OFFICIAL_HOST or HOST.
        return getUrl(suffix);
    }

}
