/*
 * Shows and edits the electronic fence of the vehicle whose SN is in MainTabFrame.locationEqtSn.
 * When the activity is created, it reads the fence fields from the shared equipment list, fills
 * the labels and seek bar, and draws a marker and a circle on the Baidu map. A map tap moves the
 * centre, the seek bar sets the radius, and the time pickers set the start and end times; each of
 * these updates the string fields and marks the fence as changed. The enable row and the set
 * button each send one "#"-separated command over a socket on a worker thread. The handler turns
 * the numeric reply codes into toasts, writes confirmed values back to the shared list, refreshes
 * the view and dismisses the progress dialog.
 */
package com.telnonix.EVLocSys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Map;

public class Fragment_railing extends Fragment implements View.OnClickListener {

	private View rootView;
	private SeekBar seekBar;
	private TextView textViewEnable;
	private TableRow tableRowEnable;
	private Button buttonStartTime;
	private Button buttonEndTime;
	private Button buttonRadius;
	private Button buttonSet;
	
	private ProgressDialog progressDialog;
	
	
	/**
	 * Fence state as strings: enableRailing is "0" for off and anything else for on, the times are
	 * "HHmm", lat_r and lng_r are GPS decimal degrees, and radius_r is metres.
	 */
	private String eqtSn;
	private String enableRailing;
	private String strTime_r;
	private String endTime_r;
	private String lng_r;
	private String lat_r;
	private String radius_r;
	
	@SuppressLint("SimpleDateFormat")
	static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	
	static MapView mMapView = null;
	BaiduMap mBaiduMap;
	MapStatus mMapStatus = null;
	BitmapDescriptor bdPoint = BitmapDescriptorFactory
			.fromResource(R.drawable.pin_red);
	/**
	 * Fence centre in map coordinates; it must be set before showMapPointCircle runs.
	 */
	LatLng locationPoint = null;
	
	/**
	 * Gates the set button; map taps, seek bar drags and confirmed time picks set it, and only a
	 * code 21 reply clears it.
	 */
	private boolean isValueChanged = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		rootView = inflater.inflate(R.layout.fragment_railing, container,
				false);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 获得控件的ID
		textViewEnable = (TextView) getView().findViewById(R.id.railing_enable_text);
		tableRowEnable = (TableRow) getView().findViewById(R.id.railing_enable_row);
		
		buttonStartTime = (Button) getView().findViewById(R.id.railing_start_time);
		buttonEndTime = (Button) getView().findViewById(R.id.railing_end_time);
		buttonRadius = (Button) getView().findViewById(R.id.railing_radius);
		buttonSet = (Button) getView().findViewById(R.id.railing_set_button);
		seekBar = (SeekBar) getView().findViewById(R.id.railing_seekBar);
		
		mMapView = (MapView) getView().findViewById(R.id.railing_mapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setOnMapClickListener(mapClickListener);
		
		//给控件注册点击事件
		tableRowEnable.setOnClickListener(this);
		buttonStartTime.setOnClickListener(this);
		buttonEndTime.setOnClickListener(this);
		buttonSet.setOnClickListener(this);
		// Progress 0..196 maps to radius (progress+4)*50, that is 200..10000 m.
		seekBar.setMax(196);
		// 设置主界面上的标题、功能图标及背景
		MainTabFrame.mainTabTitleTextView.setText(R.string.equipment_info_railing);
		MainTabFrame.mainTabLeftImageView.setVisibility(View.VISIBLE);
		MainTabFrame.mainTabRightImageView.setVisibility(View.INVISIBLE);
		MainTabFrame.mainTabLeftImageView.setImageResource(R.drawable.back);
		MainTabFrame.mainTabRightImageView.setImageResource(R.drawable.refresh);
		
		// 初始化界面显示
		refreshView();
		// Runs after refreshView because that call loads lat_r, lng_r and radius_r from the shared
		// map.
		showMapPoint(lat_r, lng_r, Integer.valueOf(radius_r));

	}

