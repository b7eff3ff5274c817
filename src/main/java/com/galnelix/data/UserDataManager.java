/*
 * Keeps the signed-in user's profile as one in-memory key/value store, mInfo, held by a lazily
 * built singleton. It moves that store between memory, a serialized file named user_data under the
 * app data path, and the "login" SharedPreferences. getInstance loads the file once, login
 * responses replace mInfo through initUserData, and the getters and setters only touch keys in
 * mInfo, so a change persists only after save is called. isLogin judges login state from the
 * stored user_id.
 */
package com.galnelix.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyObjectSerilizer;
import com.galnelix.carwash.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

//管理用户数据，存取用户登录、注册信息
public class UserDataManager {

	//刷新用户头像
	public static final String REFRESH_USER_IMAGE_ACTION = "refresh_user_image_action";

	/**
	 * Decoded once from a drawable resource on the first getInstance call, and null before that.
	 */
	public static Bitmap loadFailBitmap;
	static UserDataManager userDataManager;

	/**
	 * Starts as an empty info so the getters work before any load, and load and loadNew keep it
	 * non-null when they fail.
	 */
	public CommonDataInfo mInfo = new CommonDataInfo();

	/**
	 * The first call builds the instance, reads the saved file into mInfo, then decodes the
	 * fallback bitmap; later calls return the same instance without reloading.
	 */
	public static UserDataManager getInstance() {
		if (userDataManager == null) {
			userDataManager = new UserDataManager();
			userDataManager.load();
			loadFailBitmap = BitmapFactory
					.decodeResource(
							ZwyContextKeeper.getInstance().getResources(),
							R.drawable.title_user_icon_logined);
		}
		return userDataManager;
	}

	/**
	 * 注销登录
	 */
	public void removeInfo() {
		if (mInfo != null) {
			// Clearing keeps the same object, so any holder of mInfo sees it empty, and save then
			// overwrites the file with the empty map.
			mInfo.getHashMap().clear();
			save();
		}
	}

	/**
	 * 注销登录，并清除SharedPreferences中的用户数据
	 */
	public void removeInfoNew() {
		if (mInfo != null) {

			mInfo.getHashMap().clear();

			// Resets the flag that loadNew checks and wipes every key in the login preferences;
			// commit writes synchronously before removeInfo saves the emptied file.
			ZwyPreferenceManager.setIsLoginFlag(false);
			SharedPreferences pref = ZwyContextKeeper.getInstance().getSharedPreferences("login", Context.MODE_PRIVATE);
			pref.edit().clear().commit();

		}

		// Clears again and persists the empty map; when mInfo is null neither this nor the
		// preference wipe happens.
		removeInfo();

	}

	String user_data_name;

	private String getUserdataName() {

		// A fixed name, so one file holds one user's data at a time.
		user_data_name = "user_data";

		return user_data_name;
	}

	/**
	 * 保存用户数据，存入本地
	 */
	public void save() {
		// Wrapped in a one-element array because load accepts only an array of length 1.
		Object infos[] = new Object[1];
		infos[0] = mInfo;
		ZwyObjectSerilizer.writeObject(infos, ZwyContextKeeper.getDataPath(),
				getUserdataName());
	}

	/**
	 * 从本地读取用户数据
	 */
	public void load() {
		Object[] obj;
		try {
			obj = (Object[]) ZwyObjectSerilizer.readObject(
					ZwyContextKeeper.getDataPath(), getUserdataName());
			// Any other shape or a null result leaves the current mInfo in place; an element of
			// another type throws ClassCastException, which is caught below.
			if (obj != null && obj.length == 1) {
				mInfo = (CommonDataInfo) obj[0];
			}
			if (mInfo == null) {
				mInfo = new CommonDataInfo();
			}

		} catch (Exception e) {
			if (mInfo == null) {
				mInfo = new CommonDataInfo();
			}
			e.printStackTrace();
		}
	}

	/**
	 * 通过SharedPreferences读取用户数据
	 */
	public void loadNew() {
		try {

			SharedPreferences pref = ZwyContextKeeper.getInstance()
					.getSharedPreferences("login", Context.MODE_PRIVATE);

			// mInfo is rebuilt only while the login flag is set, and otherwise the current info is
			// kept. Each of these 14 keys is read with a null default, so an absent key is put
			// with null.
			if (ZwyPreferenceManager.getIsLoginFlag()) {
				mInfo = new CommonDataInfo();

				mInfo.put("user_id", pref.getString("user_id", null));
				mInfo.put("phone_number", pref.getString("phone_number", null));
				mInfo.put("email", pref.getString("email", null));
				mInfo.put("token", pref.getString("token", null));
				mInfo.put("source", pref.getString("source", null));
				mInfo.put("reg_reward", pref.getString("reg_reward", null));
				mInfo.put("is_valid", pref.getString("is_valid", null));
				mInfo.put("date_recorded",
						pref.getString("date_recorded", null));
				mInfo.put("city", pref.getString("city", null));
				mInfo.put("img", pref.getString("img", null));
				mInfo.put("has_pay_password",
						pref.getString("has_pay_password", null));
				mInfo.put("score", pref.getString("score", null));
				mInfo.put("days", pref.getString("days", null));
				mInfo.put("password", pref.getString("password", null));

			}
			if (mInfo == null) {
				mInfo = new CommonDataInfo();
			}
		} catch (Exception e) {
			if (mInfo == null) {
				mInfo = new CommonDataInfo();
			}
			e.printStackTrace();
		}

	}

