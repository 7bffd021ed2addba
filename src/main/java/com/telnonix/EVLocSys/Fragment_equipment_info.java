/*
 * Shows the details of one tracked device, identified by sn, keeps them current, and lets the user
 * rename it, change its work mode, delete it, view its QR code or open related views. Display
 * values live in string fields, and refreshView copies them into the views. A self-reposting
 * runnable on handlerTimer reads the device's entry from Fragment_equipment.AllEquipmentInfoList
 * and updates those fields. Each network action first shows a ProgressDialog, then starts a thread
 * that sends one '#'-delimited line over a socket and reads one reply line. The thread posts a
 * numeric code to handler, which closes the dialog and updates the shared list, the fields or the
 * error text.
 */
package com.telnonix.EVLocSys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class Fragment_equipment_info extends Fragment implements View.OnClickListener {
	
	/**
	 * Placeholder shown for every value until real data arrives; when MainTabFrame.isLoginSuccess
	 * is false it is written into every text view instead of the fields.
	 */
	final String UNKNOWN= "未知";

	private View rootView;//缓存Fragment view 
	private TextView mTextViewHeadName = null;//名称
	private TextView mTextViewName = null;//名称
	private TextView mTextViewVIN = null;//VIN
	private TextView mTextViewSn = null;//序列号
	private TextView mTextViewPower = null;//电量
	private TextView mTextViewStatus = null;//状态
	private TextView mTextViewDate = null;//时间
	private TextView mTextViewLocType = null;
	private TextView mTextViewState = null;//状态
	private TextView mTextViewSpeed = null;//速度
	private TableRow mTableRowName = null;//名称
	private TableRow mTableRowVIN = null;//VIN
	private TableRow mTableRowSn = null;//序列号
	private TableRow mTableRowMode = null;//工作模式
	private TableRow mTableRowLocation = null;//地图定位
	private TableRow mTableRowState = null;//状态
	private TableRow mTableRowSpeed = null;//速度
	private TextView mTextViewError = null;
    private Button mButtonDelete = null;  

	/**
	 * Display state copied into the views by refreshView; name is kept URL-encoded, as the rename
	 * path stores it, and is decoded only for display.
	 */
	private String name = UNKNOWN;
	private String sn = UNKNOWN;
	private String status = UNKNOWN;
	private String date = UNKNOWN;
	private String power = UNKNOWN;
	private String locType = UNKNOWN;
	private String rename = UNKNOWN;
	private String state = UNKNOWN;
	private String speed = UNKNOWN;
	/**
	 * Software version taken from the device entry; onClick compares it with "2", so the default
	 * "1" selects mItems_v1.
	 */
	private String SWV = "1";
	private String VIN = UNKNOWN;
    String[] mEnable = {"未启用","启用"};
    /**
     * A mode's position in this array is its numeric code: index 0 to 3 matches equipment_status 0
     * to 3, which modeChange sends and the poll and refresh code read back.
     */
    String[] mItems_v1 =  {"正常模式", "追踪模式(10分钟)", "追踪模式(30分钟)", "追踪模式(60分钟)"};
    String[] mItems_v2 =  {"正常模式", "追踪模式(10分钟)", "追踪模式(30分钟)", "追踪模式(60分钟)"};
    /**
     * Mode chosen in the dialog; it is always set from mItems_v2, so modeChange and handler case
     * 41 can turn it back into a code by equality.
     */
    String selectedMode = "";
	Bitmap QRcode = null;
    int mYear;  
    int mMonth;  
    int mDay;  
    static boolean isPositivePushed = false;
    static String currentDate = "";
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	/**
	 * Set by each network action before its thread starts and dismissed by handler on every
	 * message, so handler relies on one of those actions having shown it first.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Poll period for linkServerRunnable in milliseconds (5000 ms, five seconds).
	 */
	static int INTERVAL = 5000;
	Handler handlerTimer = new Handler(); 
	
	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them; the
	 * device is supplied afterward through setSn and the other setters.
	 */
	public Fragment_equipment_info() {
	}	
	
    @SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Dismissing first means every reply, success or error, closes the dialog opened by
            // the request.
            progressDialog.dismiss();
    		switch(msg.what){
    		case 12:
    			mTextViewError.setText("网络连接失败");
    			break;
    		case 13:
    			mTextViewError.setText("服务器错误");
    			break;    			
    		case 14:
    			mTextViewError.setText("该序列号不存在，请确认后重试！");
    			break;
    		case 11:
    			// After a successful delete, the entry for sn is removed from the shared list
    			// before switching back to the equipment list view.
    			int index = Fragment_equipment.findEquipmentIndex(sn);
    			Fragment_equipment.AllEquipmentInfoList.remove(index);
    			MainTabFrame.gotoEquipmentView();
    			break;   
    		case 31:
    			int index_name = Fragment_equipment.findEquipmentIndex(sn);
    			// The list entry is updated in place so other views reading AllEquipmentInfoList
    			// see the new name; rename holds the URL-encoded text, matching how name is
    			// stored.
    			Map<String, Object> eqtInfo_name = Fragment_equipment.AllEquipmentInfoList.get(index_name);
    			eqtInfo_name.put("equipment_name", rename);
    			Fragment_equipment.AllEquipmentInfoList.set(index_name, eqtInfo_name);
    			name = rename;
    			refreshView();
    			break;    			
    		case 41:
    			// Stores the mode as an Integer 0 to 3 by its position in mItems_v2; readers call
    			// toString and then parseInt, so they accept this as well as the String values
    			// written by refreshEquipmentData. With no entry for sn, only the displayed status
    			// changes.
    			Map<String, Object> eqtInfo2 = Fragment_equipment.findEquipmentLoc(sn);
    			if(eqtInfo2 != null){
	    			if(selectedMode.equals(mItems_v2[0]))
	    				eqtInfo2.put("equipment_status", 0);
	    	        else if(selectedMode.equals(mItems_v2[1])) 
	    	        	eqtInfo2.put("equipment_status", 1);
	    	        else if(selectedMode.equals(mItems_v2[2])) 
	    	        	eqtInfo2.put("equipment_status", 2);
	    	        else  if(selectedMode.equals(mItems_v2[3]))  
	                	eqtInfo2.put("equipment_status", 3);
    			}
    			status = selectedMode;
    			refreshView();
				break;
    		case 51:
    			if(MainTabFrame.fragment_localizer.pathList.size() > 0){
	    			Fragment_localizer.date = currentDate;
	    			MainTabFrame.locationEqtSn = sn;
	    			Fragment_localizer.mapViewMode = 1;
					MainTabFrame.gotoLocalizerView();   	    				
					break;
    			}else{
    				new AlertDialog.Builder(getActivity()) 
                    .setTitle("该时间段没有定位信息") 
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                {
                

                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                })
                .show();
    			}
    			break; 
    		case 52:
    			mTextViewError.setText("请选择正确的日期！");
       			break;    
    		case 21:
    			refreshView();
       			break;   
    		}
        }
    };   
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// With no parent container there is nothing to attach to, so no view is created.
		if(container == null){
			return null;
		}
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_equipment_info, container, false);
		return rootView;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * The order of steps matters here: views are looked up first, then the first poll fills the
	 * fields before refreshView copies them, and the QR code is built last from the sn set by
	 * then.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState); 
		// getView() returns the rootView inflated in onCreateView.
		mTextViewHeadName = (TextView) getView().findViewById(R.id.equipment_info_head_name);
		mTextViewName = (TextView) getView().findViewById(R.id.equipment_info_name);
		mTextViewVIN = (TextView) getView().findViewById(R.id.equipment_info_VIN);
		mTextViewSn = (TextView) getView().findViewById(R.id.equipment_info_sn);
		mTextViewPower = (TextView) getView().findViewById(R.id.equipment_info_power);
		mTextViewStatus = (TextView) getView().findViewById(R.id.equipment_info_status);
		mTextViewLocType = (TextView) getView().findViewById(R.id.equipment_info_locType);
		mTextViewDate = (TextView) getView().findViewById(R.id.equipment_info_date);
		mTextViewState = (TextView) getView().findViewById(R.id.equipment_info_state);
		mTextViewSpeed = (TextView) getView().findViewById(R.id.equipment_info_speed);
		mTableRowName = (TableRow) getView().findViewById(R.id.info_row_name);
		mTableRowVIN = (TableRow) getView().findViewById(R.id.info_row_VIN);
		mTableRowSn = (TableRow) getView().findViewById(R.id.info_row_sn);
		mTableRowMode = (TableRow) getView().findViewById(R.id.info_row_mode);
		mTableRowLocation = (TableRow) getView().findViewById(R.id.info_row_location);
		mTableRowState = (TableRow) getView().findViewById(R.id.info_row_state);
		mTableRowSpeed = (TableRow) getView().findViewById(R.id.info_row_speed);
		mTextViewError = (TextView) getView().findViewById(R.id.delete_equipment_error);
		mButtonDelete = (Button) getView().findViewById(R.id.button_delete_equipment);
		
		// The hosting frame's header icons become back and refresh for this screen.
		MainTabFrame.mainTabLeftImageView.setVisibility(View.VISIBLE);
		MainTabFrame.mainTabRightImageView.setVisibility(View.VISIBLE);
		MainTabFrame.mainTabLeftImageView.setImageResource(R.drawable.back);
		MainTabFrame.mainTabRightImageView.setImageResource(R.drawable.refresh);
		
		mTableRowName.setOnClickListener(this);	
		mTableRowVIN.setOnClickListener(this);	
		mTableRowSn.setOnClickListener(this);	
		mTableRowMode.setOnClickListener(this);		
		mTableRowLocation.setOnClickListener(this);	
		mTableRowState.setOnClickListener(this);	
		mTableRowSpeed.setOnClickListener(this);	
		mButtonDelete.setOnClickListener(this);	
		getView().findViewById(R.id.info_row_sound).setOnClickListener(this);
		getView().findViewById(R.id.info_row_railing).setOnClickListener(this);
		
		// Calls the poll directly once, so current data is available at once; run() then schedules
		// itself again after INTERVAL ms.
		linkServerRunnable.run();
		
		handlerTimer.postDelayed(linkServerRunnable, INTERVAL);

		// When not logged in, every row shows UNKNOWN rather than the field values.
		if (MainTabFrame.isLoginSuccess == true) {
			refreshView();
		} else {
			mTextViewName.setText(UNKNOWN);
			mTextViewVIN.setText(UNKNOWN);
			mTextViewSn.setText(UNKNOWN);
			mTextViewPower.setText(UNKNOWN);
			mTextViewStatus.setText(UNKNOWN);
			mTextViewLocType.setText(UNKNOWN);
			mTextViewDate.setText(UNKNOWN);
			mTextViewState.setText(UNKNOWN);
			mTextViewSpeed.setText(UNKNOWN);
		}

		// Built once here and reused by codeShow, so a later setSn does not change the QR code
		// that is shown.
		QRcode = createQRImage(sn);

	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Handler.removeCallbacks drops every pending post of the runnable, which stops the
		// self-rescheduling poll once the fragment is destroyed.
		handlerTimer.removeCallbacks(linkServerRunnable);
	}

	
	/**
	 * Dispatches by view id. Rows that change data ask for confirmation in a dialog and then call
	 * a network method. The location, sound and railing rows only set shared state and switch
	 * views.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.info_row_mode:
	        String [] mItems;
	        int index;
	        // Picks the mode list from the software version; both lists have four entries in the
	        // same order, so an index into one is valid in the other.
	        if(SWV.equals("2"))
	        	mItems = mItems_v2;
	        else
	        	mItems = mItems_v1;
	        // Preselects the entry equal to the current status text. With no match, for example
	        // while status is still UNKNOWN, index stays 0 and the first mode is preselected.
	        // Example: status equal to mItems_v1[2] gives index 2 and selectedMode mItems_v2[2].
	        selectedMode = mItems[0];
	        index = 0;
	        for(int i=0; i< mItems.length; i++){
	        	if(status.equals(mItems[i])){
	        		index = i;
	        		selectedMode = mItems_v2[i];
	        		break;
	        	}
	        }
		    new AlertDialog.Builder(getActivity()) 
		            .setTitle("请选择工作模式")  
		            .setSingleChoiceItems(mItems, index, new DialogInterface.OnClickListener() {  
		                public void onClick(DialogInterface dialog, int which) {  
		                	// The choice is taken from mItems_v2 by position, not from the list
		                	// shown, so modeChange always gets a string it can map to a code.
		                	selectedMode = mItems_v2[which];   
		                }  
		            })  
		            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {  
		                public void onClick(DialogInterface dialog, int which) {
							// Only the positive button sends the request; cancel leaves the status
							// and the device unchanged.
							modeChange(selectedMode);   
		                } 
		            })  
		            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {  
		                public void onClick(DialogInterface dialog, int which) {  
		                }  
		            })  
		            .show();  
			break;
		

		case R.id.info_row_sn:
			codeShow();
			break;
			
		case R.id.info_row_name:
			final EditText editTextRename = new EditText(getActivity());
			new AlertDialog.Builder(getActivity()).setTitle("请输入新名称")
			.setView(editTextRename)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The new name is URL-encoded as UTF-8 before the empty and duplicate checks.
					// So findEquipmentLocByName compares encoded forms, and the encoded text is
					// what goes into the request and the list.
					rename = editTextRename.getText().toString();
					try {
						rename=URLEncoder.encode(rename, "UTF-8");  
						} catch (UnsupportedEncodingException e) {}
					// A validation error is shown in the error line and no request is sent.
					if(rename.equals(""))
						mTextViewError.setText("请输入设备名称：");
					else if (Fragment_equipment.findEquipmentLocByName(rename) != null){
						mTextViewError.setText("该名称已存在，请重新输入");
					}
					else
						renameEquipment(rename);
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();	
			break;		
			
		case R.id.info_row_location:
			// The localizer view reads the device from MainTabFrame.locationEqtSn, and mapViewMode
			// is set to 0 before switching to it.
			MainTabFrame.locationEqtSn = Fragment_equipment_info.this.getSn();
			Fragment_localizer.mapViewMode = 0;
			MainTabFrame.gotoLocalizerView();
			break;
		case R.id.info_row_sound:
			MainTabFrame.gotoSoundView();
			break;
		case R.id.info_row_railing:
			MainTabFrame.gotoRailingView();
			break;
		case R.id.info_row_VIN:
			// Shows the VIN as currently displayed, so it reads UNKNOWN until a poll or refresh
			// has supplied one.
			new AlertDialog.Builder(getActivity()).setTitle("车架号")
			.setMessage(mTextViewVIN.getText().toString())
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();	
			break;
		case R.id.button_delete_equipment:
			// Deletion runs only after the user confirms in this dialog.
			new AlertDialog.Builder(getActivity()) 
			.setTitle("确定删除该设备？")  
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {
					deleteEquipment();  
				}  
			})  
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {  
				}  
			}).show();
			break;
			
		default:
			break;
		}

	}
	/**
	 * Pushes the current field values into the views. It must run on the UI thread, so worker
	 * threads reach it only through handler codes 21, 31 and 41. The name is URL-decoded for both
	 * the title and the name row; if decoding throws, both keep their old text.
	 */
	private void refreshView(){
		try {
			mTextViewName.setText(URLDecoder.decode(name, "UTF-8"));
			mTextViewHeadName.setText(URLDecoder.decode(name, "UTF-8"));
		} catch (UnsupportedEncodingException e) {}
		mTextViewSn.setText(sn);
		mTextViewVIN.setText(this.VIN);
		mTextViewPower.setText(power);
		mTextViewStatus.setText(status);
		mTextViewDate.setText(date);
		mTextViewLocType.setText(locType);
		mTextViewState.setText(state);
		mTextViewSpeed.setText(speed);
	}
	
    /**
     * Sends rename request 308 on a new thread and reports through handler: 31 on success, 13 on
     * failure or an unrecognised reply, 12 on any exception.
     */
    private void renameEquipment(final String newName) {
    	mTextViewError.setText("");
		// Shown before the thread starts, so handler's dismiss always has a dialog to close.
		progressDialog = ProgressDialog.show(getActivity(), null, "正在重命名，请稍候");
		new Thread(){
			Socket socket = null;
			public void run(){
				try{
					String out;
					// The server address comes from the SERVER_IP string resource and the port
					// from CommunicationToServer.port.
					socket = new Socket(getActivity().getString(R.string.SERVER_IP), CommunicationToServer.port);
					// With a one-second read timeout, a slow reply makes readLine throw, and the
					// catch reports it as code 12.
					socket.setSoTimeout(1000);
					// autoFlush true makes println send the request at once, before readLine waits
					// for the reply.
					PrintWriter printWriter = new PrintWriter(socket.getOutputStream(), true);
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));  
					// The request is "#308#<sn>#<encoded name>#". For example, sn "123" and name
					// "abc" give "#308#123#abc#". The reply is matched whole against
					// "#401#Success#" or "#401#Failure#"; any other reply is also reported as code 13.
					out = "#308#" + Fragment_equipment_info.this.sn
							 + "#" + newName + "#";							 
					printWriter.println(out);
		        	// If the server closes the connection without sending a line, readLine returns
		        	// null and input.equals throws, which also ends in code 12.
		        	String input = bufferedReader.readLine();
		        	if(input.equals("#401#Success#")){
		        		Message msg = new Message();
		        		msg.what = 31;
		        		handler.sendMessage(msg);
		        	}
		        	else if(input.equals("#401#Failure#")){
		        		Message msg = new Message();
		        		msg.what = 13;
		        		handler.sendMessage(msg);
		        	}
		        	else{	// 无法识别的回复
		        		Message msg = new Message();
		        		msg.what = 13;
		        		handler.sendMessage(msg);
		        	}
				}catch (Exception e){
		    		Message msg = new Message();
		    		msg.what = 12;
		    		handler.sendMessage(msg);
					e.printStackTrace();
				}finally{
					// Runs on every path, success or exception; socket is still null when the
					// connection itself failed.
					CommunicationToServer.close(socket);
				}
			}
		}.start();
    }   	
    
    /**
     * Sends work mode request 307 with the mode's numeric code; success posts 41, which updates
     * the shared entry and the status shown.
     */
    private void modeChange(final String mode) {
    	mTextViewError.setText("");
		progressDialog = ProgressDialog.show(getActivity(), null, "正在设置工作模式，请稍后");
		new Thread(){
			Socket socket = null;
			@SuppressWarnings("resource")
			public void run(){
				try{
					String out;
					socket = new Socket(getActivity().getString(R.string.SERVER_IP), CommunicationToServer.port);
					socket.setSoTimeout(1000);
					PrintWriter printWriter = new PrintWriter(socket.getOutputStream(), true);
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// Maps the mode text to its position in mItems_v2: the third entry gives "2",
					// and anything not matching entries 1 to 3 is sent as "0". This local status
					// shadows the field, which only handler changes later.
					String status = "0";
					if(mode.equals(mItems_v2[1]))
						status = "1";
					else if(mode.equals(mItems_v2[2]))
						status = "2";
					else if(mode.equals(mItems_v2[3]))
						status = "3";
					else
						status = "0";
					// Builds "#307#<sn>#<code>#"; sn "123" in mode code 2 gives "#307#123#2#".
					out = "#307#" + Fragment_equipment_info.this.sn
							 + "#" + status + "#";							 
					printWriter.println(out);
		        	String input = bufferedReader.readLine();
		        	// Reply handling matches renameEquipment, except that success posts 41.
		        	if(input.equals("#401#Success#")){
		        		Message msg = new Message();
		        		msg.what = 41;
		        		handler.sendMessage(msg);
		        	}
		        	else if(input.equals("#401#Failure#")){
		        		Message msg = new Message();
		        		msg.what = 13;
		        		handler.sendMessage(msg);
		        	}
		        	else{	// 无法识别的回复
		        		Message msg = new Message();
		        		msg.what = 13;
		        		handler.sendMessage(msg);
		        	}
				}catch (Exception e){
		    		Message msg = new Message();
		    		msg.what = 12;
		    		handler.sendMessage(msg);
					e.printStackTrace();
				}finally{
					CommunicationToServer.close(socket);
				}
			}
		}.start();
    }   
    
    /**
     * Shows the serial number together with the QR bitmap made in onActivityCreated; if
     * createQRImage returned null, the image view has no picture.
     */
    private void codeShow(){
        final ImageView QRcodeView = new ImageView(getActivity());
        QRcodeView.setImageBitmap(QRcode);
        new AlertDialog.Builder(getActivity()).setTitle("设备二维码")
			.setMessage("序列号:\r\n" + sn + 
						"\r\n\r\n设备序列号是设备的唯一标识，" +
						"通过扫描二维码可关联该设备至登录账户。")
			.setView(QRcodeView)
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();	    	
    }
  
    /**
     * 登录后查看设备中删除设备（请求 305）
     */ 
	private void deleteEquipment() {
    	mTextViewError.setText("");
		progressDialog = ProgressDialog.show(getActivity(), null, "正在删除设备，请稍候");
		new Thread(){
			Socket socket = null;
			public void run(){
				try{
					String out;
					socket = new Socket(getActivity().getString(R.string.SERVER_IP), CommunicationToServer.port);
					socket.setSoTimeout(1000);
					PrintWriter printWriter = new PrintWriter(socket.getOutputStream(), true);
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));  
					// The user id is read from fragment_information on the worker thread at send
					// time.
					String userId = MainTabFrame.fragment_information.getLoginUserId();
					// User id "u1" and sn "123" give "#305#u1#123#".
					out = "#305#" + userId
							 + "#" + Fragment_equipment_info.this.sn + "#";							 
					printWriter.println(out);
		        	String input = bufferedReader.readLine();
		        	if(input.equals("#401#Success#")){
		        		Message msg = new Message();
		        		msg.what = 11;
		        		handler.sendMessage(msg);
		        	}
		        	else if(input.equals("#401#Failure#")){
		        		Message msg = new Message();
		        		msg.what = 13;
		        		handler.sendMessage(msg);
		        	}
		        	else if(input.equals("#405#EqtSnWrong#")){
		        		Message msg = new Message();
		        		msg.what = 14;
		        		handler.sendMessage(msg);
		        	}	
		        	else{	// 无法识别的回复
		        		Message msg = new Message();
		        		msg.what = 13;
		        		handler.sendMessage(msg);
		        	}
				}catch (Exception e){
		    		Message msg = new Message();
		    		msg.what = 12;
		    		handler.sendMessage(msg);
					e.printStackTrace();
				}finally{
					CommunicationToServer.close(socket);
				}
			}
		}.start();
	}
    

    /**
     * Each run sets MainTabFrame.locationEqtSn, calls Fragment_equipment.Parser_EqtInfo, then
     * looks up the entry for sn and copies its values into the display fields. It runs on
     * handlerTimer's thread, and refreshView is called directly here.
     */
    Runnable linkServerRunnable = new Runnable() {
        @Override
        public void run() {
 
          MainTabFrame.locationEqtSn = sn;		        
          Fragment_equipment.Parser_EqtInfo();  
          
          // refresh equipment info
          Map<String, Object> eqtInfo = Fragment_equipment.findEquipmentLoc(sn);
	
	      // An entry without equipment_lat is skipped, so the fields keep their previous values
	      // until a position is known.
	      if( eqtInfo != null && eqtInfo.get("equipment_lat") != null){			            		
				power = eqtInfo.get("equipment_power").toString() + "%";
				// equipment_status must be 0 to 3 because it indexes mItems_v2; a status of 1
				// shows mItems_v2[1].
				status = mItems_v2[Integer.parseInt(eqtInfo.get("equipment_status").toString())];
				date = eqtInfo.get("equipment_time").toString();
				// locType 1 means satellite and 2 means base station; any other value leaves the
				// previous text, which is UNKNOWN at first.
				int type = Integer.parseInt(eqtInfo.get("equipment_locType").toString());
				if (type == 1)
					locType = "卫星定位";
				else if (type == 2)
					locType = "基站定位";
				// State code 9 means stationary; every other code is shown as moving.
				if (Integer.parseInt(eqtInfo.get("equipment_state").toString()) == 9)
					state = "静止";
				else
					state = "行驶中";
				speed = eqtInfo.get("equipment_speed").toString() + "千米/时";
				SWV = eqtInfo.get("equipment_SWV").toString();
				VIN = eqtInfo.get("equipment_VIN").toString();
				
				refreshView();
	
	      }
	
	      // The runnable reposts itself, so polling continues every INTERVAL ms until onDestroy
	      // removes it.
	      handlerTimer.postDelayed(this, INTERVAL);
        }

    };
    
    /**
     * Fetches fresh data with "#306#<sn>#" on a worker thread and writes it into the shared list
     * entry and the display fields there. It then posts 21 so refreshView runs on the UI thread.
     * Other replies give 13 or 14, and exceptions give 12.
     */
    void refreshEquipmentData() {
    	mTextViewError.setText("");
		progressDialog = ProgressDialog.show(getActivity(), null, "正在刷新，请稍后");
		new Thread(){
			Socket socket = null;
			public void run(){
				try{
					String out;
					socket = new Socket(getActivity().getString(R.string.SERVER_IP), CommunicationToServer.port);
					socket.setSoTimeout(1000);
					PrintWriter printWriter = new PrintWriter(socket.getOutputStream(), true);
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					out = "#306#" + Fragment_equipment_info.this.sn + "#";						 
					printWriter.println(out);
		        	String input = bufferedReader.readLine();
		        	// Parsing and the list lookup run before the reply code is checked, so any
		        	// exception they throw is reported as code 12.
		        	ArrayList<String> data = DataParser.parse(input);
		    		int index = Fragment_equipment.findEquipmentIndex(sn);
					Map<String, Object> eqtInfo = Fragment_equipment.AllEquipmentInfoList.get(index);
		        	// A "403" reply must carry at least 20 fields. They are, in order: code, sn,
		        	// lat, lng, speed, course, time, locType, power, state, status, phone,
		        	// enableRailing, SWV, VIN, then the geofence's lat, lng, radius, start and end.
		        	if(data.get(0).equals("403")){									
						eqtInfo.put("equipment_sn",data.get(1));
						eqtInfo.put("equipment_lat",data.get(2));
						eqtInfo.put("equipment_lng",data.get(3));
						eqtInfo.put("equipment_speed",data.get(4));
						eqtInfo.put("equipment_course",data.get(5));
						eqtInfo.put("equipment_time",data.get(6));
						eqtInfo.put("equipment_locType",data.get(7));
						eqtInfo.put("equipment_power",data.get(8));
						eqtInfo.put("equipment_state",data.get(9));
						eqtInfo.put("equipment_status",data.get(10));	
						eqtInfo.put("equipment_phone",data.get(11));	
						eqtInfo.put("equipment_enableRailing",data.get(12));
						eqtInfo.put("equipment_SWV",data.get(13));
						eqtInfo.put("equipment_VIN",data.get(14));						
						eqtInfo.put("equipment_latRailing",data.get(15));
						eqtInfo.put("equipment_lngRailing",data.get(16));
						eqtInfo.put("equipment_radiusRailing",data.get(17));
						eqtInfo.put("equipment_strTime",data.get(18));
						eqtInfo.put("equipment_endTime",data.get(19));
						// Writing the entry back keeps AllEquipmentInfoList current for other
						// views and for the next poll.
						Fragment_equipment.AllEquipmentInfoList.set(index, eqtInfo);
						power = eqtInfo.get("equipment_power").toString() + "%";
						// Derivations match the poll: the status code indexes mItems_v2, locType 1
						// or 2 picks the text, and state 9 means stationary.
						status = mItems_v2[Integer.parseInt(eqtInfo.get("equipment_status").toString())];
						date = eqtInfo.get("equipment_time").toString();
						int type = Integer.parseInt(eqtInfo.get("equipment_locType").toString());
						if (type == 1)
							locType = "卫星定位";
						else if (type == 2)
							locType = "基站定位";
						if (Integer.parseInt(eqtInfo.get("equipment_state").toString()) == 9)
							state = "静止";
						else
							state = "行驶中";
						speed = eqtInfo.get("equipment_speed").toString() + " 千米/时";					    		
						SWV = eqtInfo.get("equipment_SWV").toString();
						VIN = eqtInfo.get("equipment_VIN").toString();
			    		Message msg = new Message();
			    		msg.what = 21;
			    		handler.sendMessage(msg);	        		
		        	}
	        	else if(input.equals("#401#Failure#")){
	        		Message msg = new Message();
	        		msg.what = 13;
	        		handler.sendMessage(msg);
	        	}
	        	else if(input.equals("#405#EqtSnWrong#")){
	        		Message msg = new Message();
	        		msg.what = 14;
	        		handler.sendMessage(msg);
	        	}					
	        	else{	// 无法识别的回复
	        		Message msg = new Message();
	        		msg.what = 13;
	        		handler.sendMessage(msg);
	        	}
				}catch (Exception e){
		    		Message msg = new Message();
		    		msg.what = 12;
		    		handler.sendMessage(msg);
					e.printStackTrace();
				}finally{
					CommunicationToServer.close(socket);
				}
			}
		}.start();
    }
    
	/**
	 * Encodes sn as a 640 by 640 QR code with UTF-8 as the character set and returns it as an ARGB
	 * bitmap, or null if encoding fails.
	 */
	public Bitmap createQRImage(String sn) {
        try
        {
            // 需要引入core包  
            QRCodeWriter writer = new QRCodeWriter();
            
            final int QR_WIDTH = 640;
            final int QR_HEIGHT = 640;
            
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();  
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");  
            BitMatrix bitMatrix = writer.encode(sn, BarcodeFormat.QR_CODE,
            		QR_WIDTH, QR_HEIGHT, hints);
            // Holds one int per pixel in row-major order: pixel (x, y) is at y * 640 + x, so (3,
            // 2) lands at 1283.
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            // 按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            for (int y = 0; y < QR_HEIGHT; y++)
            {
                for (int x = 0; x < QR_WIDTH; x++)
                {
                    // Set modules become opaque black and all others opaque white.
                    if (bitMatrix.get(x, y))
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    else
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                }
            }
            
            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, 
                    Bitmap.Config.ARGB_8888);
            // The stride equals the width because each row is exactly QR_WIDTH ints.
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            return bitmap;
        }
        catch (WriterException e)
        {
            e.printStackTrace();
        }
        // Reached only after a WriterException, so callers get null.
        return null;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * refreshView URL-decodes name before showing it, so a value set here is displayed in decoded
	 * form.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getSn() {
		return sn;
	}

	/**
	 * Must be called before onActivityCreated: the first poll, every request and the QR code read
	 * sn, and the QR code is not rebuilt afterward.
	 */
	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * The status text must equal one of the mode strings for the mode dialog to preselect it;
	 * otherwise the first mode is preselected.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getPower() {
		return power;
	}

	public void setPower(String power) {
		this.power = power;
	}

	public String getLocType() {
		return locType;
	}

	public void setLocType(String locType) {
		this.locType = locType;
	}
	

}
