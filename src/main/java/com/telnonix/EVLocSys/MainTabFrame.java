/*
 * Hosts one activity that swaps screens in a single fragment container and keeps app-wide state in
 * static fields that other classes read and write. onCreate looks up the banner and tab views,
 * shows the login screen, opens the database and loads a saved push registration ID. Each goto
 * method sets the tab icons, the title and sometimes currentContainer, then replaces the container
 * and adds a back-stack entry. onClick uses currentContainer to decide what the banner buttons do.
 * Once started, a repeating runnable sends the push ID and polls the server for each device,
 * writing the replies into the shared equipment list.
 */
package com.telnonix.EVLocSys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Nearly all fields and navigation methods are static, so they hold the views, fragments and
 * manager of the most recently created instance. onCreate, and initView inside it, must run before
 * any goto method or clearSelected is called.
 */
@SuppressWarnings("deprecation")
public class MainTabFrame extends FragmentActivity implements View.OnClickListener {
	/**
	 * Replaced by the polling thread with each parsed reply; element 0 is the command code and
	 * element 1 the device serial.
	 */
	public static ArrayList<String> data;  //最近一次从服务器接收的指令数组
	/**
	 * Each fragment is created the first time its goto method runs, or in onCreate, and is then
	 * reused, so a screen keeps one instance across navigations.
	 */
	public static Fragment_equipment fragment_equipment = null;
	public static Fragment_localizer fragment_localizer = null;
	public static Fragment_information fragment_information = null;
	public static Fragment_login fragment_login = null;
	public static Fragment_regist fragment_regist = null;
	public static Fragment_equipment_add fragment_equipment_add = null;
	public static Fragment_equipment_info fragment_equipment_info = null;
	public static Fragment_modify_password fragment_modify_password = null;
	public static Fragment_sound fragment_sound = null;
	public static Fragment_railing fragment_railing = null;
	public static Fragment_message fragment_message = null;
	public static Fragment_help fragment_help = null;
	/**
	 * Every goto method reassigns this field and commits the new transaction once.
	 */
	public static FragmentTransaction fragmentTransaction = null;  
	public static FragmentManager fragmentManager = null; 
	
	/**
	 * Banner views shared with the static navigation methods; onClick decides what the left and
	 * right images do by reading currentContainer.
	 */
	public static TextView mainTabTitleTextView = null;
	public static ImageView mainTabLeftImageView = null;
	public static ImageView mainTabRightImageView = null;
	/**
	 * Tab icons switch between on and off drawables; clearSelected turns all four off and each
	 * goto method then turns its own icon on.
	 */
	private static ImageView equipmentImageView = null;
	private static ImageView localizerImageView = null;
	private static ImageView messageImageView = null;
	private static ImageView informationImageView = null;

	/**
	 * Only the message, localizer, sound, railing and equipment-info goto methods write this
	 * field; the other goto methods leave the previous value. It stays null until one of those
	 * five runs.
	 */
	private static String currentContainer = null; //当前页面容器名称
	
	/**
	 * Controls whether linkServerRunnable does any network work and whether the information tab
	 * opens the account screen or the login screen.
	 */
	public static boolean isLoginSuccess = false;  //是否登录到服务器成功
	public static boolean isAutoLogin = true;  //是否自动登录
	public static DBAdapter databaseAdapter = null;   //数据库访问
	
	public static String loginTime = null;  //登录到系统的时间
	public static String locationEqtSn = null;   //设备在定位页标注的设备编号
	
	static ArrayList<Float> mapZoomList = new ArrayList<Float>();  //设备位置地图缩放级别列表
	
	/**
	 * Used only by startFreshData for the first delayed post; every later repeat goes through
	 * handler.
	 */
	public static Handler timer = new Handler();
	/**
	 * 60000 ms gives one polling pass per minute.
	 */
	static int INTERVAL = 60000;  //定时器发送的指令间隔，单位：毫秒
	
	/**
	 * True only between onResume and onPause, so other code can tell whether this activity is in
	 * front.
	 */
	public static boolean isForeground = false;
	
	/**
	 * Assigned at the end of onCreate; saveData writes nothing while this is null, and the polling
	 * threads read the server address through it.
	 */
	public static Context context = null;
	public static String RegistrationID = null;  //推送消息注册ID
	/**
	 * Set to true only when the server answers the registration message with exactly
	 * "#401#Success#"; until then each pass sends the ID again.
	 */
	public static boolean isRegistrationIDSend = false;  //是否向服务器发送了设备推送ID
	public static boolean isPushUnread = false;   //是否有未读的推送消息
	public static String LoginedUserID = null;
	
