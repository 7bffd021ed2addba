/*
 * Login screen that checks the typed account and password, sends them to the server on a
 * background thread, and reports the outcome on the main thread through numeric message codes
 * handled by `handler`. A login reply is parsed with DataParser and then applied in order. First
 * the local login-user table is rewritten so that only this user is flagged IsLogin. Then, if
 * devices came with the reply, the shared device list is rebuilt, and comToServer fetches each
 * device's details, one socket per device. Password recovery follows the same thread, socket and
 * handler path. State is shared through static fields of MainTabFrame (isLoginSuccess,
 * isAutoLogin, LoginedUserID, locationEqtSn) and Fragment_equipment.AllEquipmentInfoList.
 */
package com.telnonix.EVLocSys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fragment_login extends Fragment implements View.OnClickListener {
	private View rootView;

	// 布局属性
	private EditText mEditTextUser = null;
	private EditText mEditTextPwd = null;
	private TextView mInfoError = null;
	private TextView mFindPassword = null;
	private Button mButtonLogin = null;
	private Button mButtonRegist = null;

	/**
	 * Shared by the login and password-recovery requests. Each request assigns a new dialog before
	 * starting its thread, and the handler dismisses whichever dialog is current.
	 */
	private ProgressDialog progressDialog = null; // 登陆提示进度条

	// 缓存属性
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// 消息接收器
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		// Runs on the main thread for codes posted by the worker threads. 11 is success, 12 to 16
		// are login failures, and 21 and 22 are recovery results. Code 0 comes from comToServer
		// and falls through to default. Every code, including 0 and unknown ones, ends by
		// dismissing progressDialog.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast mToast;
			switch (msg.what) {
			case 11: // 登陆成功
				// Clearing this stops a later onActivityCreated from pressing the login button
				// again by itself.
				MainTabFrame.isAutoLogin = false; // 设置不使用自动登陆
				mToast = Toast.makeText(getActivity(), "登录成功！",
						Toast.LENGTH_SHORT);
				mToast.setGravity(Gravity.CENTER, 0, 0);
				mToast.show();

				MainTabFrame.loginTime = sdf.format(new Date());// 返回登陆的时间
				// 启动数据刷新线程
				MainTabFrame.startFreshData();

				MainTabFrame.gotoInformationView();// 登陆成功后转到首页
				
				MainTabFrame.gotoEquipmentView();
				break;
			case 12: // 网络错误
				// Failure text is shown only while no login has succeeded, so an error posted
				// after a successful login leaves the error field untouched.
				if (!MainTabFrame.isLoginSuccess)
					mInfoError.setText("网络不给力哦");
				break;
			case 13: // 用户名不存在
				if (!MainTabFrame.isLoginSuccess)
					mInfoError.setText("用户名不存在");
				break;
			case 14:
				if (!MainTabFrame.isLoginSuccess)
					mInfoError.setText("密码错误");
				break;
			case 15: // 服务器返回错误
				if (!MainTabFrame.isLoginSuccess)
					mInfoError.setText("服务器错误");
				break;
			case 16:
				if (!MainTabFrame.isLoginSuccess)
					mInfoError.setText("服务器无响应");
				break;
			// Codes 21 and 22 come only from findUserPassword. Recovery also reuses 12 and 13,
			// which write to the same error field as login failures.
			case 21:
				mToast = Toast.makeText(getActivity(), "密码已成功发送至注册邮箱",
						Toast.LENGTH_SHORT);
				mToast.setGravity(Gravity.CENTER, 0, 0);
				mToast.show();
				break;
			case 22:
				mToast = Toast.makeText(getActivity(), "找回密码失败",
						Toast.LENGTH_SHORT);
				mToast.setGravity(Gravity.CENTER, 0, 0);
				mToast.show();
				break;
			default:
				break;
			}
			progressDialog.dismiss();
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container nothing is inflated, and the fragment has no view.
		if (container == null) {
			return null;
		}

		this.rootView = inflater.inflate(R.layout.fragment_login, container,
				false);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 执行父类的onCreate()
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mEditTextUser = (EditText) getView().findViewById(
				R.id.information_user_edit);
		mEditTextPwd = (EditText) getView().findViewById(
				R.id.information_password_edit);
		mInfoError = (TextView) getView().findViewById(R.id.login_info_error);
		mFindPassword = (TextView) getView().findViewById(
				R.id.login_find_password);
		mButtonLogin = (Button) getView().findViewById(
				R.id.information_loginButton);
		mButtonRegist = (Button) getView().findViewById(R.id.button_reg);
		mButtonLogin.setOnClickListener(this);// 添加按钮监听器
		mButtonRegist.setOnClickListener(this); // 添加按钮监听器
		mFindPassword.setOnClickListener(this); // 添加按钮监听器

		mInfoError.setText(""); // 首先清空错误信息
		// 查找表中的登陆用户
		Cursor c = MainTabFrame.databaseAdapter.getOne_LoginUserTable(
				"IsLogin", "true");
		// The row read here holds the user name in column 2 and the password in column 3.
		// SQLiteUserAction reads the user name from the same column 2 index.
		if (c.moveToFirst()) {
			String LoginedUserName = c.getString(2);
			String LoginedUserPwd = c.getString(3);
			mEditTextUser.setText(LoginedUserName);
			mEditTextPwd.setText(LoginedUserPwd);
		}
		c.close();
		// 自动登陆
		if (!MainTabFrame.isLoginSuccess && MainTabFrame.isAutoLogin) {
			// Auto login passes the login button to onClick, so it runs the same validation,
			// dialog and network thread as a tap. It fires only before a successful login and
			// while isAutoLogin is still true.
			onClick(getView().findViewById(R.id.information_loginButton));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.information_loginButton: // 登录处理

			if (validate()) { // 检查用户名以及密码
				// 隐藏软键盘
				if (getActivity().getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getActivity()
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				progressDialog = ProgressDialog.show(getActivity(), null,
						"正在登录，请稍后"); // 创建一个进度条
				// Socket work runs off the main thread, and results return only as handler
				// messages.
				new Thread() {// 创建线程执行登陆操作
					Socket socket = null;

					public void run() {
						try {
							socket = new Socket(getActivity().getString(
									R.string.SERVER_IP), CommunicationToServer.port);
							// The 1000 ms read timeout makes a silent server throw from readLine,
							// which lands in the catch as code 12. Code 16 arises only when the
							// stream ends with no line.
							socket.setSoTimeout(1000);
							PrintWriter printWriter = new PrintWriter(
									socket.getOutputStream(), true);
							BufferedReader bufferedReader = new BufferedReader(
									new InputStreamReader(socket
											.getInputStream()));

							// For user "abc" and password "123" the request line is
							// "#303#abc#123#". validate has already limited both fields to
							// letters, digits and underscore, so neither can hold the '#'
							// separator.
							String out = "#303#"
									+ mEditTextUser.getText().toString() + "#"
									+ mEditTextPwd.getText().toString() + "#";
							// 发送登陆数据至服务器
							printWriter.println(out);

							// 读取服务器返回数据
							String result = bufferedReader.readLine();
							// 对服务器返回数据处理
							if (login(result)) {
								// 登陆成功，将登陆成功信息返回给主线程
								Message msg = new Message();
								// Only success is posted here, because every failure message was
								// already posted inside login.
								msg.what = 11;
								handler.sendMessage(msg);
							}
						} catch (Exception e) {
							// 网络不给力，将网络错误信息返回给主线程
							Message msg = new Message();
							msg.what = 12;
							handler.sendMessage(msg);
							e.printStackTrace();
						} finally {
							// Runs on both paths, so the socket opened for this attempt is handed
							// back after success or exception.
							CommunicationToServer.close(socket);
						}
					}
				}.start();// 线程启动
			}
			break;
		case R.id.button_reg: // 注册界面转向
			MainTabFrame.gotoRegistView();
			break;
		case R.id.login_find_password: // 找回密码
			// The dialog edits its own copy of the account name, prefilled from the login field.
			// The OK handler copies the value back into the login field.
			final EditText editTextUser = new EditText(getActivity());
			editTextUser.setText(mEditTextUser.getText().toString());
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle("确定找回下列账号密码？")
					.setMessage("点击确认后，系统会向账号的注册邮箱发送邮件").setView(editTextUser)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 前台验证

									String account = editTextUser.getText()
											.toString();
									// 回填账户名
									mEditTextUser.setText(account);

									// Only emptiness is checked here, not validate's character
									// rules, so any other text is sent as typed.
									if (account.equals("")) {
										mInfoError.setText("请输入设备名称！");
									} else {
										findUserPassword(account); // 执行找回密码功能
									}
								}
							})
					.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			builder.show();
			break;
		}
	}

	// 登陆处理
	private boolean login(String result) {
		// Maps one reply line to a message code or to stored state. A null reply posts 16. The
		// three exact failure strings post 13, 14 or 15. Longer replies are parsed into fields:
		// index 0 is the code, 1 the user ID, 2 the name, 3 the password, 4 the phone, 5 the
		// email, and index 6 onward are "name,sn" devices. Code "405" stores the user only; "402"
		// also rebuilds the device list and starts comToServer. An unknown code or a failed table
		// write posts 15. A reply of zero or one character posts nothing and returns false.
		boolean bool = false;
		if (result != null) {
			if (result.equals("#405#UserNameWrong#")) { // 用户名错误
				Message msg = new Message();
				msg.what = 13;
				handler.sendMessage(msg);
			} else if (result.equals("#405#PasswordWrong#")) { // 密码错误
				Message msg = new Message();
				msg.what = 14;
				handler.sendMessage(msg);
			} else if (result.equals("#401#Failure#")) { // 服务器错误
				Message msg = new Message();
				msg.what = 15;
				handler.sendMessage(msg);
			} else if (result.length() > 1) { // 服务器返回正确完整信息
				ArrayList<String> messageArrList = DataParser.parse(result);
				// 对数据进行解析
				if (messageArrList.get(0).equals("405")) { // 登陆成功
					// 首先将当前登陆的用户设置为MainTabFrame的全局变量
					MainTabFrame.LoginedUserID = messageArrList.get(1);
					// 执行登录数据库操作
					bool = SQLiteUserAction(messageArrList);
				} else if (messageArrList.get(0).equals("402")) { // 登陆成功，并附带设备信息
					// 首先将当前登陆的用户设置为MainTabFrame的全局变量
					MainTabFrame.LoginedUserID = messageArrList.get(1);
					// 执行登录数据库操作
					if (SQLiteUserAction(messageArrList)) {
						// The device list must be rebuilt before comToServer starts, because that
						// thread iterates over it.
						SQLiteEquipmentAction(messageArrList);
						// 与服务器交互，更新所有定位器的检测数据
						comToServer();
						// 登陆成功
						return true;
					}
				}
				if (!bool) { // 未知的返回码，或本地数据库操作失败
					Message msg = new Message();
					msg.what = 15;
					handler.sendMessage(msg);
				}
			}
		} else {
			Message msg = new Message();
			msg.what = 16;
			handler.sendMessage(msg);
		}
		return bool;
	}

	/**
	 * Sends "#310#user#", for example "#310#abc#" for user "abc", and maps the single reply line
	 * to 21 (sent), 13 (no such user) or 22 (anything else).
	 */
	private void findUserPassword(final String user) {
		// 首先清空错误信息
		mInfoError.setText("");
		// 执行找回密码操作
		progressDialog = ProgressDialog.show(getActivity(), null,
				"正在执行找回密码操作，请稍候！"); // 创建一个进度条

		// 找回密码
		new Thread() {// 创建线程执行找回密码操作
			Socket socket = null;

			public void run() {
				try {
					socket = new Socket(getActivity().getString(
							R.string.SERVER_IP), CommunicationToServer.port);
					socket.setSoTimeout(1000);
					PrintWriter printWriter = new PrintWriter(
							socket.getOutputStream(), true);
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(socket.getInputStream()));

					String out = "#310#" + user + "#";
					// 发送找回密码请求至服务器
					printWriter.println(out);

					// 读取服务器返回数据
					String result = bufferedReader.readLine();
					// A null reply makes equals throw NullPointerException, so it is reported
					// through the catch as code 12 rather than 22.
					if (result.equals("#401#Success#")) {
						Message msg = new Message();
						msg.what = 21;
						handler.sendMessage(msg);
					} else if (result.equals("#405#UserNameWrong#")) { // 用户名不存在
						Message msg = new Message();
						msg.what = 13;
						handler.sendMessage(msg);
					} else { // 找回密码失败或无法识别的回复
						Message msg = new Message();
						msg.what = 22;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					// 网络不给力，将网络错误信息返回给主线程
					Message msg = new Message();
					msg.what = 12;
					handler.sendMessage(msg);
					e.printStackTrace();
				} finally {
					CommunicationToServer.close(socket);
				}
			}
		}.start();// 线程启动
	}

	/**
	 * Clears IsLogin for every stored user first, so that after a successful update or insert only
	 * the current user is flagged. A user found by name (index 2) is flagged true; an unknown user
	 * is inserted from indexes 1 to 5. isLoginSuccess is set only when that write reports success,
	 * where an insert result above 0 counts as success.
	 */
	private boolean SQLiteUserAction(ArrayList<String> messageArrList) {
		boolean bool = false;
		Cursor c = MainTabFrame.databaseAdapter.getAll_LoginUserTable();
		while (c.moveToNext()) {
			String PreviousUserName = c.getString(2);
			MainTabFrame.databaseAdapter.update_LoginUserTable(
					PreviousUserName, "IsLogin", "false");
		}
		c.close();
		// 查找当前登录用户是否已存在于本地表中
		c = MainTabFrame.databaseAdapter.getOne_LoginUserTable("UserName",
				messageArrList.get(2));
		if (c.moveToFirst()) {
			// 用户存在，则修改表中的此用户的isLogin状态为true
			String userName = messageArrList.get(2);
			if (MainTabFrame.databaseAdapter.update_LoginUserTable(userName,
					"IsLogin", "true")) {
				MainTabFrame.isLoginSuccess = true;
				bool = true;
			}
		} else {
			// 用户不存在，则在表中插入信息
			String userID = messageArrList.get(1);
			String userName = messageArrList.get(2);
			String userPassword = messageArrList.get(3);
			String userPhone = messageArrList.get(4);
			String userEmail = messageArrList.get(5);
			if (MainTabFrame.databaseAdapter.insert_LoginUserTable(userID,
					userName, userPassword, userPhone, userEmail, "true") > 0) {
				MainTabFrame.isLoginSuccess = true;
				bool = true;
			}
		}
		c.close();
		return bool;
	}

	/**
	 * Each entry from index 6 onward is split at its first comma: "Car1,12345" gives name "Car1"
	 * and sn "12345". An entry without a comma makes substring throw, and the exception reaches
	 * the catch in the login thread.
	 */
	private void SQLiteEquipmentAction(ArrayList<String> messageArrList) {
		List<Map<String, Object>> AllEquipmentList = new ArrayList<Map<String, Object>>();

		for (int i = 6; i < messageArrList.size(); i++) {
			String equipmentData = messageArrList.get(i);
			String equipmentName = equipmentData.substring(0,
					equipmentData.indexOf(","));
			String equipmentSn = equipmentData.substring(equipmentData
					.indexOf(",") + 1);

			// The first device becomes the selected one and is written to the header of the
			// equipment info screen.
			if (i == 6) {
				// 默认选中第一个设备
				MainTabFrame.locationEqtSn = equipmentSn;
				// 并将数据显示在设备界面顶部
				MainTabFrame.fragment_equipment_info.setName(equipmentName);
				MainTabFrame.fragment_equipment_info.setSn(equipmentSn);
			}
			// 查询数据，在用户登录成功后，执行数据与服务器的交互
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("equipment_name", equipmentName); // 设备名称
			item.put("equipment_sn", equipmentSn); // 设备序列号
			// These start as null and are filled in by comToServer when the server answers "403"
			// for this serial. Zoom starts at 14, and SWV and VIN start at "1".
			item.put("equipment_lat", null); // 纬度
			item.put("equipment_lng", null); // 经度
			item.put("equipment_speed", null);
			item.put("equipment_course", null);
			item.put("equipment_time", null);
			item.put("equipment_locType", null);
			item.put("equipment_power", null);
			item.put("equipment_state", null);
			item.put("equipment_status", null);
			item.put("equipment_zoom", 14); // 缩放级别
			// Fragment_equipment_control的界面数据
			item.put("equipment_phone", null);
			item.put("equipment_enableRailing", null);
			item.put("equipment_latRailing", null);
			item.put("equipment_lngRailing", null);
			item.put("equipment_radiusRailing", null);
			item.put("equipment_strTime", null);
			item.put("equipment_endTime", null);
			item.put("equipment_SWV", "1");
			item.put("equipment_VIN", "1");
			// 添加进全局变量中
			AllEquipmentList.add(item);
		}

		// 登陆成功，用户数据添加进全局变量，供设备界面及控制界面使用
		Fragment_equipment.AllEquipmentInfoList = null;
		// The list is replaced as a whole, so devices from an earlier login do not carry over.
		Fragment_equipment.AllEquipmentInfoList = AllEquipmentList;
	}

	/**
	 * 用户名及密码的合法性检查
	 */
	private boolean validate() {
		// 首先清空错误信息
		mInfoError.setText("");
		// 检查用户名以及密码
		String username = mEditTextUser.getText().toString();
		// The account must be non-empty, at most 20 characters, and use only bytes a-z (97-122),
		// A-Z (65-90), 0-9 (48-57) or '_' (95). For example, "user_1" passes, while "user-1" fails
		// at '-' (45).
		if (username.equals("")) {
			mInfoError.setText("请输入账户名！");
			return false;
		} else if (username.length() > 20) {
			mInfoError.setText("账户名长度不能高于20位！");
			return false;
		} else {
			byte[] bytes_user = username.getBytes();
			for (int i = 0; i < username.length(); i++) {
				// 数字:48-57 大写字母:65-90 小写字母：97-122
				if ((bytes_user[i] < 97 || bytes_user[i] > 122)
						&& (bytes_user[i] < 65 || bytes_user[i] > 90)
						&& (bytes_user[i] < 48 || bytes_user[i] > 57)
						&& (bytes_user[i] != 95)) {
					// 不是字母，数字，下划线
					mInfoError.setText("请检查账户名，只能包含字母、数字和下划线");
					return false;
				}
			}
		}
		// The password must be non-empty and at most 10 characters, and unlike the account it has
		// no underscore exception. "abc12" passes; "abc_1" fails at byte 95.
		String password = mEditTextPwd.getText().toString();
		if (password.equals("")) {
			mInfoError.setText("请输入密码");
			return false;
		} else if (password.length() > 10) {
			mInfoError.setText("密码长度不能高于10位！");
			return false;
		} else {
			byte[] bytes_pwd = password.getBytes();
			for (int i = 0; i < password.length(); i++) {
				// 数字:48-57 大写字母:65-90 小写字母：97-122
				if ((bytes_pwd[i] < 97 || bytes_pwd[i] > 122)
						&& (bytes_pwd[i] < 65 || bytes_pwd[i] > 90)
						&& (bytes_pwd[i] < 48 || bytes_pwd[i] > 57)) {
					// 不是字母，数字
					mInfoError.setText("请重新输入密码，只能包含字母、数字！");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * For each device in AllEquipmentInfoList, in order, opens a fresh socket, sends "#306#sn#"
	 * and reads one line. On a "403" reply, fields 1 to 19 are written into the map that
	 * Fragment_equipment.findEquipmentLoc returns for that serial. A failure on one device posts
	 * code 0, which only dismisses the dialog, and the loop moves on to the next device.
	 */
	void comToServer() {
		// 创建线程，更新所有定位器数据
		new Thread() {
			ArrayList<String> messageArrList;
			Socket socket = null;

			public void run() {
				for (int i = 0; i < Fragment_equipment.AllEquipmentInfoList
						.size(); i++) {
					try {
						socket = new Socket(getActivity().getString(
								R.string.SERVER_IP), CommunicationToServer.port);
						socket.setSoTimeout(1000);
						PrintWriter printWriter = new PrintWriter(
								socket.getOutputStream(), true);
						BufferedReader bufferedReader = new BufferedReader(
								new InputStreamReader(socket.getInputStream()));

						// 获得每个定位器的实时数据
						Map<String, Object> item = Fragment_equipment.AllEquipmentInfoList
								.get(i);
						String out = "#306#" + item.get("equipment_sn").toString() + "#";

						printWriter.println(out);
						// 读取服务器返回数据
						String result = bufferedReader.readLine();
						// A null reply or any code other than "403" leaves that device's map
						// unchanged.
						if (result != null) {
							// 对数据进行解析
							messageArrList = DataParser.parse(result);
							if (messageArrList.get(0).equals("403")) {
								String equipment_sn = messageArrList.get(1);
								Map<String, Object> equipmentLoc = Fragment_equipment
										.findEquipmentLoc(equipment_sn);
								// 将每个终端的信息存入到Map
								equipmentLoc.put("equipment_sn",
										messageArrList.get(1));
								equipmentLoc.put("equipment_lat",
										messageArrList.get(2));
								equipmentLoc.put("equipment_lng",
										messageArrList.get(3));
								equipmentLoc.put("equipment_speed",
										messageArrList.get(4));
								equipmentLoc.put("equipment_course",
										messageArrList.get(5));
								equipmentLoc.put("equipment_time",
										messageArrList.get(6));
								equipmentLoc.put("equipment_locType",
										messageArrList.get(7));
								equipmentLoc.put("equipment_power",
										messageArrList.get(8));
								equipmentLoc.put("equipment_state",
										messageArrList.get(9));
								equipmentLoc.put("equipment_status",
										messageArrList.get(10));
								// Fragment_equipment_control的界面数据
								equipmentLoc.put("equipment_phone",
										messageArrList.get(11));
								// Reply order differs from the map's key order: index 12 is
								// enableRailing, 13 SWV and 14 VIN, and only then come railing
								// lat, lng and radius at 15 to 17 and the start and end times at
								// 18 and 19.
								equipmentLoc.put("equipment_enableRailing",
										messageArrList.get(12));
								equipmentLoc.put("equipment_SWV",
										messageArrList.get(13));
								equipmentLoc.put("equipment_VIN",
										messageArrList.get(14));
								equipmentLoc.put("equipment_latRailing",
										messageArrList.get(15));
								equipmentLoc.put("equipment_lngRailing",
										messageArrList.get(16));
								equipmentLoc.put("equipment_radiusRailing",
										messageArrList.get(17));
								equipmentLoc.put("equipment_strTime",
										messageArrList.get(18));
								equipmentLoc.put("equipment_endTime",
										messageArrList.get(19));
							}
						}
					} catch (Exception e) {
						// 服务器连接失败或读取时间超时
						Message msg = new Message();
						msg.what = 0;
						handler.sendMessage(msg);
						e.printStackTrace();
					} finally {
						CommunicationToServer.close(socket);
					}
				}
			}
		}.start();
	}
}