	/**
	 * 登录成功后，解析并设置用户数据
	 */
	public boolean initUserData(String res) {
		boolean isSuccess = false;
		JSONObject jsonObject = null;
		try {
			// mInfo is replaced only after parsing succeeds; on a JSONException it stays as it was
			// and false is returned. Nothing is saved here.
			jsonObject = new JSONObject(res);
			CommonDataInfo register_info = new CommonDataInfo(jsonObject);
			mInfo = register_info;
			isSuccess = true;
		} catch (JSONException e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 *  登录成功后，设置用户数据
	 */
	
	public void initUserData(CommonDataInfo info) {
		// A null argument is ignored and the current info is kept.
		if (info != null) {
			mInfo = info;
		}
	}

	/**
	 * 判断用户是否登录
	 */
	public boolean isLogin() {
		// For example, user_id "12" gives 12 and true, while a missing, empty or non-numeric id
		// gives -1, and "0" gives 0, both false.
		int user_id = getUserId();
		return user_id > 0;
	}

	/**
	 * 判断用户是否设置支付密码
	 */
	public boolean isHasPayPassword() {
		String has_pay_password = mInfo.getString("has_pay_password");
		// Empty or "0" means not set; any other value, including the marker written by
		// setPayPassword, counts as set.
		if (TextUtils.isEmpty(has_pay_password) || "0".equals(has_pay_password)) {
			return false;
		}
		return true;
	}

	//标记用户已设置支付密码
	public void setPayPassword(String password) {
		// Stores a fixed non-empty value other than "0" so isHasPayPassword returns true; save
		// must be called to persist it.
		mInfo.put("has_pay_password", "!@#$%^&*(");
	}

	//获取用户总积分
	public String getTotalPoint() {
		String total_point = mInfo.getString("total_point");
		return total_point;
	}

	//设置用户总积分
	public void setTotalPoint(String total_point) {
		mInfo.put("total_point", total_point);
	}

	//设置积分
	public void setScore(String string) {
		mInfo.put("score", string);

	}

	//获取用户积分
	public String getScore() {
		String score = mInfo.getString("score");
		return score;
	}

	//获取最大积分
	public String getMaxGiftPoint() {
		String max_gift_point = mInfo.getString("max_gift_point");
		return max_gift_point;
	}

	//设置用户最大积分
	public void setMaxGiftPoint(String max_gift_point) {
		mInfo.put("max_gift_point", max_gift_point);
	}

	//获取用户id，无效时返回-1
	public int getUserId() {
		String userId = mInfo.getString("user_id");
		// A value that does not parse as an int, such as one above Integer.MAX_VALUE, falls
		// through to -1.
		if (!TextUtils.isEmpty(userId)) {
			try {
				return Integer.parseInt(userId);
			} catch (Exception e) {
			}
		}
		return -1;
	}

	//获取用户手机号码
	public String getPhoneNumber() {
		String phone_number = mInfo.getString("phone_number");
		return phone_number;
	}

	public void setpassword(String password) {
		mInfo.put("password", password);
	}

	public String getPassword() {
		String password = mInfo.getString("password");
		return password;
	}

	//获取用户token
	public String getToken() {
		String token = mInfo.getString("token");
		return token;
	}

	//获取用户邮箱
	public String getEmail() {
		String Email = mInfo.getString("email");
		return Email;
	}

	//设置用户邮箱
	public void setEmail(String email) {
		mInfo.put("email", email);
	}

	//获取七日激活
	public String getSevendayActive() {
		String sevenday_active = mInfo.getString("sevenday_active");
		return sevenday_active;
	}

	//设置七日激活
	public void setSevendayActive(String sevenday_active) {
		mInfo.put("sevenday_active", sevenday_active);
	}

	//获取人保激活
	public String getPiccActive_1() {
		String picc_active_1 = mInfo.getString("picc_active_1");
		return picc_active_1;
	}

	//设置人保激活
	public void setPiccActive_1(String picc_active_1) {
		mInfo.put("picc_active_1", picc_active_1);
	}

	//读取数据
	public String getString(String key) {
		return mInfo.getString(key);
	}

	//存储数据
	public void put(String key, String value) {
		mInfo.put(key, value);
	}

	/**
	 * login does its work only while this is false.
	 */
	boolean ENABLE = false;

	//后台使用已保存的手机号和密码重新登录，并更新本地用户数据
	public void login() {
		if (!ENABLE) {
			try {
				new Thread() {
					@Override
					public void run() {
						// Read before the request so it can be put back after the info is replaced
						// by the response.
						final String paw = getPassword();
						if (isLogin()) {
							// The network call runs on this background thread, not on the caller's
							// thread.
							String login = NetDataManager.login(
									getPhoneNumber(), getPassword());
							if (!TextUtils.isEmpty(login)) {
								CommonDataInfo resultInfo = new CommonDataInfo(
										login);
								if (resultInfo != null) {
									String result_code = resultInfo
											.getString("result_code");
									// Only a result_code of exactly "200" together with an info
									// map updates anything; any other response leaves mInfo and
									// the file untouched.
									if ("200".equals(result_code)) {
										HashMap<String, Object> mapInfo = resultInfo
												.getHashMapByKey("info");
										if (mapInfo != null) {
											CommonDataInfo register_info = new CommonDataInfo(
													mapInfo);
											getInstance().initUserData(
													register_info);

											// The replacement info comes only from the response's
											// info map, so the password read earlier is put back
											// before saving.
											getInstance().setpassword(paw);

											getInstance().save();

										}
									}
								}
							}
						}
					};
				}.start();

			} catch (Exception e) {
				// This catches only failures in creating or starting the thread, because
				// exceptions inside run are not caught here.
				e.printStackTrace();
			}
		}

	}

	//设置用户地址
	public void setAddress(String newAddress) {
		mInfo.put("newAddress", newAddress);
	}

	//获取用户地址
	public String getAddress() {
		String newAddress = mInfo.getString("newAddress");
		return newAddress;
	}

}
