/*
 * Lets the user bind a SIM number to the equipment currently selected in MainTabFrame, then call
 * that number. refreshView reads the stored phone from Fragment_equipment's list. A value of at
 * least 11 characters locks the input and shows the call and reset buttons; otherwise the editable
 * input and the set button show. The set button runs validate, which also stores the number in
 * simNO_new, and sends it on a background thread. On success handler writes simNO_new into the
 * equipment entry and runs refreshView again, so validate must precede the send.
 */
package com.telnonix.EVLocSys;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Map;

public class Fragment_sound extends Fragment implements View.OnClickListener
{

	/**
	 * Holds the inflated layout; the views are looked up through getView instead.
	 */
	private View rootView;							//缓存Fragment的view

	private EditText mEditTextSIMNo = null;			//SIM卡号输入框
	private Button mButtonOk = null;				//设置“确定”按钮
	private Button mButtonCall = null;				//设置“拨打”按钮
	private Button mButtonReset = null;
	private ProgressDialog progressDialog = null;
	
	/**
	 * eqtSn and simNO capture the selected serial and its stored phone at the last refreshView;
	 * simNO_new holds the number validate last accepted, which handler saves on success.
	 */
	private String eqtSn = null;
	private String simNO = null;
	private String simNO_new = null;		

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view;

		if (container == null) 
		{
			view = null;
		}
		else 
		{
			rootView = inflater.inflate(R.layout.fragment_sound, container,	false);

			view = rootView;
		}

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		mEditTextSIMNo = (EditText) getView().findViewById(R.id.sound_sim_no_edit);
		mButtonOk = (Button) getView().findViewById(R.id.sound_sureButton);
		mButtonCall = (Button) getView().findViewById(R.id.sound_button_call);
		mButtonReset = (Button) getView().findViewById(R.id.sound_button_reset);
		
		mButtonOk.setOnClickListener(this);
		mButtonCall.setOnClickListener(this);
		mButtonReset.setOnClickListener(this);
		
		// Sets the shared title-bar images: the back image on the left is shown, the refresh image
		// on the right is hidden.
		MainTabFrame.mainTabLeftImageView.setVisibility(View.VISIBLE);
		MainTabFrame.mainTabRightImageView.setVisibility(View.INVISIBLE);
		MainTabFrame.mainTabLeftImageView.setImageResource(R.drawable.back);
		MainTabFrame.mainTabRightImageView.setImageResource(R.drawable.refresh);
		