	private void refreshView() {
		eqtSn = MainTabFrame.locationEqtSn;
		// 根据车辆SN，找到对应车辆的状态信息
		Map<String, Object> eqtInfo = Fragment_equipment.findEquipmentLoc(eqtSn);

		// 从车辆信息中获取围栏的各个值
		enableRailing = eqtInfo.get("equipment_enableRailing").toString();
		lat_r = eqtInfo.get("equipment_latRailing").toString();
		lng_r = eqtInfo.get("equipment_lngRailing").toString();
		// The times must be at least four characters, "HHmm"; for example, "0830" is shown as "开始
		// 08:30".
		strTime_r = eqtInfo.get("equipment_strTime").toString();
		endTime_r = eqtInfo.get("equipment_endTime").toString();
		radius_r = eqtInfo.get("equipment_radiusRailing").toString();

		// 设置页面车辆围栏信息
		if (enableRailing.equals("0"))
			textViewEnable.setText("未启用");
		else
			textViewEnable.setText("启用");
		
		buttonStartTime.setText("开始 " +strTime_r.substring(0, 2)+ ":"+strTime_r.substring(2, 4));
		buttonEndTime.setText("结束 " +endTime_r.substring(0, 2)+ ":"+endTime_r.substring(2, 4));
		buttonRadius.setText(radius_r + " 米");
		// Inverse of the seek formula: 500 m gives 500/50-4 = 6. The listener is attached only
		// after setProgress, so on the first call no circle is drawn while locationPoint is still
		// null. On later calls the listener is already attached, so a changed progress redraws the
		// circle.
		seekBar.setProgress(Integer.valueOf(radius_r)/50-4);
		seekBar.setOnSeekBarChangeListener(seekListener);


	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.railing_enable_row:
		{
			// 车辆围栏启用/禁用的指令
			String command = "#315#" + eqtSn + "#";
			String info = null;
			TextView text = new TextView(getActivity());
			text.setText(R.string.railing_description);
			if (enableRailing.equals("0"))
			{
				info = "确定启用电子围栏报警功能？";
				command += "Enable#";
			}
			else
			{
				info = "确定关闭电子围栏报警功能？";
				command += "Disable#";
			}
			// Copied to a final local so the dialog's anonymous listener can capture it.
			final String out = command;
			new AlertDialog.Builder(getActivity())
			.setTitle(info).setView(text)
			.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							comToServerEnableRailing(out);
		
						}
					}).setNegativeButton(R.string.button_cancel, 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which){}	
		}).show();
			break;
		}
		case R.id.railing_start_time:
			selectTimeAction(true);
			break;
		case R.id.railing_end_time:
			selectTimeAction(false);
			break;
		case R.id.railing_set_button:
		{
			if(isValueChanged){
				// 对车辆围栏的指令
				progressDialog = ProgressDialog.show(getActivity(),
						null, "正在设置，请稍后");

				// Field order is lng before lat, then radius and the two "HHmm" times, each
				// followed by "#".
				String command = "#314#" + eqtSn + "#"
						+ lng_r + "#" + lat_r + "#"
						+ radius_r + "#" + strTime_r
						+ "#" + endTime_r + "#";
				
				comToServerSetRailingInfo(command);
			}
			else{
				showToast("围栏信息未更改");
				
			}
			break;
		}
		}
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		// Codes: 11 means the enable toggle was confirmed, 21 means the fence settings were
		// confirmed, 12 means connecting or reading failed, and 13 means the server reported
		// failure or sent an unknown reply.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 11:
				showToast("设置成功！");
				int index = Fragment_equipment.findEquipmentIndex(eqtSn);
				Map<String, Object> eqtInfo = Fragment_equipment
						.findEquipmentLoc(eqtSn);
				// The server confirmed the opposite of the current state, so the stored flag is
				// flipped, and refreshView then relabels from it.
				if (enableRailing.equals("0"))
					eqtInfo.put("equipment_enableRailing", "1");
				else
					eqtInfo.put("equipment_enableRailing", "0");
				Fragment_equipment.AllEquipmentInfoList.set(index, eqtInfo);
				refreshView();
				break;
			case 12:
				showToast("网络不给力哦");
				break;
			case 13:
				showToast("设置失败，请重试");
				break;
			case 21:
				showToast("设置成功！");
				int indexRailing = Fragment_equipment.findEquipmentIndex(eqtSn);
				Map<String, Object> eqtInfoRailing = Fragment_equipment
						.findEquipmentLoc(eqtSn);
				// Only now, after the server accepted them, do the edited values enter the shared
				// equipment map.
				eqtInfoRailing.put("equipment_lngRailing", lng_r);
				eqtInfoRailing.put("equipment_latRailing", lat_r);
				eqtInfoRailing.put("equipment_radiusRailing",radius_r);
				eqtInfoRailing.put("equipment_strTime", strTime_r);
				eqtInfoRailing.put("equipment_endTime", endTime_r);
				Fragment_equipment.AllEquipmentInfoList.set(indexRailing, eqtInfoRailing);
				isValueChanged = false;
				refreshView();
				break;
			default:
				break;
			}
			// Both send paths open progressDialog before starting their thread, so every code,
			// including 12 and 13, closes it here.
			progressDialog.dismiss();
		};
	};

	private void comToServerEnableRailing(final String command) {

		// Shown on the calling thread before the worker starts; the handler dismisses it.
		progressDialog = ProgressDialog
				.show(getActivity(), null,
						"正在设置，请稍后");

		new Thread() {

			Socket socket = null;

			@Override
			public void run() {

				try {

					// Host comes from a string resource and port from CommunicationToServer;
					// getActivity() is called on the worker thread.
					socket = new Socket(getActivity().getString(
							R.string.SERVER_IP), CommunicationToServer.port);
					socket.setSoTimeout(1000);
					// Auto-flush is on, so println sends the command before the blocking readLine.
					PrintWriter printWriter = new PrintWriter(
							socket.getOutputStream(), true);
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(
									socket.getInputStream()));

					printWriter.println(command);

					// readLine returns null when the server closes without replying. equals then
					// throws, and the catch reports code 12. A read that exceeds the 1000 ms
					// timeout also lands in the catch. A reply matching neither expected line
					// is reported as a failure, code 13.
					String inf = bufferedReader.readLine();
					if (inf.equals("#401" + "#Success#")) {

						Message msg = new Message();
						msg.what = 11;
						handler.sendMessage(msg);
					} else if (inf.equals("#401" + "#Failure#")) {

						Message msg = new Message();
						msg.what = 13;
						handler.sendMessage(msg);
					} else { // 无法识别的回复

						Message msg = new Message();
						msg.what = 13;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = 12;
					handler.sendMessage(msg);
					e.printStackTrace();
				} finally {
					// Runs on success, failure and exception alike, so the socket is closed in
					// every outcome.
					CommunicationToServer.close(socket);
				}

			}

		}.start();

	}
	
	/**
	 * Uses the same exchange as comToServerEnableRailing but reports success as code 21. It opens
	 * no progress dialog of its own.
	 */
	private void comToServerSetRailingInfo(final String command) {

		new Thread() {

			Socket socket = null;

			@Override
			public void run() {

				try {

					socket = new Socket(getActivity().getString(
							R.string.SERVER_IP), CommunicationToServer.port);
					socket.setSoTimeout(1000);
					PrintWriter printWriter = new PrintWriter(
							socket.getOutputStream(), true);
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(
									socket.getInputStream()));

					printWriter.println(command);

					// As in the enable path, a null reply or a read timeout ends in the catch with
					// code 12.
					String inf = bufferedReader.readLine();
					if (inf.equals("#401" + "#Success#")) {

						Message msg = new Message();
						msg.what = 21;
						handler.sendMessage(msg);
					} else if (inf.equals("#401" + "#Failure#")) {

						Message msg = new Message();
						msg.what = 13;
						handler.sendMessage(msg);
					} else { // 无法识别的回复

						Message msg = new Message();
						msg.what = 13;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = 12;
					handler.sendMessage(msg);
					e.printStackTrace();
				} finally {
					CommunicationToServer.close(socket);
				}

			}

		}.start();

	}

	/****************************************************************************************/
	/* 地图点击监听器 */
	BaiduMap.OnMapClickListener mapClickListener = new BaiduMap.OnMapClickListener(){

		@Override
		public void onMapClick(LatLng latLng) {
			// A tap alone counts as a change, even if the point is not moved far.
			isValueChanged = true;
			// The clicked point is already a map point, so it is drawn as it is, and later circle
			// redraws from the seek bar center on it too.
			locationPoint = latLng;
			showMapPointCircle(Integer.valueOf(radius_r));
			
			LatLng latLng_bd = new LatLng(latLng.latitude,latLng.longitude);
			CoordinateConverter converter = new CoordinateConverter();
			converter.from(CoordinateConverter.CoordType.GPS);
			// 待转换坐标
			converter.coord(latLng_bd);
			latLng_bd = converter.convert();
			// 反推出点击位置对应的GPS坐标
			lat_r = String.valueOf(2*latLng.latitude-latLng_bd.latitude);
			lng_r = String.valueOf(2*latLng.longitude-latLng_bd.longitude);
		
		}
		
		@Override
		public boolean onMapPoiClick(MapPoi mapPoi) {
			
			// Taps on points of interest do not move the fence.
			return false;
		}
		
	};
	
	
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
	{

		@Override
		public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser)
		{
			// 半径从200米起，每档50米
			radius_r = String.valueOf((progress+4)*50);
			buttonRadius.setText(radius_r + " 米");
			// At the top step, 196, this gives (196+4)*50 = 10000 m.
			showMapPointCircle((progress+4)*50);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
			// Only a user drag calls this; setProgress from refreshView does not mark the fence as
			// changed.
			isValueChanged = true;
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
		}
	};


	/**
	 * 在地图上显示定位点,并显示以定位点为中心的圆形围栏
	 * @param radius
	 *            围栏半径（米）
	 */
	private void showMapPointCircle(int radius){
		
		// The first draw starts at zoom 12; later draws keep the user's current zoom and only move
		// the centre.
		if (mMapStatus == null)
		{
			// 设置中心点为当前定位点
			mMapStatus = new MapStatus.Builder().target(locationPoint).zoom(12f)
					.build();
		} else
		{
			mMapStatus = new MapStatus.Builder().target(locationPoint)
					.zoom(mBaiduMap.getMapStatus().zoom).build();
		}
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		mBaiduMap.setMapStatus(mMapStatusUpdate);
				
		// Clearing first leaves exactly one marker and one circle on the map after each redraw.
		mBaiduMap.clear();// 清空地图
		OverlayOptions ooA = new MarkerOptions().position(locationPoint)
				.icon(bdPoint).zIndex(1).draggable(true).draggable(false);

		mBaiduMap.addOverlay(ooA);
		
		//圆形围栏
		OverlayOptions ooCircle = new CircleOptions().fillColor(0xADD8E680)
				.center(locationPoint).stroke(new Stroke(1, 0xADD8E600))
				.radius(radius);
		mBaiduMap.addOverlay(ooCircle);
	}
	/**
	 * 在地图上显示定位点
	 * @param latFromServer
	 *            定位点纬度
	 * @param lngFromServer
	 *            定位点经度
	 * @param radius
	 *            围栏半径（米）
	 */
	private void showMapPoint(String latFromServer, String lngFromServer,int radius) {
		// Values stored on the server are GPS coordinates. They are converted to map coordinates
		// for drawing, which is the reverse of the derivation in onMapClick. parseDouble throws on
		// non-numeric text.
		LatLng point = new LatLng(Double.parseDouble(latFromServer),
				Double.parseDouble(lngFromServer));
		CoordinateConverter converter = new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.GPS);
		// 待转换坐标
		converter.coord(point);
		locationPoint = converter.convert();
		
		
		showMapPointCircle(radius);
		
	}

	
	private void showToast(String msg) {
		Toast toast = Toast.makeText(getActivity(), msg,
				Toast.LENGTH_SHORT);
		// Centred so the message is not hidden behind the bottom of the screen.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	private void selectTimeAction(final boolean isStart) {
		int hour, minute;
		if (isStart) {
			// Reads the time back from the label, such as "开始 08:30": the hour is at characters
			// 3-5 and the minute at 6-8. This relies on the "label HH:mm" format written by
			// refreshView and by the dialog below.
			hour = Integer.valueOf(buttonStartTime.getText().toString().substring(3, 5));
			minute = Integer.valueOf(buttonStartTime.getText().toString().substring(6, 8));
		} else {
			hour = Integer.valueOf(buttonEndTime.getText().toString().substring(3, 5));
			minute = Integer.valueOf(buttonEndTime.getText().toString().substring(6, 8));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		LinearLayout layout = (LinearLayout) getActivity()
				.getLayoutInflater().inflate(R.layout.timepicker_dialog,
						null);
		final TimePicker timePicker = (TimePicker) layout
				.findViewById(R.id.timepicker);
		timePicker.setIs24HourView(true);

		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);

		builder.setView(layout);
		if (isStart) {
			builder.setTitle("请选择起始时间");
		} else {
			builder.setTitle("请选择结束时间");
		}
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						int hour = timePicker.getCurrentHour();
						int minute = timePicker
								.getCurrentMinute();

						String hh, mm;

						// Zero-padding keeps the "HHmm" form that refreshView slices; for example,
						// 7:05 becomes "0705".
						if (hour < 10)
							hh = "0" + hour;
						else
							hh = "" + hour;

						if (minute < 10)
							mm = "0" + minute;
						else
							mm = "" + minute;
						if (isStart) {
							buttonStartTime.setText("开始 " + hh + ":" + mm);
							strTime_r = hh + mm;
						} else {
							buttonEndTime.setText("结束 "  + hh + ":" + mm);
							endTime_r = hh + mm;
						}
						// Set only when OK is pressed; cancelling leaves the fields and the flag
						// unchanged.
						isValueChanged = true;
					}
				});

		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		builder.create().show();
	}


	
}
