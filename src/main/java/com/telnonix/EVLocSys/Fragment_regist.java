/*
 * Collects a new account's user name, password (typed twice), email and phone, checks them
 * locally, and sends them to the server as one line on a background thread. onActivityCreated
 * binds the views and click listeners. onClick runs validate, shows a progress dialog and starts
 * the socket thread, which turns the reply into a message code through regist or its catch block.
 * handler then dismisses the dialog and either clears the form and returns to the login view or
 * shows an error text. Each submission that passes validate ends in exactly one message to
 * handler.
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

public class Fragment_regist extends Fragment implements View.OnClickListener
{
	/**
	 * Holds the inflated layout; onActivityCreated looks the views up through getView rather than
	 * through this field.
	 */
	private View rootView;		//缓存Fragment的view
	
	private EditText mEditTextUser = null;						//用户名输入框
	private EditText mEditTextPwd1st = null;					//密码输入框
	private EditText mEditTextPwd2nd = null;
	private EditText mEditTextEmail = null;
	private EditText mEditTextPhone = null;
	private TextView mTextViewError = null;						//提示信息
	private Button mButtonRegistOk = null;							//"注册"按钮
	private Button mButtonCancel = null;							//“取消”按钮
	
	/**
	 * Shown by onClick before the thread starts and dismissed by handler on whichever message the
	 * thread posts.
	 */
	private ProgressDialog progressDialog = null;
	
	/*
	 * 加载fragment
	 */
	@Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
		View view;
    	// With no parent container no layout is inflated, null is returned and rootView stays
    	// unset.
    	if(container == null)
    	{
    		view = null;
    	}
    	else
    	{
    		rootView = inflater.inflate(R.layout.fragment_regist, container, false);
    		view = rootView;
    	}
		return view;
    }	
	
	/*
	 * 初始化fragment
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// The views exist only after onCreateView has returned the layout, so the lookups happen
		// here rather than in onCreate.
		mEditTextUser = (EditText)getView().findViewById(R.id.regist_user_edit);
		mEditTextPwd1st = (EditText)getView().findViewById(R.id.regist_password_1st_edit);
		mEditTextPwd2nd = (EditText)getView().findViewById(R.id.regist_password_2nd_edit);
		mEditTextEmail = (EditText)getView().findViewById(R.id.regist_email_edit);
		mEditTextPhone = (EditText)getView().findViewById(R.id.regist_phone_edit);
		mTextViewError = (TextView)getView().findViewById(R.id.regist_error);
		mButtonRegistOk = (Button)getView().findViewById(R.id.regist_ok);
		mButtonCancel = (Button)getView().findViewById(R.id.regist_cancel);
		
		// Both buttons share onClick, which dispatches on the view id.
		mButtonRegistOk.setOnClickListener(this);
		mButtonCancel.setOnClickListener(this);
		
	}
	
	/*
	 * 当前fragment对应的点击事件
	 */
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.regist_ok:						//"注册"按钮
				//输入经过检查，如果正确提交给服务器验证
				if(validate())
				{
					//隐藏软键盘
					if(getActivity().getCurrentFocus() != null)
					{
						// Hides the keyboard through the focused view's window token; this is
						// skipped when nothing has focus, since getCurrentFocus would then be
						// null.
						InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
					}
					
					//显示进度条
					this.progressDialog = ProgressDialog.show(getActivity(), null, "正在注册新账户，请稍候");
					
					// The socket connect and read block, so they run on their own thread and
					// report back to the UI only through handler messages.
					new Thread()
					{
						Socket socket = null;
						
						public void run()
						{
							String registInfo = null;
							
							try 
							{
								socket = new Socket(getActivity().getString(R.string.SERVER_IP), CommunicationToServer.port);
								// A read that waits longer than 1000 ms throws, which lands in the
								// catch block and reports code 12.
								socket.setSoTimeout(1000);
								
			    				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			    				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			    				
			    				registInfo = "#301#" + mEditTextUser.getText().toString() + "#" + mEditTextPwd1st.getText().toString() + "#" + mEditTextEmail.getText().toString() + "#" + mEditTextPhone.getText().toString() + "#";
			    				
			    				//将用户注册的信息发送到服务器端
			    				out.println(registInfo);
			    				
			    				// Only the first reply line is read; it is null if the server
			    				// closes without replying.
			    				registInfo = in.readLine();
			    				// On false, regist has already posted the matching error code, so
			    				// only the success case posts a message here.
			    				if(regist(registInfo) == true)
			    				{
			    					Message msgMessage = new Message();
			    					msgMessage.what = 11;
			    					handler.sendMessage(msgMessage);
			    					
			    				}
							} 
							catch (Exception e) 
							{
								// Any failure from connect through read, including the timeout, is
								// reported as a network failure (12).
								Message msgMessage = new Message();
								msgMessage.what = 12;
								handler.sendMessage(msgMessage);
								
								e.printStackTrace();
							}	
							finally
							{
								// Runs on every path, passing the socket to
								// CommunicationToServer.close even when it is still null because
								// the connect failed.
								CommunicationToServer.close(socket);
							}
						}
						
					}.start();

				}
			break;
			
			// Cancel discards the entries and switches to the login view without contacting the
			// server.
			case R.id.regist_cancel:
				clearForm();
				MainTabFrame.gotoLoginView();
			break;
			
			default:
			break;
		}
	}
	
	/**
	 * Codes handled: 11 success, 12 network failure, 13 generic failure, 14 user name taken, 15
	 * email taken.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			//消除进度条
			progressDialog.dismiss();
			
			// Any other code only dismisses the dialog.
			switch(msg.what)
			{
				case 11:
					clearForm();
					MainTabFrame.gotoLoginView();
				break;
				
				case 12:
					mTextViewError.setText("网络连接失败");
				break;
				
				case 13:
					mTextViewError.setText("注册失败，请重试");
				break;
				
				case 14:
					mTextViewError.setText("该账户名已被注册");
				break;
				
				case 15:
					mTextViewError.setText("该邮箱地址已被注册");
				break;
			}
		}
	};
	
	/*
	 * 查询当前用户注册的信息哪一项出错
	 * 一旦接收到的字符串不是"#401#Success#"就一定不是注册成功时返回的符号
	 */
	private boolean regist(String errString)
	{
		// One message object serves whichever branch posts it; exactly one message is sent unless
		// the reply is the success string.
		Message msg = new Message();				//消息对象,传递UI消息
		
		// Only exact string matches count; e.g. "#405#UserNameExist#" maps to 14, while a null or
		// unrecognised reply falls through to 13 below.
		if(errString != null)
		{
			if(errString.equals("#401#Failure#"))
			{
				msg.what = 13;
				handler.sendMessage(msg);
				
				return false;
			}
			else if(errString.equals("#405#UserNameExist#"))
			{
				msg.what = 14;
				handler.sendMessage(msg);
				
				return false;
			}
			else if(errString.equals("#405#EmailExist#"))
			{
				msg.what = 15;
				handler.sendMessage(msg);
				
				return false;
			}
			else if(errString.equals("#401#Success#"))
			{
				return true;
			}
		}
		
		//服务器未回复或回复无法识别，同样提示注册失败
		msg.what = 13;
		handler.sendMessage(msg);
		
		return false;
	}
	
	/*
	 * 检查用户输入是否符合规范
	 */
	private boolean validate()
	{
		// Clears the previous error first. The checks run in order (user, passwords, email, phone)
		// and stop at the first failure, whose text stays in mTextViewError.
		mTextViewError.setText("");
		String user = mEditTextUser.getText().toString();
		
		if(user.equals(""))
		{
			mTextViewError.setText("请输入账户名");
			return false;
		}
		else if(user.length() > 20)
		{
			mTextViewError.setText("账户名长度最高20位，请重新输入");
			return false;
		}
		else
		{
			// Checks the string's bytes: ASCII letters, digits and '_' (95) pass, while under
			// UTF-8, Android's default charset, any non-ASCII character produces bytes outside
			// these ranges and is rejected.
			byte[] userByte = user.getBytes();
			byte tmp;
			
			for(int i = 0; i < user.length(); i++)
			{
				tmp = userByte[i];
				if((tmp >= 97 && tmp <= 122) || (tmp >= 65 && tmp <= 90)|| (tmp >= 48 && tmp <= 57) || (tmp == 95))
				{
					continue;
				}
				else
				{
					mTextViewError.setText("请检查账户名，只能包含字母、数字和下划线");
					return false;
				}
			}
		}
		
		String pwd_1 = mEditTextPwd1st.getText().toString();
		String pwd_2 = mEditTextPwd2nd.getText().toString();
		
		// Both password entries must be non-empty and at most 10 characters; e.g. a 12-character
		// entry in either box fails here.
		if(pwd_1.equals("") || pwd_2.equals(""))
		{
			mTextViewError.setText("请输入密码");
			return false;
		}
		else if(pwd_1.length() > 10 || pwd_2.length() > 10)					//长度
		{
			mTextViewError.setText("密码最大长度位10位，请重新输入");
			return false;
		}
		else																//密码包含特殊符号
		{
			// Only the first entry's characters are checked here; the equality test below then
			// applies the same rule to the second entry.
			byte[] pwdByte = pwd_1.getBytes();
			byte tmp;
			
			for(int i = 0; i < pwd_1.length(); i++)
			{
				tmp = pwdByte[i];
				if((tmp >= 97 && tmp <= 122) || (tmp >= 65 && tmp <= 90)|| (tmp >= 48 && tmp <= 57))
				{
					continue;
				}
				else
				{
					mTextViewError.setText("请重新输入密码，只能包含字母、数字");
					return false;
				}
			}
		}
		
		//检查两次密码输入是否一致
		if(pwd_1.equals(pwd_2) == false)
		{
			mTextViewError.setText("密码输入不一致，请重新输入");
			return false;
		}
			
		String email = mEditTextEmail.getText().toString();
		
		if(email.equals(""))
		{
			mTextViewError.setText("请输入邮箱地址");
			return false;
		}
		else if(email.contains("@") == false)
		{
			mTextViewError.setText("不正确的邮箱地址格式");
			return false;
		}
		else
		{
			String tmpString = email.replaceAll("@", "A");
			byte[] tmpByte = tmpString.getBytes();
			
			
			for(int i = 0; i < tmpString.length(); i++)
			{
				if((tmpByte[i] >= 97 && tmpByte[i] <= 122) || (tmpByte[i] >= 65 && tmpByte[i] <= 90)|| (tmpByte[i] >= 48 && tmpByte[i] <= 57) || (tmpByte[i] == 46) || (tmpByte[i] == 95))
				{
					continue;
				}
				else
				{
					mTextViewError.setText("请重新输入邮箱，只能包含字母、数字和下划线");
					return false;
				}
			}
		}
		
		String phone = mEditTextPhone.getText().toString();
		
		if(phone.equals(""))
		{
			mTextViewError.setText("请输入手机号码");
			return false;
		}
		else if(phone.length() != 11)
		{
			// The phone number must be exactly 11 ASCII digits (bytes 48–57), e.g. "13800000000".
			mTextViewError.setText("手机号码长度应为11位");
			return false;
		}
		else
		{
			byte[] tmpByte = phone.getBytes();
			
			for(int i = 0; i < phone.length(); i++)
			{
				if((tmpByte[i] < 48) || (tmpByte[i] > 57))
				{
					mTextViewError.setText("手机号码必须全为数字");
					return false;
				}
			}
		}
		
		//通过用户输入的检查最后返回true
		return true;
	}
	
	/**
	 * Called after a successful registration and on cancel, so the form starts empty when it is
	 * shown again.
	 */
	private void clearForm()
	{
		mTextViewError.setText("");
		mEditTextUser.setText("");
		mEditTextPwd1st.setText("");
		mEditTextPwd2nd.setText("");
		mEditTextEmail.setText("");
		mEditTextPhone.setText("");
	}
}