		refreshView();
	}
	
	private void refreshView()
	{
		eqtSn = MainTabFrame.locationEqtSn;
		// findEquipmentLoc must return a map with an "equipment_phone" entry for the selected
		// serial; its string form decides the mode below.
		simNO = Fragment_equipment.findEquipmentLoc(eqtSn).get("equipment_phone").toString();
		
		// E.g. a stored "13800000000" (11 characters) gives call mode, while an empty string gives
		// set mode.
		if(simNO.length() >= 11)
		{
			mButtonOk.setVisibility(View.GONE);
			mButtonCall.setVisibility(View.VISIBLE);
			mButtonReset.setVisibility(View.VISIBLE);
			mEditTextSIMNo.setText(simNO);
			mEditTextSIMNo.setEnabled(false);
		}
		else
		{
			mButtonCall.setVisibility(View.GONE);
			mButtonReset.setVisibility(View.GONE);
			mButtonOk.setVisibility(View.VISIBLE);
			mEditTextSIMNo.setEnabled(true);
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		
		//点击"设置"按钮
		case R.id.sound_sureButton:
			if(validate())
			{
				//隐藏软键盘
				if(getActivity().getCurrentFocus() != null)
				{
					InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
				}		
				
				//显示进度条
				this.progressDialog = ProgressDialog.show(getActivity(), null, "正在设置，请稍后");
				
				new Thread()
				{
					Socket socket = null;
					
					public void run()
					{
						try 
						{
							socket = new Socket(getActivity().getString(R.string.SERVER_IP), CommunicationToServer.port);
							// A reply that takes longer than 1000 ms throws and is reported as
							// code 12.
							socket.setSoTimeout(1000);
							
		    				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		    				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		    				
		    				// The request has the form "#311#serial#number#", using the edit text
		    				// that validate has just checked to be 11 digits.
		    				String equipmentInfo = "#311#" + MainTabFrame.locationEqtSn + "#" + mEditTextSIMNo.getText().toString() + "#";
		    				
		    				out.println(equipmentInfo);
		    				
		    				// If the server closes without replying, readLine returns null and the
		    				// equals call below throws, so that case also reaches the catch block
		    				// and reports code 12.
		    				equipmentInfo = in.readLine();
		    				
		    				if(equipmentInfo.equals("#401#Success#"))
		    				{
		    					Message msgMessage = new Message();
		    					msgMessage.what = 11;
		    					handler.sendMessage(msgMessage);
		    					
		    				}
		    				else if(equipmentInfo.equals("#401#Failure#"))
		    				{
		    					Message msgMessage = new Message();
		    					msgMessage.what = 13;
		    					handler.sendMessage(msgMessage);
		    				}
		    				else	//无法识别的回复
		    				{
		    					// An unrecognised reply is reported the same way as an explicit
		    					// failure (13).
		    					Message msgMessage = new Message();
		    					msgMessage.what = 13;
		    					handler.sendMessage(msgMessage);
		    				}
						} 
						catch (Exception e) 
						{
							Message msgMessage = new Message();
							msgMessage.what = 12;
							handler.sendMessage(msgMessage);
							
							e.printStackTrace();
						}
						finally
						{
							// Runs on every path, passing the socket, possibly still null, to
							// CommunicationToServer.close.
							CommunicationToServer.close(socket);
						}
					}
				}.start();
			}
			else
			{
				// When validation fails no dialog is shown and no thread starts, so handler is not
				// involved.
				Toast.makeText(getActivity(), "SIM卡号码错误，请重新输入", Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.sound_button_call:
			// Dials simNO, the number loaded by the last refreshView; ACTION_CALL places the call
			// directly and needs the call-phone permission.
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + simNO));
			startActivity(callIntent);
			
			break;
			
		case R.id.sound_button_reset:
			// Reset only switches back to set mode locally; the stored number stays unchanged
			// until a new set succeeds.
			mButtonOk.setVisibility(View.VISIBLE);
			mEditTextSIMNo.setEnabled(true);
			
			mButtonCall.setVisibility(View.GONE);
			mButtonReset.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}
	
	/*
	 * Handler
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler()
	{
		// Codes handled: 11 success, 12 network failure, 13 rejected or unrecognised reply; the
		// dialog is dismissed after any code.
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			switch(msg.what)
			{
				case 11:
					Toast toast = Toast.makeText(getActivity(), "设置成功！", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
					// The entry's equipment_phone is replaced with simNO_new and the map is stored
					// back at its index, so the following refreshView rereads the new number and
					// switches to call mode.
					int index = Fragment_equipment.findEquipmentIndex(eqtSn);
					Map<String, Object> eqtInfo = Fragment_equipment.findEquipmentLoc(eqtSn);
					eqtInfo.put("equipment_phone", simNO_new);
					Fragment_equipment.AllEquipmentInfoList.set(index, eqtInfo);
					
					refreshView();
					
					break;

				case 12:
					Toast toast1 = Toast.makeText(getActivity(), "网络不给力哦", Toast.LENGTH_SHORT);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
					
					break;
				case 13:
					Toast toast2 = Toast.makeText(getActivity(), "设置失败，请重试", Toast.LENGTH_SHORT);
					toast2.setGravity(Gravity.CENTER, 0, 0);
					toast2.show();
				break;
			}
			
			//消除进度条
			progressDialog.dismiss();
		}
	};
	
	/*
	 * 检查SIM卡号是否为11位数字
	 */
	private boolean validate()
	{
		// Returns true only for exactly 11 ASCII digits (bytes 48–57) and records that string in
		// simNO_new; any other input leaves simNO_new unchanged.
		String simString = mEditTextSIMNo.getText().toString();
		
		if(simString.length() == 11)
		{
			byte tmp;
			byte[] temp;
			
			temp = simString.getBytes();
			
			for(int i = 0; i < simString.length(); i++)
			{
				tmp = temp[i];
				
				if((tmp >= 48) && (tmp <= 57))
				{
					continue;
				}
				else
				{
					return false;
				}				
			}
			
			simNO_new = simString;
			return true;
		}
		else
		{
			return false;
		}
	}

}
