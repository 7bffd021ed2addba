/*
 * Lists the user's equipment from the shared AllEquipmentInfoList. Parser_EqtInfo turns each raw
 * record into a display row in equipmentList, which the static adapter shows. Tapping a row finds
 * the record's serial by name and hands the name and serial to MainTabFrame's info fragment before
 * switching to it. The add button goes to the add view when logged in and otherwise offers to go
 * to login. The find methods search AllEquipmentInfoList linearly.
 */
package com.telnonix.EVLocSys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fragment_equipment extends ListFragment implements View.OnClickListener
{
	
	private View rootView;
	
	/**
	 * Static, so the adapter, rows and source list are shared by every instance and reachable from
	 * other classes.
	 */
	static public SimpleAdapter adapter = null;
	/**
	 * Raw records keyed by equipment_name, equipment_sn, equipment_state and equipment_time, with
	 * names in the URL-encoded form that Parser_EqtInfo decodes; null means nothing is loaded.
	 */
	static public List<Map<String, Object>> AllEquipmentInfoList = null;
	/**
	 * Display rows built by Parser_EqtInfo in source order; the adapter keeps the list it was
	 * given, so a later Parser_EqtInfo call is not shown until a new adapter is set.
	 */
	static public List<Map<String, Object>> equipmentList = null;
	
	private TextView mTextViewAdd = null;
	private TextView mTextViewCnt = null;
	private TextView mTextViewStatus = null;
	
	static public FragmentTransaction fragmentTransaction = null;
	static public FragmentManager fragmentManager = null;
	private Fragment_equipment_info fragment_equipment_info;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Without a parent container, no view is inflated.
		if (container == null) 
		{
		    return null;
		}
		
		rootView = inflater.inflate(R.layout.fragment_equipment,
				container, false);
		
		return rootView;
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
		
		// The rows must exist before the adapter is built on equipmentList.
		Parser_EqtInfo();
		
		adapter = new SimpleAdapter(getActivity(), equipmentList, R.layout.equipment_list_item,
				new String[] { "equipment_img_pre", "equipment_text", "equipment_state", "equipment_img_aft" },
				new int[] { R.id.equipment_img_pre, R.id.equipment_text, R.id.equipment_state, R.id.equipment_img_aft });
				    
		setListAdapter(adapter);
		
		mTextViewAdd = (TextView) getView().findViewById(R.id.equipment_add);
		mTextViewCnt = (TextView) getView().findViewById(R.id.equipment_cnt);
		mTextViewStatus = (TextView) getView().findViewById(R.id.equipment_status);

		mTextViewAdd.setOnClickListener(this);

		this.refreshView();
	}
	
	// for view
	private void refreshView()
	{
		// The status text is set only after a successful login; the count falls back to 0 when
		// nothing is loaded.
		if(MainTabFrame.isLoginSuccess)
			mTextViewStatus.setText("正常");
		int eqtCnt = 0;
		if(AllEquipmentInfoList != null)
			eqtCnt = AllEquipmentInfoList.size();
		mTextViewCnt.setText(String.valueOf(eqtCnt));
	}
	
	@SuppressLint("Recycle")
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		
		if (fragment_equipment_info == null) 
		{
			fragment_equipment_info = new Fragment_equipment_info();
		}
		
		// SimpleAdapter reports an item's id as its position, so the id indexes equipmentList
		// directly.
		String selectedEqtName = equipmentList.get((int) l.getItemIdAtPosition(position)).get("equipment_text").toString();
		
		try 
		{
			// Displayed names are decoded, so re-encoding gives the stored form that
			// findEquipmentRecord compares against.
			selectedEqtName = URLEncoder.encode(selectedEqtName, "UTF-8");
		} 
		catch (UnsupportedEncodingException e1) 
		{
			e1.printStackTrace();
		}
		
		// Null when no record's name matches.
		String selectedEqtSn = findEquipmentRecord(selectedEqtName);
		// The name passed on is the encoded form.
		MainTabFrame.fragment_equipment_info.setName(selectedEqtName);
		MainTabFrame.fragment_equipment_info.setSn(selectedEqtSn);
		
		MainTabFrame.gotoEquipmentInfoView();
	}
	
	public static void Parser_EqtInfo()
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try
		{
			if(AllEquipmentInfoList != null)
			{
				for(int i = 0; i < AllEquipmentInfoList.size(); i++)
				{
					Map<String, Object> eqtInfo = AllEquipmentInfoList.get(i);
					Map<String, Object> map = new HashMap<String, Object>();
					
					// A record missing any of these keys throws here; the outer catch then ends
					// the loop and keeps the rows built so far.
					String eqtName = eqtInfo.get("equipment_name").toString();
					String eqtState = eqtInfo.get("equipment_state").toString();
					String eqtTime = eqtInfo.get("equipment_time").toString();
					try
					{
						eqtName = URLDecoder.decode(eqtName, "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{
					}
					
					map.put("equipment_text", eqtName);
					// State "9" shows as stationary and any other value as moving, each followed
					// by the record's time.
					if(eqtState.equals("9"))
						map.put("equipment_state", "静止" + "  " + eqtTime);
					else
						map.put("equipment_state", "行驶中" + " " + eqtTime);
					map.put("equipment_img_pre", R.drawable.equipment_ico);
					map.put("equipment_img_aft", R.drawable.more);
					list.add(map);
				}
			}
		}
		catch(Exception e)
		{
		}
		equipmentList = list;
	}

	public void addEquipment(String name, String sn, String photo) 
	{
		// Adds a display row only; AllEquipmentInfoList and the count shown by refreshView are
		// unchanged, and the row has no state text.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("equipment_text", name);
		map.put("equipment_img_pre", R.drawable.equipment_ico);
		map.put("equipment_img_aft", R.drawable.more);
		equipmentList.add(map);
		adapter.notifyDataSetChanged();
		this.refreshView();
	}
	
	private String findEquipmentRecord(String eqtName)
	{
		if(AllEquipmentInfoList != null)
		{
			for(int i = 0; i < AllEquipmentInfoList.size(); i++)
			{
				Map<String, Object> eqtInfo = AllEquipmentInfoList.get(i);
				if(eqtInfo.get("equipment_name").toString().equals(eqtName))
					return eqtInfo.get("equipment_sn").toString();
			}
		}
		return null;
	}
	
	/**
	 * Returns the whole raw record with this serial, or null.
	 */
	static public Map<String, Object> findEquipmentLoc(String eqtSn)
	{
		if(AllEquipmentInfoList != null)
		{
			for(int i = 0; i < AllEquipmentInfoList.size(); i++)
			{
				Map<String, Object> eqtInfo = AllEquipmentInfoList.get(i);
				if(eqtInfo.get("equipment_sn").toString().equals(eqtSn))
					return eqtInfo;
			}
		}
		return null;
	}
	
	/**
	 * Compares against the stored name form, so the name must be passed in that form.
	 */
	static public Map<String, Object> findEquipmentLocByName(String eqtName)
	{
		if(AllEquipmentInfoList != null)
		{
			for(int i = 0; i < AllEquipmentInfoList.size(); i++)
			{
				Map<String, Object> eqtInfo = AllEquipmentInfoList.get(i);
				if(eqtInfo.get("equipment_name").toString().equals(eqtName))
					return eqtInfo;
			}
		}
		return null;
	}
	
	/**
	 * Position in AllEquipmentInfoList, or -1 when the serial is absent or nothing is loaded.
	 */
	static public int findEquipmentIndex(String eqtSn)
	{
		if(AllEquipmentInfoList != null)
		{
			for(int i = 0; i < AllEquipmentInfoList.size(); i++)
			{
				Map<String, Object> eqtInfo = AllEquipmentInfoList.get(i);
				if(eqtInfo.get("equipment_sn").toString().equals(eqtSn))
					return i;
			}
		}
		return -1;
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.equipment_add:
				if(MainTabFrame.isLoginSuccess)
				{
					MainTabFrame.gotoEquipmentAddView();
				}
				else
				{
					// The dialog asks whether to go to login; cancel just closes it.
					new AlertDialog.Builder(getActivity()).setTitle("未登录，是否转到登录？")
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
				           MainTabFrame.gotoLoginView();
						}
					})
					.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
									}
								}).show();
				}
				
				break;
			default:
				break;
		}

	}
}
