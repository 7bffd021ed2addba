/*
 * Lets the logged-in user change their password. validate checks the form first; then a worker
 * thread sends the user name, old password and new password over a socket and reads one reply
 * line. modifyPassword turns that reply into a code for handler, which dismisses the progress
 * dialog and either saves the new password locally and returns to the information view, or shows
 * an error text. The cancel button clears the fields and returns without contacting the server.
 */
package com.telnonix.EVLocSys;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class Fragment_modify_password extends Fragment implements View.OnClickListener{

	private View rootView = null;
	
	private TextView mTextViewUser = null;
	private EditText mEditTextPwdPre = null;
	private EditText mEditTextPwd1st = null;
	private EditText mEditTextPwd2nd = null;
	private TextView mTextViewError = null;
	
	private Button mButtonModifyOk = null;
	private Button mButtonCancel= null;
	private ProgressDialog progressDialog = null;
	
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			progressDialog.dismiss();
			switch (msg.what) {
			case 11:
				// Tries the local update up to three times and stops at the first true; the view
				// switches afterwards whatever the outcome.
				for(int i = 0; i < 3; i++) {
					if(MainTabFrame.databaseAdapter.update_LoginUserTable(mTextViewUser.getText().toString(), "Password", mEditTextPwd1st.getText().toString())) break;
				}
				clearForm();
				MainTabFrame.gotoInformationView();
				break;
			case 12:
				mTextViewError.setText("网络连接失败");
				break;
			case 13:
				mTextViewError.setText("服务器修改失败，请重试");
				break;
			case 14:
				mTextViewError.setText("登录密码错误");
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		if (container == null) {  
            return null;
        }  else {  
            rootView = inflater.inflate(R.layout.fragment_modify_password,  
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
		mTextViewUser			= (TextView)getView().findViewById(R.id.modify_pwd_user);
		mEditTextPwdPre	= (EditText)getView().findViewById(R.id.modify_pre_password_edit);
		mEditTextPwd1st	= (EditText)getView().findViewById(R.id.modify_crt_password_1st_edit);
		mEditTextPwd2nd	= (EditText)getView().findViewById(R.id.modify_crt_password_2nd_edit);
		mTextViewError		= (TextView)getView().findViewById(R.id.modify_password_error);

		mButtonModifyOk			= (Button)getView().findViewById(R.id.modify_password_ok);
		mButtonCancel			= (Button)getView().findViewById(R.id.modify_password_cancel);
		
		mButtonModifyOk.setOnClickListener(this);
		mButtonCancel.setOnClickListener(this);
		
		mTextViewError.setText("");
		
		// The user name comes from the information fragment and is sent as the account in the #302
		// command.
		mTextViewUser.setText(MainTabFrame.fragment_information.getLoginUserName());
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.modify_password_ok:{	
			if(validate()) {
				// 隐藏软键盘
				if (getActivity().getCurrentFocus() != null){  
					((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
				}
				// Shown only after validation passes; handler dismisses it.
				progressDialog = ProgressDialog.show(getActivity(), null, "正在更新密码，请稍候");
				
				new Thread(){
					Socket socket = null;
					public void run(){
						try {
							socket = new Socket(getActivity().getString(R.string.SERVER_IP), CommunicationToServer.port);
							// The 1000 ms read timeout makes readLine throw instead of blocking,
							// and that exception is reported as code 12.
							socket.setSoTimeout(1000);
							PrintWriter out = new PrintWriter(socket.getOutputStream(), true); // 自动flush
							BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
							// Fields are joined by '#'; validate allows only letters and digits in
							// both passwords, so neither can contain the separator.
							String cmd = "#302"
									+ "#" + mTextViewUser.getText().toString()
									+ "#" + mEditTextPwdPre.getText().toString()
									+ "#" + mEditTextPwd1st.getText().toString()
									+ "#";
							out.println(cmd);
							// modifyPassword posts its own code when it returns false, so 11 is
							// sent only here and each attempt posts one message to handler.
							if(modifyPassword(in.readLine())) {
								Message msg = new Message();
								msg.what = 11;
								handler.sendMessage(msg);
							}
						}catch(Exception ex) {
							Message msg = new Message();
							msg.what = 12;
							handler.sendMessage(msg);
							ex.printStackTrace();
						}finally {
							// Runs after success, failure or exception alike.
							CommunicationToServer.close(socket);
						}
					}
				}.start();
			}
			break;
		}
		case R.id.modify_password_cancel:{
			clearForm();
			MainTabFrame.gotoInformationView();
			break;
		}
		}
 	}

	
	/**
	 * Compares the whole reply line exactly: only "#401#Success#" yields true.
	 * "#405#ExPasswordWrong#" maps to 14, and a null line (stream ended), "#401#Failure#" or any
	 * other text maps to 13.
	 */
	private boolean modifyPassword(String reply) {
		boolean result = false;
		Message msg = new Message();
		if(reply != null) {
			if(reply.equals("#401#Failure#")) {
				msg.what = 13;
				handler.sendMessage(msg);
			}else if(reply.equals("#405#ExPasswordWrong#")) {
				msg.what = 14;
				handler.sendMessage(msg);
			}else if(reply.equals("#401#Success#")) {
				result = true;
			}else {
				msg.what = 13;
				handler.sendMessage(msg);
			}
		}else {
			msg.what = 13;
			handler.sendMessage(msg);
		}
		return result;
	}
	
	/**
	 * Clears the error text, then returns false at the first problem with its message shown.
	 * Checks run in order: old password present and alphanumeric, both new fields present, first
	 * new password alphanumeric, then both new entries equal. Example: old "abc1" and new "x_9"
	 * fail at the underscore before the match check.
	 */
	private boolean validate() {
		mTextViewError.setText("");
		String pwd = mEditTextPwdPre.getText().toString();
		String pwd_1 = mEditTextPwd1st.getText().toString();
		String pwd_2 = mEditTextPwd2nd.getText().toString();
		if(pwd.equals("")) {
			mTextViewError.setText("请输入登录密码");
			return false;
		}else {
			int passwordLength = pwd.length();
			// Any non-ASCII character fails, since its encoded bytes fall outside these letter and
			// digit ranges.
			byte[] passwordBytes = pwd.getBytes();
			for(int i = 0 ; i < passwordLength; i++){
				if( !( (passwordBytes[i] >= 'a' && passwordBytes[i] <= 'z')
					|| (passwordBytes[i] >= 'A' && passwordBytes[i] <= 'Z')
					|| (passwordBytes[i] >= '0' && passwordBytes[i] <= '9') ) ){
					mTextViewError.setText("请重新输入登录密码，只能包含字母、数字");
					return false;
				}
			}
		}
		if(pwd_1.equals("") || pwd_2.equals("")) {
			mTextViewError.setText("请输入新密码");
			return false;
		}else {
			int crtPasswordLength = pwd_1.length();
			byte[] passwordBytes = pwd_1.getBytes();
			for(int i = 0 ; i < crtPasswordLength; i++){
				if( !( (passwordBytes[i] >= 'a' && passwordBytes[i] <= 'z')
					|| (passwordBytes[i] >= 'A' && passwordBytes[i] <= 'Z')
					|| (passwordBytes[i] >= '0' && passwordBytes[i] <= '9') ) ){
					mTextViewError.setText("请重新输入新密码，只能包含字母、数字");
					return false;
				}
			}	
			// Only pwd_1 is scanned; pwd_2 needs no scan because it must equal pwd_1.
			if( !pwd_1.equals(pwd_2)) {
				mTextViewError.setText("密码输入不一致，请重新输入");
				return false;
			}		
		}
		return true;
	}
	
	/**
	 * The user label is left as is, since it shows the logged-in name rather than input.
	 */
	private void clearForm() {
		mEditTextPwdPre.setText("");
		mEditTextPwd1st.setText("");
		mEditTextPwd2nd.setText("");	
	}
	
}
