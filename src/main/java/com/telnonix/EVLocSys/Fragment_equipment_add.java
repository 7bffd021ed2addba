/*
 * Registers a new device for the logged-in user by its serial number. onActivityCreated wires the
 * serial row and the OK and cancel buttons, and fills the user label from the information
 * fragment. Tapping the serial row opens the capture activity, and onResume copies any stored
 * serial into the text field. On OK, validate checks the serial, then a background thread sends a
 * #304 request over a socket and reports the outcome to handler as a message code. The handler
 * dismisses the progress dialog and either appends the device to the shared equipment list or
 * shows a toast.
 */
package com.telnonix.EVLocSys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zf.myzxing.CaptureActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Fragment_equipment_add extends Fragment implements View.OnClickListener {
	private View rootView;
	public TextView mTextViewUser = null;
	private TextView mTextViewSn = null;
	private Button mButtonAdd = null;
	private Button mButtonCancel = null;
	private TableRow mSnTableRow = null;
	private String name = "NEW";
	private String sn = "";
	private String style = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Parsed fields of the reply, shared between threads: the worker thread writes them before it
	 * sends its message, and handler reads them when code 11 arrives.
	 */
	static ArrayList<String> data;

	public String getSn() {
		return this.sn;
	}

	public void setSn(String Sn) {
		this.sn = Sn;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		rootView = inflater.inflate(R.layout.fragment_equipment_add,
				container, false);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mTextViewUser = (TextView) getView().findViewById(
				R.id.equipment_add_user);
		mTextViewSn = (TextView) getView().findViewById(R.id.equipment_param_sn);
		mButtonAdd = (Button) getView().findViewById(R.id.button_equipment_add_ok);
		mButtonCancel = (Button) getView().findViewById(
				R.id.button_equipment_add_cancel);
		mSnTableRow = (TableRow) getView().findViewById(R.id.equipment_add_sn_row);
		mTextViewSn.setText("");
		mTextViewUser.setText(MainTabFrame.fragment_information
				.getLoginUserName());
		String Name;
		// The placeholder name counts existing entries: with three devices listed it becomes
		// NEW_3, and it is NEW_0 when the list is null, as it is after logout.
		if (Fragment_equipment.AllEquipmentInfoList == null)
			Name = "NEW" + "_0";
		else
			Name = "NEW" + "_"
					+ Integer
							.toString(Fragment_equipment.AllEquipmentInfoList
									.size());
		setName(Name);

		mSnTableRow.setOnClickListener(this);
		mButtonAdd.setOnClickListener(this);
		mButtonCancel.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the return from the capture activity, so a serial stored
		// through setSn is shown then; an empty stored value leaves the field unchanged.
		if (!getSn().equals("")) {
			mTextViewSn.setText(getSn());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// No result is requested from the capture activity here; the field is filled from the
		// stored serial in onResume.
		case R.id.equipment_add_sn_row:
			Intent openCameraIntent = new Intent(getActivity(),
					CaptureActivity.class);
			startActivity(openCameraIntent);
			break;
		case R.id.button_equipment_add_ok:
			if (validate()) {
				// The keyboard is hidden only when some view holds focus, because getCurrentFocus
				// returns null otherwise.
				if (getActivity().getCurrentFocus() != null) {
					((InputMethodManager) getActivity().getSystemService(
							Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
							getActivity().getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// The dialog stays up until handler receives the worker's message and dismisses
				// it.
				progressDialog =  ProgressDialog.show(getActivity(), null, "设备添加中，请稍候");
				new Thread() {
						 Socket socket = null;

						 @Override
						 public void run() {
							 try {
								 socket = new Socket(
										 getActivity().getString(R.string.SERVER_IP), CommunicationToServer.port);
								 // With a 1000 ms read timeout, a server that stays silent for a
								 // second makes readLine throw, which lands in the catch as code
								 // 12, as does any failure to connect.
								 socket.setSoTimeout(1000);
								 PrintWriter out = new PrintWriter(
										 socket.getOutputStream(), true);
								 BufferedReader in = new BufferedReader(
										 new InputStreamReader(socket.getInputStream()));
								 String id = MainTabFrame.fragment_information.getLoginUserId();
								 // Example: user id 7 and serial S give "#304#7#S#"; println adds
								 // the line end and the autoflush writer sends it at once.
								 String request = "#304#" + id + "#" + mTextViewSn.getText().toString() + "#";
								 out.println(request);
								 // If the server closes the stream without sending a line, reply
								 // is null and the equals call below throws, so that case also
								 // ends as code 12.
								 String reply = in.readLine();
								 // The two fixed error replies are compared as whole strings. Any
								 // other reply is parsed, and only a first field of "407" counts
								 // as success; the rest is reported as code 13.
								 if (reply.equals("#401#Failure#")) {
									 Message msg = new Message();
									 msg.what = 13;
									 handler.sendMessage(msg);
								 } else if (reply.equals("#405#EqtSnWrong#")) {
									 Message msg = new Message();
									 msg.what = 14;
									 handler.sendMessage(msg);
								 } else {
									 Fragment_equipment_add.data = DataParser.parse(reply);
									 if (Fragment_equipment_add.data.get(0).equals("407")) {
										 Message msg = new Message();
										 msg.what = 11;
										 handler.sendMessage(msg);
									 } else {
										 Message msg = new Message();
										 msg.what = 13;
										 handler.sendMessage(msg);
									 }
								 }
							 } catch (Exception e) {
								 Message msg = new Message();
								 msg.what = 12;
								 handler.sendMessage(msg);
								 e.printStackTrace();
							 } finally {
								 // Runs on success and on every failure path, handing over the
								 // socket even when it is still null because the connect failed.
								 CommunicationToServer.close(socket);
							 }
						 }
					 }.start();
			}
			break;
		case R.id.button_equipment_add_cancel:
			// Clears the name, the field and the stored serial, so a later resume shows an empty
			// serial, then returns to the equipment view.
			setName("");
			mTextViewSn.setText("");
			setSn("");
			MainTabFrame.gotoEquipmentView();
			break;
		}
	}

	/**
	 * Checks run in order: serial already listed, empty, length other than 32, then any character
	 * outside A–Z and 0–9. The first failing check shows its toast and returns false. Example: a
	 * 32-character serial with one lower-case letter passes the length check but fails the byte
	 * scan.
	 */
	private boolean validate() {
		boolean flag = false;
		String sn = mTextViewSn.getText().toString();
		if (Fragment_equipment.findEquipmentLoc(sn) != null) {
			Toast toast = Toast.makeText(getActivity(), "该设备已添加！",
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			if (sn.equals("")) {
				Toast toast = Toast.makeText(getActivity(), "请输入设备序列号！",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else if (sn.length() != 32) {
				Toast toast = Toast.makeText(getActivity(), "序列号格式错误，请重试！",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				// only upper-case letters and digits are accepted
				byte[] strbyte = sn.getBytes();
				for (int i = 0; i < sn.length(); i++) {
					// 65–90 and 48–57 are the ASCII codes of A–Z and 0–9; a non-ASCII character
					// encodes to bytes of 0x80 or more, which are negative as Java bytes and so
					// fail.
					if (!((strbyte[i] >= 65 && strbyte[i] <= 90) || (strbyte[i] >= 48 && strbyte[i] <= 57))) {
						Toast toast = Toast.makeText(getActivity(), "序列号格式错误，请重试！",Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return flag;
					}
				}
				flag = true;
			}
		}
		return flag;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String Name) {
		this.name = Name;
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Every code dismisses the dialog first, since the worker sends one message per
			// attempt.
			progressDialog.dismiss();
			Toast toast;
			switch (msg.what) {
			case 11: {
				// Fields 1–10 of the reply become the entry's values. The serial comes from the
				// text field, zoom is always the integer 14, and SWV and VIN start at "1" as on
				// login. As on login, every device's status (#306) is then fetched and stored,
				// which brings this one's SIM number and geofence.
				Map<String, Object> eqtInfo = new HashMap<String, Object>();
				eqtInfo.put("equipment_name", data.get(1));
				eqtInfo.put("equipment_sn", mTextViewSn.getText().toString());
				eqtInfo.put("equipment_lat", data.get(2));
				eqtInfo.put("equipment_lng", data.get(3));
				eqtInfo.put("equipment_speed", data.get(4));
				eqtInfo.put("equipment_course", data.get(5));
				eqtInfo.put("equipment_time", data.get(6));
				eqtInfo.put("equipment_locType", data.get(7));
				eqtInfo.put("equipment_power", data.get(8));
				eqtInfo.put("equipment_state", data.get(9));
				eqtInfo.put("equipment_status", data.get(10));
				eqtInfo.put("equipment_zoom", 14);
				eqtInfo.put("equipment_SWV", "1");
				eqtInfo.put("equipment_VIN", "1");

				// The list is null after logout or before any device was loaded, so it is created
				// before the first add.
				if (Fragment_equipment.AllEquipmentInfoList == null) {
					Fragment_equipment.AllEquipmentInfoList = new ArrayList<Map<String, Object>>();
				}
				Fragment_equipment.AllEquipmentInfoList.add(eqtInfo);
				MainTabFrame.fragment_login.comToServer();
				MainTabFrame.gotoEquipmentView();
			}
				break;
			case 12:
				toast = Toast.makeText(getActivity(), "网络不给力哦", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			case 13:
				toast = Toast.makeText(getActivity(), "服务器繁忙，请稍候重试", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			case 14:
				toast = Toast.makeText(getActivity(), "该序列号不存在，请确认后重试", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			}
		}
	};
}