	/**
	 * Each run only starts background threads and reschedules itself, so socket work never blocks
	 * the handler's thread. When not logged in, it just reschedules.
	 */
	static Runnable linkServerRunnable = new Runnable() {  //定时与服务器交换数据的方法
	    public void run() {  
	    	if( isLoginSuccess ) {
	    		if( !isRegistrationIDSend && RegistrationID != null ) {  //如果尚未向服务器发送推送设备注册ID
	    			// Stores the ID on every unsent pass before the network call, so the saved
	    			// copy is current even when the send fails.
	    			saveData("JPushRegistrationID", RegistrationID);
	            	  new Thread() {
	                      Socket socket = null;
	                      public void run() {
                			try {
		                    	  // Opens a new socket for each request; the one-second read
		                    	  // timeout makes readLine throw instead of waiting forever on a
		                    	  // silent server.
		                    	  socket = new Socket(context.getString(R.string.SERVER_IP), CommunicationToServer.port); 
		                          socket.setSoTimeout(1000);
		                          PrintWriter out = new PrintWriter(socket.getOutputStream(), true);	
		                          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));	
		                          // Fields are separated by '#': command 312, user ID, push ID.
		                          // For user 7 and ID abc the line is "#312#7#abc#".
		                          String message = "#312#" + LoginedUserID + "#" + RegistrationID + "#";
		                          out.println(message);
		                          message = in.readLine();
		                          // Any other reply leaves the flag false, so the next pass tries
		                          // again.
		                          if( message.equals("#401#Success#") ) {
		                        	  isRegistrationIDSend = true;
		                          }
                			}catch(Exception ex) {
                				ex.printStackTrace();
                			}finally {
                				// Runs in finally so the socket is released after success, a
                				// timeout or any other exception.
                				CommunicationToServer.close(socket);
                			}
	                      }
	            	  }.start();	
	    		}
	    		// Skipped until the equipment list exists. The thread then walks the list by index
	    		// and reads its size on each step.
	    		if( Fragment_equipment.AllEquipmentInfoList != null ) {
	    			  new Thread() {
	                      Socket socket = null;
	                      public void run() {
	                    	  // Uses one socket per device inside the loop, so an error for one
	                    	  // serial is caught, reported and followed by the next device.
	                    	  for( int i=0; i < Fragment_equipment.AllEquipmentInfoList.size(); i++ ) {
	                    		  try {
		                    		  socket = new Socket(context.getString(R.string.SERVER_IP), CommunicationToServer.port); 
		                              socket.setSoTimeout(1000);
		                              PrintWriter out = new PrintWriter(socket.getOutputStream(), true);	
		                              BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));	
		                              Map<String,Object> map = Fragment_equipment.AllEquipmentInfoList.get(i);
		                              // The request is "#306#<sn>#". Only a reply whose first
		                              // field is "403" changes anything, with fields 1 to 19 in
		                              // the order written below, so such a reply needs at least 20
		                              // fields.
		                              String message = "#306#" + map.get("equipment_sn").toString() + "#";
		                              out.println(message);
		                              message = in.readLine();
		                              if( message != null ) {  //如果接受到设备数据包
			                        	  // Stores the parsed reply in the shared static data
			                        	  // field as well as using it here.
			                        	  data = DataParser.parse(message);  //将指令字符串转化为指令数组
		                            	  if( data.get(0).equals("403") ) {  //更新设备位置信息
		                            		  String equipmentSN = data.get(1);
		                            		  // The puts below change the map that
		                            		  // findEquipmentLoc returns in place, unlike
		                            		  // updateEqtInfo, which replaces the list element
		                            		  // with a new map.
		                            		  Map<String,Object> eqtInfo = Fragment_equipment.findEquipmentLoc(equipmentSN);
		                            		  eqtInfo.put("equipment_sn", data.get(1));
		                                      eqtInfo.put("equipment_lat", data.get(2));
		                                      eqtInfo.put("equipment_lng", data.get(3));
		                                      eqtInfo.put("equipment_speed", data.get(4));
		                                      eqtInfo.put("equipment_course", data.get(5));
		                                      eqtInfo.put("equipment_time", data.get(6));
		                                      eqtInfo.put("equipment_locType", data.get(7));
		                                      eqtInfo.put("equipment_power", data.get(8));
		                                      eqtInfo.put("equipment_state", data.get(9));
		                                      eqtInfo.put("equipment_status", data.get(10));
		                                      eqtInfo.put("equipment_phone", data.get(11));
		                                      eqtInfo.put("equipment_enableRailing", data.get(12));
		                                      eqtInfo.put("equipment_SWV", data.get(13));
		                                      eqtInfo.put("equipment_VIN", data.get(14));
		                                      eqtInfo.put("equipment_latRailing", data.get(15));
		                                      eqtInfo.put("equipment_lngRailing", data.get(16));
		                                      eqtInfo.put("equipment_radiusRailing", data.get(17));
		                                      eqtInfo.put("equipment_strTime", data.get(18));
		                                      eqtInfo.put("equipment_endTime", data.get(19));
		                            	  }
		                              }
	                    		  }catch(Exception ex) {
	                    			  // Sends one message with what 0x00 to handler for each
	                    			  // device whose exchange threw.
	                    			  Message msg = new Message();
	      	    					  msg.what = 0x00;
	      	    					  handler.sendMessage(msg);
	                    			  ex.printStackTrace();
	                    		  }finally {
	                    			  CommunicationToServer.close(socket);
	                    		  }
	                    	  }
	                      }
	            	  }.start();	
	    		}
	    	}
    	    // Reposts on handler rather than timer, so after the first tick the pass repeats every
    	    // INTERVAL until the process ends.
    	    handler.postDelayed(this, INTERVAL);  //间隔INTERVAL毫秒后再次执行自己
	    } 
	};  
	
	@SuppressLint("HandlerLeak")
	public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            }
        }
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must come before the next lines, which use the title view and the information icon that
		// initView looks up.
		initView();
		registerMessageReceiver();  //注册推送消息接收器
		mainTabTitleTextView.setText(R.string.title_Login);
		fragment_login = new Fragment_login();
		// Kept in a static field so the static goto methods can start transactions later.
		fragmentManager = getSupportFragmentManager();  
		fragmentTransaction = fragmentManager.beginTransaction(); 
		informationImageView.setImageResource(R.drawable.information_on);
		// Uses add without addToBackStack, so the login screen sits at the base of the container.
		fragmentTransaction.add(R.id.main_tab_container, fragment_login, "login_Fragment"); //加载登录界面
		fragmentTransaction.commit();
		
		databaseAdapter = new DBAdapter(this); //创建数据库
		// Created here so it already exists when the right banner button or gotoEquipmentInfoView
		// first uses it.
		fragment_equipment_info = new Fragment_equipment_info();
		
		//获取本地保存的推送消息注册ID
		SharedPreferences tempReader = this.getSharedPreferences("JPushRegistrationID", Context.MODE_PRIVATE);  
		// Replaces the field only if a stored ID exists; otherwise getString returns the current
		// value, which was passed as the default.
		RegistrationID = tempReader.getString("JPushRegistrationID", RegistrationID); 
		
		context = this;
	}
	
	/**
	 * 清楚所有被选标记
	 */
	public static void clearSelected(){
		// Hides both banner side buttons and sets every tab icon off; the caller then turns one
		// icon back on.
		mainTabLeftImageView.setVisibility(View.GONE);
		mainTabRightImageView.setVisibility(View.GONE);
		
		equipmentImageView.setImageResource(R.drawable.equipment_off);
		messageImageView.setImageResource(R.drawable.messagelist_off);
		informationImageView.setImageResource(R.drawable.information_off);
		localizerImageView.setImageResource(R.drawable.localizer_off);
	}
	
	/**
	 * 初始化视图
	 */
	private void initView(){
		// Stored in static fields so the static navigation methods can reach them without an
		// activity reference.
		mainTabTitleTextView = (TextView)findViewById(R.id.main_tab_banner_title);
		mainTabLeftImageView = (ImageView)findViewById(R.id.main_tab_banner_left_image);
		mainTabRightImageView = (ImageView)findViewById(R.id.main_tab_banner_right_image);
		
		equipmentImageView =(ImageView)findViewById(R.id.equipment_tab_btn);  	
		localizerImageView = (ImageView)findViewById(R.id.localizer_tab_btn);		
		messageImageView = (ImageView)findViewById(R.id.message_tab_btn);
		informationImageView = (ImageView)findViewById(R.id.information_tab_btn);
		

		// This activity is the only listener for all six views and tells them apart by id in
		// onClick.
		equipmentImageView.setOnClickListener(this);
		localizerImageView.setOnClickListener(this);
		messageImageView.setOnClickListener(this);
		informationImageView.setOnClickListener(this);	
		mainTabLeftImageView.setOnClickListener(this);
		mainTabRightImageView.setOnClickListener(this);
		
		// Both start hidden, and no code in this class sets them visible.
		mainTabLeftImageView.setVisibility(View.GONE);
		mainTabRightImageView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Tab buttons open their screens; the two banner images act according to the screen
		// recorded in currentContainer.
		switch(v.getId()){
			case R.id.main_tab_banner_left_image:
				// From the sound or railing screen the left button goes back to equipment info;
				// from anywhere else it opens the equipment list. For example, after
				// gotoRailingView the field is "fragment_railing", so a tap calls
				// gotoEquipmentInfoView.
				if( currentContainer.equals("fragment_sound") || currentContainer.equals("fragment_railing")){
					gotoEquipmentInfoView();
				}else{
					gotoEquipmentView();	
				}
				break;
			case R.id.main_tab_banner_right_image:
				// The three separate checks compare one value, so at most one matches; on any
				// other screen the right button does nothing.
				if( currentContainer.equals("fragment_equipment_info") ){
					fragment_equipment_info.refreshEquipmentData();
				}
				if( currentContainer.equals("fragment_message") ){
					fragment_message.refreshMessage();
				}
				if( currentContainer.equals("fragment_localizer") ){
					fragment_localizer.changeMapType();
				}
				break;
			case R.id.equipment_tab_btn:
				if(fragment_equipment == null){
					fragment_equipment = new Fragment_equipment();
				}
				gotoEquipmentView();
				break;
			case R.id.localizer_tab_btn:
				if(fragment_localizer == null){
					fragment_localizer = new Fragment_localizer();
				}
				gotoLocalizerView();
				break;
				
			case R.id.message_tab_btn:
				if(fragment_message == null){
					fragment_message = new Fragment_message();
				}
				gotoMessageView();
				break;
				
			case R.id.information_tab_btn:
				// After a successful login this tab opens the account screen; otherwise it opens
				// login.
				if( isLoginSuccess ){
					gotoInformationView();
				}else{
					gotoLoginView();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * 进入设备页面
	 */
	static void gotoEquipmentView(){
		// Unlike the message and localizer tabs, this method leaves currentContainer unchanged, so
		// banner taps afterward act on the previously recorded screen.
		if(fragment_equipment == null){
			fragment_equipment = new Fragment_equipment();
		}
		clearSelected();
		equipmentImageView.setImageResource(R.drawable.equipment_on);		
		mainTabTitleTextView.setText(R.string.title_equipment);
		
		// Every navigation replaces the container and adds a back-stack entry, so the stack grows
		// by one per screen change. onBackPressed is overridden without calling super, so the back
		// key never pops these entries.
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.main_tab_container, fragment_equipment,"equipment_Fragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();    
	}
	
	/**
	 * 进入消息列表页面
	 */
	static void gotoMessageView(){
		if(fragment_message == null){
			fragment_message = new Fragment_message();
		}
		clearSelected();
		messageImageView.setImageResource(R.drawable.messagelist_on);
		mainTabTitleTextView.setText(R.string.title_messageList);
		// Recording this makes the right banner button refresh the message list while this screen
		// is shown.
		currentContainer = "fragment_message";
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.main_tab_container, fragment_message,"message_Fragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	/**
	 * 进入用户信息界面
	 */
	static void gotoInformationView(){
		if(fragment_information == null){
			fragment_information = new Fragment_information();
		}
		// Clears all icons first, so only the information icon is on while the account screen
		// shows.
		clearSelected();
		informationImageView.setImageResource(R.drawable.information_on);
		mainTabTitleTextView.setText(R.string.title_information);
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.main_tab_container, fragment_information,"information_Fragment");
        fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	/**
	 * 进入登录界面
	 */
	static void gotoLoginView(){
		if(fragment_login == null){
			fragment_login = new Fragment_login();
		}
		clearSelected();
		// Login, registration and password screens all light the information icon and differ only
		// in title and fragment.
		informationImageView.setImageResource(R.drawable.information_on);
		mainTabTitleTextView.setText(R.string.title_Login);
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.main_tab_container, fragment_login,"login_Fragment");
        fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	/**
	 * 进入注册界面
	 */
	static void gotoRegistView(){
		if(fragment_regist == null){
			fragment_regist = new Fragment_regist();
		}
		clearSelected();
		// Opened from other screens rather than from a tab button, yet it still selects the
		// information icon.
		informationImageView.setImageResource(R.drawable.information_on);
		mainTabTitleTextView.setText(R.string.title_regist);
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.main_tab_container, fragment_regist,"regist_Fragment");
        fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	/**
	 * 进入修改密码界面
	 */
	static void gotoModifyPasswordView(){
		if(fragment_modify_password == null){
			fragment_modify_password = new Fragment_modify_password();
		}
		clearSelected();
		// Uses the same container and back-stack pattern as the other information screens.
		informationImageView.setImageResource(R.drawable.information_on);
		mainTabTitleTextView.setText(R.string.title_modify_pwd);
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.main_tab_container, fragment_modify_password,"modify_password_Fragment");
        fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	/**
	 * 进入定位器页面
	 */
	static void gotoLocalizerView(){
		if(fragment_localizer == null){
			fragment_localizer = new Fragment_localizer();
		}
		clearSelected();
		localizerImageView.setImageResource(R.drawable.localizer_on);
		mainTabTitleTextView.setText(R.string.title_localizer);
		// Recording this makes the right banner button change the map type while the localizer is
		// shown.
		currentContainer = "fragment_localizer";
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.main_tab_container, fragment_localizer,"localizer_Fragment");
        fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	/**
	 * 进入帮助界面
	 */
	static void gotoHelpView(){
		if(fragment_help == null){
			fragment_help = new Fragment_help();
		}
		// After clearSelected no tab icon is turned on, so the help screen shows with every tab
		// off.
		clearSelected();
		mainTabTitleTextView.setText(R.string.title_help);
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.main_tab_container, fragment_help,"help_Fragment");
        fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	/**
	 * 进入设备蜂鸣器设置页面
	 */
	static void gotoSoundView(){
		if(fragment_sound == null){
			fragment_sound = new Fragment_sound();
		}
		// Skips clearSelected, so the banner side buttons and other icons keep their current
		// state; only the equipment icon is forced on.
		equipmentImageView.setImageResource(R.drawable.equipment_on);
		mainTabTitleTextView.setText(R.string.title_equipment_sound);
		currentContainer = "fragment_sound";
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.main_tab_container, fragment_sound,"equipmentSound_Fragment");
        fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	/**
	 * 进入设备电子围栏页面
	 */
	static void gotoRailingView(){
		if(fragment_railing == null){
			fragment_railing = new Fragment_railing();
		}
		// Like gotoSoundView, this sets currentContainer so the left banner button later returns
		// to equipment info.
		equipmentImageView.setImageResource(R.drawable.equipment_on);
		mainTabTitleTextView.setText(R.string.title_equipment_railing);
		currentContainer = "fragment_railing";
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.main_tab_container, fragment_railing,"equipmentRailing_Fragment");
        fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	/**
	 * 进入设备信息页面
	 */
	static void gotoEquipmentInfoView(){
		if(fragment_equipment_info == null){
			fragment_equipment_info = new Fragment_equipment_info();
		}
		// Recording this name lets the right banner button refresh this device's data.
		equipmentImageView.setImageResource(R.drawable.equipment_on);
		mainTabTitleTextView.setText(R.string.title_equipment_info);
		currentContainer = "fragment_equipment_info";
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.main_tab_container, fragment_equipment_info,"equipmentInfo_Fragment");
        fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	/**
	 * 进入添加设备页面
	 */
	static void gotoEquipmentAddView(){
		if(fragment_equipment_add == null){
			fragment_equipment_add = new Fragment_equipment_add();
		}
		// Clears the selection first, unlike the other equipment sub-screens.
		clearSelected();
		equipmentImageView.setImageResource(R.drawable.equipment_on);
		mainTabTitleTextView.setText(R.string.title_equipment_add);
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.main_tab_container, fragment_equipment_add,"equipment_add_Fragment");
        fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	/**
	 * 将新接收到的设备数据写入设备对象列表
	 */
	@SuppressLint("SimpleDateFormat")
	static void updateEqtInfo(ArrayList<String> data){
		// Replaces the first entry whose serial equals data.get(1) with a new map holding the old
		// name and fields 1 to 10. Keys the poller also writes, such as the railing fields, are
		// left out of that entry. data needs at least 11 elements, and the list is unchanged when
		// no serial matches.
		if( Fragment_equipment.AllEquipmentInfoList != null ){
	    	for(int i=0; i<Fragment_equipment.AllEquipmentInfoList.size(); i++ ){
	    		Map<String,Object> eqtInfo = Fragment_equipment.AllEquipmentInfoList.get(i);
	    		if( eqtInfo.get("equipment_sn").toString().equals(data.get(1)) ){
	    			Map<String,Object> newEqtInfo = new HashMap<String,Object>();
	    			newEqtInfo.put("equipment_name", eqtInfo.get("equipment_name"));
	    			newEqtInfo.put("equipment_sn", data.get(1));
	    			newEqtInfo.put("equipment_lat", data.get(2));
	    			newEqtInfo.put("equipment_lng", data.get(3));
	    			newEqtInfo.put("equipment_speed", data.get(4));
	    			newEqtInfo.put("equipment_course", data.get(5));
	    			newEqtInfo.put("equipment_time", data.get(6));
	    			newEqtInfo.put("equipment_locType", data.get(7));
	    			newEqtInfo.put("equipment_power", data.get(8));
	    			newEqtInfo.put("equipment_state", data.get(9));
	    			newEqtInfo.put("equipment_status", data.get(10));
	    			// set swaps in the new map, so code still holding the old map keeps its old
	    			// values.
	    			Fragment_equipment.AllEquipmentInfoList.set(i, newEqtInfo);
	    			break;
	    		}
	    	}
	    }
	}
	
	/**
	 * The first pass comes after one full INTERVAL, not immediately. Call this once per session,
	 * because every call starts its own self-repeating cycle.
	 */
	static void startFreshData(){
		// The first pass is posted on timer and every later one on handler, so removing the
		// callback from timer alone does not stop the cycle after the first run.
		timer.postDelayed(linkServerRunnable,INTERVAL); //间隔INTERVAL毫秒后执行
	}
	
	///////////////以下为退出应用程序的动作//////////////////////////////
	public void finishApplication() {
		// Ends only this activity; onDestroy then unregisters the message receiver.
		finish();
	}
	
	public void onBackPressed() {
		// The back key always asks whether to quit instead of leaving the current screen; the
		// cancel button only closes the dialog.
		new AlertDialog.Builder(this).setTitle("退出程序？").
		setPositiveButton(R.string.button_ok,new  DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finishApplication();
			}
		}).setNegativeButton(R.string.button_cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	
	@Override
	protected void onResume() {  //处理极光推送消息
		isForeground = true;
		super.onResume();
	}
	
	@Override
	protected void onPause() {  //处理极光推送消息
		isForeground = false;
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {  //处理极光推送消息
		// Matches registerMessageReceiver in onCreate, so the receiver is removed when this
		// activity ends.
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	
	/**
	 * A sender must use this action and these extra keys for MessageReceiver to show a dialog.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.jpush.push.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	/**
	 * Created in registerMessageReceiver and used again in onDestroy to unregister.
	 */
	private MessageReceiver mMessageReceiver;
	
	public void clearNotification(){
		NotificationManager nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE); 
		// Cancels only the notification with id 0, while the push dialog's button cancels all
		// notifications.
		nm.cancel(0);
	}
	
	//保存注册设备ID
	public static void saveData(String key,String value) {
		// Every key goes into the same preferences file that onCreate reads the push ID from.
		if( context != null ) {
			SharedPreferences tempReader = context.getSharedPreferences("JPushRegistrationID", Context.MODE_PRIVATE);  
		    SharedPreferences.Editor editor = tempReader.edit() ;  
		    editor.putString(key,value);  
		    editor.commit();   
		}
	}	
	
	/**
	 * As an inner class it can call the enclosing activity's getSystemService from the dialog
	 * button.
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents with any other action are ignored.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String title = intent.getStringExtra(KEY_TITLE);
				String message = intent.getStringExtra(KEY_MESSAGE);

				new AlertDialog.Builder(context).setTitle(title).
				setMessage(message)
				.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancelAll();	//清楚所有通知
					}
				}).show();
			}
		}
	}
		  
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// The permission argument means only broadcasters holding JPUSH_MESSAGE reach this
		// receiver. The null scheduler runs onReceive on the main thread, where the dialog is
		// built.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter, Manifest.permission.JPUSH_MESSAGE, null);
	}
}
