/*
 * Fetches the logged-in user's messages from the server on a background thread and stores each one
 * in the local message table through MainTabFrame.databaseAdapter. It then shows that table as a
 * list. Results reach the UI through handler, whose codes mirror the server's reply codes; a
 * success triggers refreshView, which rebuilds the static messageList from a database cursor and
 * binds a new SimpleAdapter. Tapping a row opens a dialog to mark it read or delete it, and two
 * buttons clear all or only read messages after a confirmation. Each of these changes is followed
 * by refreshView so the list matches the table again.
 */
package com.telnonix.EVLocSys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fragment_message extends ListFragment implements View.OnClickListener {
	/**
	 * Static, so it is shared by every instance; getAllMessage replaces it with a new list rather
	 * than changing it in place, and onListItemClick indexes into it by list position.
	 */
	public static List<Map<String, Object>> messageList = new ArrayList<Map<String, Object>>();  
	@SuppressLint("SimpleDateFormat")  
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
    public static SimpleAdapter adapter = null;  
    /**
     * Values for Message.what: 401 and 410 match the server reply codes checked in parse_MsgInfo,
     * while 1 marks an exception during the exchange.
     */
    static final int GET_MSG_ERROR = 1;
    static final int GET_MSG_FAILURE = 401;
	static final int GET_MSG_SUCCESS = 410;
    
	private View rootView = null;
	private ProgressDialog progressDialog = null;
	
    private Button mBtnDeleteAll = null;
    private Button mBtnDeleteRead = null;
	
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch (msg.what) {
			case GET_MSG_FAILURE:
				showToast("刷新失败，请重试");
				break;
			case GET_MSG_SUCCESS:
				refreshView();
				break;
			case GET_MSG_ERROR:
				showToast("网络不给力哦");
				break;
			default:
				break;
			}
			// Runs for every what value, including unknown ones that fall to default, and closes
			// the dialog opened in parse_MsgInfo.
			progressDialog.dismiss();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		// A null container means there is no parent to attach to, so no view is inflated.
		if (container == null) {  
            return null;
        }  else {  
            rootView = inflater.inflate(R.layout.fragment_message,  
                    container, false);  
            return rootView;  
        }  
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Shows back and refresh icons in the shared title bar held by MainTabFrame.
		MainTabFrame.mainTabLeftImageView.setVisibility(View.VISIBLE);
		MainTabFrame.mainTabRightImageView.setVisibility(View.VISIBLE);
		MainTabFrame.mainTabLeftImageView.setImageResource(R.drawable.back);
		MainTabFrame.mainTabRightImageView.setImageResource(R.drawable.refresh);
		
		mBtnDeleteAll = (Button)getView().findViewById(R.id.btn_msg_delete_all);
		mBtnDeleteRead = (Button)getView().findViewById(R.id.btn_msg_delete_read);
		mBtnDeleteAll.setOnClickListener(this);
		mBtnDeleteRead.setOnClickListener(this);
		
		// parse_MsgInfo returns as soon as its thread starts, so this refreshView shows only rows
		// already stored locally; handler calls refreshView again once the server reports success.
		parse_MsgInfo();
		refreshView();

 	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		// For SimpleAdapter the item id equals the position, so the cast value indexes messageList
		// directly.
		final Map<String, Object> msg = messageList.get((int)l.getItemIdAtPosition(position));
		TextView content = new TextView(getActivity());
		try {
			// The content is decoded as URL-encoded UTF-8 before display; if decoding throws, the
			// text view stays empty.
			content.setText(URLDecoder.decode(msg.get("message_content").toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		new AlertDialog.Builder(getActivity())
        .setTitle(msg.get("message_title").toString())
        .setView(content)
        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
            	// The subtitle value is passed to both update and delete to pick the row; marking
            	// read passes "Unread" and "0", while getAllMessage treats only "1" as unread.
            	MainTabFrame.databaseAdapter.update_MessageTable(msg.get("message_subtitle").toString(), "Unread", "0");
            	refreshView();
            }  
        }).setNegativeButton("删除", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
            	MainTabFrame.databaseAdapter.delete_MessageTable(msg.get("message_subtitle").toString());
            	refreshView();
            }  
        }).show();  
	}
	
	@Override
	public void onClick(View v) {
		progressDialog = ProgressDialog.show(getActivity(), null, "正在删除");
		switch(v.getId()) {
		case R.id.btn_msg_delete_all:
			// Deletion happens only in the positive-button callback; cancelling leaves the table
			// untouched.
			new AlertDialog.Builder(getActivity())
            .setTitle("确定删除所有信息？")
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int which) {  
                	MainTabFrame.databaseAdapter.clearAll_MessageTable();
                	refreshView();
                }  
            }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int which) {  
                	return;  
                }  
            }).show();  
			break;
		case R.id.btn_msg_delete_read:
			new AlertDialog.Builder(getActivity())
            .setTitle("确定删除已读信息？")
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int which) {  
                	MainTabFrame.databaseAdapter.clearRead_MessageTable();
                	refreshView();
                }  
            }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int which) {  
                	return;
                }  
            }).show();  
			break;
		
		default:
			break;
		}
		progressDialog.dismiss();
	}
	
	/**
	 * Reloads from the local database, not the server; an empty table still gets an empty adapter
	 * after the toast.
	 */
	public void refreshView() {
		getAllMessage();
		if(messageList.size() == 0) {
			showToast("没有消息");
		}
		// 将messageList中map的key依次映射到列表项布局中的控件id
		adapter = new SimpleAdapter(getActivity(), messageList, R.layout.message_list_item, new String[] { "message_img_pre", "message_title", "message_subtitle",  "message_img_aft"}, new int[] { R.id.message_img_pre, R.id.message_title, R.id.message_subtitle, R.id.message_img_aft });
		setListAdapter(adapter);
	}
	
	public void parse_MsgInfo(){
		// This dialog is closed by handler once the worker thread reports a result.
		progressDialog = ProgressDialog.show(getActivity(), null, "正在刷新");
		final String cmd = "#316#" + MainTabFrame.LoginedUserID + "#";
		
		new Thread(){
			@Override
			public void run(){
				try {
					ArrayList<ArrayList<String>> data = CommunicationToServer.CommunicationUntil(cmd, "409");
					// Rows are handled in order: each "409" row is a message and is stored, and
					// the first row with any other code sends one handler message and ends the
					// loop. Example: rows [409…], [409…], [410] insert two messages, then trigger
					// refreshView.
					for(int i = 0; i < data.size(); i++) {
						ArrayList<String> element = data.get(i);
						if(element.get(0).equals("409")) {
							String EqtSN = element.get(1);
							String InquiryTime = element.get(2);
							// A non-numeric type, or a time not in the yyyy-mm-dd hh:mm:ss form
							// that Timestamp.valueOf needs, throws and ends the loop with
							// GET_MSG_ERROR.
							int MessageType = Integer.valueOf(element.get(3));
							String MessageContent = element.get(4);
							String Unread = "1";
							
							// New rows are stored with the unread flag "1".
							MainTabFrame.databaseAdapter.insert_MessageTable(EqtSN, Timestamp.valueOf(InquiryTime), MessageType, MessageContent, Unread);
						}else if(element.get(0).equals("401")){
							Message msg = new Message();
							msg.what = GET_MSG_FAILURE;
							handler.sendMessage(msg);
							break;
						}else if(element.get(0).equals("410")){
							Message msg = new Message();
							msg.what = GET_MSG_SUCCESS;
							handler.sendMessage(msg);
							break;
						}else {	//无法识别的回复
							Message msg = new Message();
							msg.what = GET_MSG_FAILURE;
							handler.sendMessage(msg);
							break;
						}
					}
				}catch(Exception ex) {
					Message msg = new Message();
					msg.what = GET_MSG_ERROR;
					handler.sendMessage(msg);
					ex.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Builds one map per table row by column index. Column 3 picks the title (0 gives the
	 * system-message title, any other value the alarm title), column 2 becomes the subtitle,
	 * column 4 the content, and column 5 equal to "1" picks the unread icon.
	 */
	public void getAllMessage() {
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
		Cursor c = MainTabFrame.databaseAdapter.getAll_MessageTable();
		// On an empty cursor getCount is 0, so the loop body never runs.
		c.moveToFirst();
		for(int i = 0; i < c.getCount(); i++){
			Map<String, Object> map = new HashMap<String, Object>();
			if(c.getInt(3) == 0){
				map.put("message_title", "系统消息");
			} else{
				map.put("message_title", "报警");
			}
			map.put("message_subtitle", c.getString(2));
			map.put("message_content", c.getString(4));
			if(c.getString(5).equals("1")){
				map.put("message_img_pre", R.drawable.message_unread);
			} else{
				map.put("message_img_pre", R.drawable.message_read);
			}
			map.put("message_img_aft", R.drawable.more);
			resultList.add(map);
			c.moveToNext();
		}
		c.close();
		// Assigned only after the cursor has been read through, so the static list is swapped in
		// one step.
		messageList = resultList;
	}
	
	/**
	 * Only restarts the server fetch; the list updates when handler receives the success code.
	 */
	void refreshMessage() {
		parse_MsgInfo();

	}
	
	private void showToast(String toastString) {
		Toast toast = Toast.makeText(getActivity(), toastString, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
}
