/*
 * Shows one tracked device on a Baidu map in one of three modes held in the static mapViewMode: 0
 * is a live position redrawn every INTERVAL ms from Fragment_equipment's data, 1 is history
 * playback, and 2 is driving-route planning from the phone's own location to the device. History
 * is read from the local database, topped up with pages fetched over a socket on a background
 * thread, and handed back through the single handler as message 51. refreshMapViewPath then merges
 * pathList into points via PathParser and builds markerList and pointsLine, which marker clicks
 * and playback index into. onActivityCreated must run with a logged-in session before any click
 * works, and onDestroyView stops the refresh runnable, the location client and the playback timer
 * and empties the lists.
 */
package com.telnonix.EVLocSys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.DotOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles clicks for every control wired in onActivityCreated and receives route results from the
 * RoutePlanSearch created there.
 */
@SuppressLint("NewApi")
public class Fragment_localizer extends Fragment implements View.OnClickListener,OnGetRoutePlanResultListener{
	
	/**
	 * These view fields stay null until onActivityCreated looks them up, so onClick and the
	 * handler both depend on that method having run first.
	 */
	private ImageView imageViewSelect;
	private ImageView imageViewPoint;
	private ImageView imageViewPath;
	private ImageView imageViewRoute;
	private ImageView imageViewPause;
	private ImageView imageViewPlay;
	private ImageView imageViewSure;
	private TextView textViewName;
	private TextView textViewTime;
	/**
	 * The start and end buttons hold a three-character prefix followed by HH:mm, as in the default
	 * "开始 07:00". selectTimeAction reads the hour at indices 3–5 and the minute at 6–8, and the
	 * sure button and message 51 take the last five characters, so the label must keep exactly
	 * this layout.
	 */
	private Button textViewStartTime;
	private Button textViewEndTime;
	/**
	 * Holds yyyy-MM-dd. It is joined with the start or end time to build the strings passed to
	 * Timestamp.valueOf, which throws if the format differs.
	 */
	private Button textViewCurrentDate;
	/**
	 * Shown in path mode (date, time range, play and pause) and route mode (search button)
	 * respectively. onClick toggles them as the mode changes.
	 */
	private View viewPlayMenu;
	private View viewRouteMenu;
	private Button routeSearch;
	private View rootView;  //缓存Fragment view
	
	//目标名称列表
	private static List<String> EquipmentNameList = null;
	//目标SN列表
	private static List<String> EquipmentSnList = null;

	//所有待绘制路径坐标信息列表，来源于数据库条目
	public List<PointInfo> pathList = new ArrayList<PointInfo>();
	//所有待绘制路径坐标信息列表，来源于路径合并算法函数
	public List<ConvergePointInfo> points = new ArrayList<ConvergePointInfo>();
	//标注点列表
	public List<Marker> markerList = new ArrayList<Marker>();
	//所有待绘制路径坐标信息列表中GPS定位列表部分，用于路径回放绘制
	public List<ConvergePointInfo> pointsLine = new ArrayList<ConvergePointInfo>();
	
    //类型选项，可定义一个MapView的多种类型场景   0：实时定位模式、1：路径定位模式、2：路径规划模式
	public static int mapViewMode = 0;
	//路径回放当前点索引
	private int pointIndex = 0;
	//标示是哪个选择菜单被点击了
	static int isPositivePushed = 0;  
	//标示实时定位定位时间间隔，毫秒
	static int INTERVAL = 5000;                            
	//标示按钮被请求触发了
	static boolean isSurePushed = false;	
	//标示是否是路径回放中
	static boolean isPlayed = false;
	//标示是否是路径回放中的暂停状态
	static boolean isPaused = false;   
	//选中的定位终端的SN
	static String locationEqtSn = null;
	//用于显示当前日期为默认初始化时间
	@SuppressLint("SimpleDateFormat")
	static SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static String date = "";

	//获取百度地图的父对象
	static MapView mMapView = null;
	//获取百度地图的子对象，用于地图操作
	BaiduMap mBaiduMap;
	//自定义覆盖物
	BitmapDescriptor bdPointGps = BitmapDescriptorFactory.fromResource(R.drawable.pin_red);
	/**
	 * showPoint uses the red pin for location type "1" with a small circle and the green pin for
	 * type "2" with a circle ten times wider.
	 */
	BitmapDescriptor bdPointLbs = BitmapDescriptorFactory.fromResource(R.drawable.pin_green);
	/**
	 * Icons for the first and last GPS points of a drawn path. A path with one GPS point gets only
	 * the end icon.
	 */
	BitmapDescriptor sta = BitmapDescriptorFactory.fromResource(R.drawable.icon_st);
	BitmapDescriptor end = BitmapDescriptorFactory.fromResource(R.drawable.icon_en);
	/**
	 * Icon of the moving marker that playPath creates and handler message 1 steps along
	 * pointsLine.
	 */
	BitmapDescriptor play = BitmapDescriptorFactory.fromResource(R.drawable.playpoint);
	/**
	 * Marks the phone's own position in route mode. That position is already in Baidu coordinates
	 * and is drawn without conversion.
	 */
	BitmapDescriptor myLoc = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);           
	
	//百度地图API客户端定位服务
	private LocationClient mLocClient;				   
	//地图状态，全局，保持每次切换保持统一
	MapStatus mMapStatus = null;
	//定义一个定时器对象
	Handler timer = new Handler();
	//回放定时器
	Timer playTimer = null;
	//标注物A
	private Marker mMarkerA;
	//定位坐标（GPS型）
	LatLng location_GPS = null;
	//定位结果（BD型）
	public LatLng myLocPoint;
	//路径规划
    private RoutePlanSearch mSearch;
    //用于对话框选择目标显示
    String[] strArr;
    //用于对话框选择目标显示
    String selectedName;
    //用于地图类型选择
    int mapType = 0;
	//用于刚进入或路径、定位切换时进度条显示
	ProgressDialog progressDialog = null;




	
//=============================消息处理函数============
/*		1 路径回放前进一个点					*/
/*		51 轨迹信息获取完成						*/
/*		12 获取轨迹信息时发生异常				*/
/*		13 服务器返回查询失败					*/
/*		14 服务器返回目标SN错误					*/
//=====================================================  
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			// Runs on the main thread. The Timer in playPath and the socket thread in
			// getLocInfo_MySQL post here, so every view change they cause happens in this method.
			switch(msg.what)
			{
			// A tick arrives every 800 ms while the playback Timer lives. When paused, isPlayed is
			// false and ticks do nothing, so resuming carries on from the same pointIndex instead
			// of restarting.
			case 1://  卡车一次回放轨迹
				if(isPlayed == true)
				{
					if(pointIndex < pointsLine.size())
					{
						//添加路径上的点坐标，需要中心偏移问题
						CoordinateConverter converter = new CoordinateConverter();
						// pointsLine holds raw GPS coordinates. Converting them the same way as
						// addPathPoint puts the moving marker on top of the drawn dots.
						converter.from(CoordinateConverter.CoordType.GPS);
				
						ConvergePointInfo cvPointInfo = pointsLine.get(pointIndex);
						float lat = cvPointInfo.getLat();
						float lng = cvPointInfo.getLng();
								
						LatLng point = new LatLng(lat,lng);
						
						converter.coord(point);
						point = converter.convert();
				       
						// mMarkerA is created by playPath before the Timer starts, so it exists
						// whenever isPlayed is true here.
						mMarkerA.setPosition(point);

						String time = cvPointInfo.getStrTime();
						
						// A count above one means PathParser merged several records into this
						// point, so the label shows the start and end times of the merged range.
						if(cvPointInfo.getConvergeCnt() > 1)
						{
							time += " --- "+cvPointInfo.getEndTime();
						}
						//部分显示空间太小，需压缩显示位置
						if(time.length()>25)
						{
							// With both stamps as 19-character yyyy-MM-dd HH:mm:ss strings, the
							// joined text is 43 characters. substring(11, 24) keeps "HH:mm:ss ---
							// " from the first stamp and substring(35) keeps the second stamp's
							// HH:mm:ss, giving "HH:mm:ss --- HH:mm:ss". A single 19-character
							// stamp takes the else branch and shows only HH:mm:ss.
							time = time.substring(11, 24)+time.substring(35);
							textViewTime.setText(time);
						}
						else
							textViewTime.setText(time.substring(11));
						
						pointIndex ++;
					}
					else
					{
						// Past the last GPS point, the marker is hidden and the Timer is
						// cancelled. The index is reset so the next play starts from the first
						// point, and the play button returns.
						mMarkerA.setVisible(false);
						
						playTimer.cancel();
						playTimer = null;
						
						pointIndex = 0;
						
						imageViewPause.setVisibility(View.GONE);
						imageViewPlay.setVisibility(View.VISIBLE);
						textViewTime.setText("轨迹回放结束");

						isPlayed = false;
						
						// Clearing the reference makes the next playPath add a fresh marker rather
						// than reuse this one.
						mMarkerA = null;
					}
				}
				break;
				
			case 51:
				//选择路径时，根据时间拦截路径信息，防止数据太庞大
				if(pathList.size()!= 0 && isSurePushed==true)
				{
					// Neither the database query nor the server request is given the end time, so
					// records later than it are removed here. This runs only for loads started by
					// the sure button.
					List<PointInfo> tmpList = new ArrayList<PointInfo>();
					
					String end = textViewEndTime.getText().toString();
					// With the end button at "结束 22:00", this builds "<date> 22:00:59", so records
					// from the whole end minute are kept.
					String enddate = textViewCurrentDate.getText().toString()+" "+end.substring(end.length()-5) +":"+ "59";
					long enddate_mils = Timestamp.valueOf(enddate).getTime();
					
					for(int i=0; i < pathList.size(); i++)
					{
						PointInfo pointInfo = pathList.get(i);
						String time = pointInfo.getTime();
						long time_mils = Timestamp.valueOf(time).getTime();
						
						if(time_mils <= enddate_mils)
							tmpList.add(pointInfo);
					}
					pathList.clear();
					pathList = tmpList;
				}
			
				if(pathList.size()!= 0)
				{
					imageViewPath.setVisibility(View.GONE);
					viewPlayMenu.setVisibility(View.VISIBLE);
					imageViewPoint.setVisibility(View.VISIBLE);
					
					// Path mode with mMapStatus null makes refreshMapViewPath centre and zoom on
					// PathParser's values.
					mapViewMode = 1;
					mMapStatus = null;
					MainTabFrame.mainTabTitleTextView.setText(R.string.title_path);
					refreshMapViewPath();
				}
				else
				{
					Toast toast;
					
					// isSurePushed separates a range the user asked for from a load the sure
					// button did not start. The second case also resets the range controls to the
					// whole day before reporting.
					if(isSurePushed == true)
						toast = Toast.makeText(getActivity(), "该时间段没有轨迹信息", Toast.LENGTH_SHORT);
					else
					{
						textViewStartTime.setText("开始 " + "00:00");
						textViewEndTime.setText("结束 " + "23:59");
						textViewCurrentDate.setText(sdf.format(new Date()).substring(0, 10));
						viewPlayMenu.setVisibility(View.VISIBLE);
						toast = Toast.makeText(getActivity(), "今天没有轨迹信息！", Toast.LENGTH_SHORT);
					}
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				// The dialog is created in the sure branch of onClick before getLocInfo starts,
				// and is dismissed here after both success and empty results.
				progressDialog.dismiss();
				break;
			// Codes 12, 13 and 14 from getLocInfo_MySQL all land here.
			default:
				Toast toast = Toast.makeText(getActivity(), "无法获取轨迹信息，请重试", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				progressDialog.dismiss();
				break;
			}
		}
	};
	
	//=========== 服务器连接定时工作===========
	//=========================================
	Runnable linkServerRunnable = new Runnable()
	{
		@Override
		public void run()
		{				
			// The runnable reposts itself every INTERVAL ms in every mode but refreshes only in
			// live mode. onDestroyView removes it.
			if(mapViewMode==0)
				refreshMapView();
			//用线程的延迟来使得用户的位置信息实时显示到百度地图上
			timer.postDelayed(this, INTERVAL); 
		}
	};	
	
	//=========================================
	//==========百度地图 定位相关===============
	//=========================================
	public class MyLocationListener implements BDLocationListener {

		/**
		 * setLocationOption asks for bd09ll coordinates, so each fix is used as is. It also
		 * becomes the start point for the route search under route_btn.
		 */
		@Override
		public void onReceiveLocation(BDLocation loc) {
			if (loc != null) 
			{
				LatLng point = new LatLng(loc.getLatitude(), loc.getLongitude());
				myLocPoint = point;
				showMyPoint(point, 15f);            
			}
		}

		/**
		 * Left empty. Only position fixes are used.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

//=====================================================  
//==================Fragment生命周期===================   
//=====================================================  
	
	//创建 Fragment 实例调用，这时可以对Fragment进行初始化操作
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	// 生成用户界面，container为空时返回null
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Without a container there is nothing to attach the layout to, so no view is created.
		if (container == null) 
		{
			return null;
		}
		rootView = inflater.inflate(R.layout.fragment_localizer, container,false);
		return rootView;
    }
		
	// 确保与Fragment相关联的Activity已经创建完毕的时候调用
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//初始化按钮
		textViewName = (TextView) getView().findViewById(R.id.selected_equipment_name);
		textViewTime = (TextView) getView().findViewById(R.id.selected_equipment_time);
		imageViewSelect = (ImageView) getView().findViewById(R.id.select_equipment);
		imageViewPath = (ImageView) getView().findViewById(R.id.mapPath);
		imageViewPoint = (ImageView) getView().findViewById(R.id.mapPoint);
		imageViewRoute = (ImageView) getView().findViewById(R.id.mapRoute);
		textViewStartTime = (Button)getView().findViewById(R.id.start_time);
		textViewEndTime = (Button)getView().findViewById(R.id.end_time);
		textViewCurrentDate = (Button)getView().findViewById(R.id.current_date);
		routeSearch = (Button)getView().findViewById(R.id.route_btn);
		imageViewPlay = (ImageView)getView().findViewById(R.id.play);
		imageViewPause = (ImageView)getView().findViewById(R.id.pause);
		imageViewSure = (ImageView)getView().findViewById(R.id.sure);
         
		viewPlayMenu = getView().findViewById(R.id.play_menu);
		viewRouteMenu = getView().findViewById(R.id.route_menu);
		
		imageViewSelect.setOnClickListener(this);
		imageViewPoint.setOnClickListener(this);
		imageViewPath.setOnClickListener(this);
		imageViewRoute.setOnClickListener(this);
		textViewStartTime.setOnClickListener(this);
		textViewEndTime.setOnClickListener(this);
		textViewCurrentDate.setOnClickListener(this);
		routeSearch.setOnClickListener(this);
		imageViewPlay.setOnClickListener(this);
		imageViewPause.setOnClickListener(this);
		imageViewSure.setOnClickListener(this);
		
		//设置顶部左右控件的可视化显示
		MainTabFrame.mainTabLeftImageView.setVisibility(View.VISIBLE);
		MainTabFrame.mainTabRightImageView.setVisibility(View.VISIBLE);
		
		MainTabFrame.mainTabLeftImageView.setImageResource(R.drawable.back);
		MainTabFrame.mainTabRightImageView.setImageResource(R.drawable.switchmap);
		
		// The client is created and configured here but not started. Only refreshLocMapView starts
		// it, when route mode is entered.
		mLocClient = new LocationClient(getActivity());
		mLocClient.registerLocationListener(new MyLocationListener());
		setLocationOption();
		
		//初始化路径规划方法
	    mSearch = RoutePlanSearch.newInstance();
	    // Driving results arrive asynchronously in onGetDrivingRouteResult on this fragment.
	    mSearch.setOnGetRoutePlanResultListener(this);
          
        // Playback begins stopped: play is visible and pause is hidden.
        imageViewPause.setVisibility(View.GONE);
        		
		//设置默认值
		textViewStartTime.setText("开始 " + "07:00");
		textViewEndTime.setText("结束 " + "22:00");
		textViewCurrentDate.setText(sdf.format(new Date()).substring(0, 10));

		//判断用户是否是登录状态，若是，则对数据进行初始化，同时进行定位
		if(MainTabFrame.isLoginSuccess == true)
		{	
			EquipmentNameList = new ArrayList<String>();
			EquipmentSnList = new ArrayList<String>();
			
			// 是否有登车辆信息
			if(Fragment_equipment.AllEquipmentInfoList != null)
			{
				// The two lists are filled in step, so index i in each refers to the same device.
				// The select_equipment handler relies on this to turn a selected SN into its name.
				for(int i=0; i < Fragment_equipment.AllEquipmentInfoList.size(); i++)
				{	
					Map<String, Object> eqtInfo = Fragment_equipment.AllEquipmentInfoList.get(i);
					EquipmentNameList.add(eqtInfo.get("equipment_name").toString());
					EquipmentSnList.add(eqtInfo.get("equipment_sn").toString());
				}
				// When no device has been chosen yet, the first known device becomes the one
				// shown.
				if(MainTabFrame.locationEqtSn == null)
					MainTabFrame.locationEqtSn = Fragment_equipment.AllEquipmentInfoList.get(0).get("equipment_sn").toString();
			}

			mMapView = (MapView) getView().findViewById(R.id.locbmapView);
			mBaiduMap = mMapView.getMap();
            
			mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener(){

				@Override
				public boolean onMarkerClick(Marker mk) {
					
					// markerList is kept in step with points by refreshMapViewPath, so a start or
					// end marker maps to its merged point and its time range is shown. Dots have
					// no Marker, so only those two markers respond.
					int index = findIndexOf(mk);
					
					if(index != -1)
					{
						ConvergePointInfo cvPointInfo = points.get(index);
						
						String time = cvPointInfo.getStrTime();
						if(cvPointInfo.getConvergeCnt() > 1)
						{
							time += " --- "+cvPointInfo.getEndTime();
						}
						
						if(time.length()>25)
						{
							time = time.substring(11, 24)+time.substring(35);
							textViewTime.setText(time);
						}
						else
							textViewTime.setText(time.substring(11));
					}
					// Returning true marks the click as handled.
					return true;
				}});
            
			// 初始模式为实时定位
			mapViewMode = 0;
		
			switch(mapViewMode)
			{
				case 0://实时定位
					MainTabFrame.mainTabTitleTextView.setText(R.string.title_localizer);
					imageViewPoint.setVisibility(View.GONE);
					imageViewRoute.setVisibility(View.GONE);
					viewPlayMenu.setVisibility(View.GONE);
					viewRouteMenu.setVisibility(View.GONE);
					// Draws the selected device at once instead of waiting INTERVAL ms for the
					// first runnable tick.
					refreshMapView();
					break;
				case 1://回放路径
					MainTabFrame.mainTabTitleTextView.setText(R.string.title_path);
					
					if(pathList.size()!= 0)
					{
						imageViewPath.setVisibility(View.GONE);
						refreshMapViewPath();
					}
					break;
			}
			// Starts the self-reposting refresh. It runs in every mode but only redraws in live
			// mode.
			timer.postDelayed(linkServerRunnable, INTERVAL);
		}
		else
		{
			//进行Toast提示
			Toast toast = Toast.makeText(getActivity(), "未登录，请先登录", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	// 确保与Fragment相关联的Activity已经进行到OnStart()的时候调用
	@Override
	public void onStart() {
		super.onStart();
	}
	
	// 确保与Fragment相关联的Activity已经进行到OnResume()的时候调用
	@Override
	public void onResume() {
		super.onResume();
	}
	
	// 保存当前控件的状态
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	// Fragment不再处于resumed状态时调用
	@Override
	public void onPause() {
		super.onPause();
	}
	
	// 确保与Fragment相关联的Activity进行到OnStop()的时候调用
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();	
		mMapStatus = null;
		// The zoom is saved while mBaiduMap is still usable, and the refresh runnable, the location
		// client and the playback timer are stopped so they do not run after the view is gone.
		saveZoom();
		timer.removeCallbacks(linkServerRunnable);
		mLocClient.stop();
		if(playTimer != null)
		{
			playTimer.cancel();
			playTimer = null;
		}
		isPlayed = false;
		isPaused = false;
		pointIndex = 0;
		mMarkerA = null;
		mMapStatus = null;
		
		// The name and SN lists are static and outlive the view, so they are emptied here. The
		// next onActivityCreated refills them.
		if(EquipmentNameList != null)
			EquipmentNameList.clear();
		if(EquipmentSnList != null)
			EquipmentSnList.clear();
		if(pathList != null)
			pathList.clear();
		if(points != null)
			points.clear();
		if(markerList != null)
			markerList.clear();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	//========================================
	//=============== 设置定位模式==========
	//========================================
	private void setLocationOption(){
		// Asks the location client for a fix every 3000 ms, with GPS on, results in bd09ll and the
		// cache disabled.
		LocationClientOption op = new LocationClientOption();
		op.setOpenGps(true);
		op.setCoorType("bd09ll");
	    op.setServiceName("com.baidu.location.service_v2.2");
		op.setScanSpan(3000);
		op.disableCache(true);
		mLocClient.setLocOption(op);
	}

	public void changeMapType() {
		// Picking an item updates mapType at once, so the dialog reopens on the last picked item
		// even after cancel. Only the positive button applies the choice to the map.
		final String[] mItems = {"普通地图","卫星地图"};
	    AlertDialog.Builder mMapTypeDialog = new AlertDialog.Builder(getActivity())
	    .setTitle("请选择地图显示类型")
	    .setSingleChoiceItems(mItems, mapType, new DialogInterface.OnClickListener() {
	    	// SubItem choice
			public void onClick(DialogInterface dialog, int which) {
				mapType = which;
			}})
		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				if(mapType == 1)
					mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
				else
					mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
			}})
		.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
		}
	});
	   mMapTypeDialog.show();
	}
	
	//========================================
	//=========显示当前位置=================
	//========================================
	public void showMyPoint(LatLng point,float zoom){
		// 第一次定位时，设置地图中心点和缩放比例
		if(mMapStatus == null)
		{
			// Only the first call after mMapStatus is reset centres on the point. Later calls
			// build a status that carries the map's current zoom and no target. Mode changes set
			// mMapStatus to null to centre again.
			mMapStatus = new MapStatus.Builder().target(point).zoom(zoom).build();
		}
		else
		{
			mMapStatus = new MapStatus.Builder().zoom(mBaiduMap.getMapStatus().zoom).build();
		}
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
		mBaiduMap.setMapStatus(mMapStatusUpdate);
		//清空地图
		mBaiduMap.clear();
		OverlayOptions ooA = new MarkerOptions()
	       	.position(point)
	       	.icon(myLoc)
			.zIndex(1)
			.draggable(true);
		mBaiduMap.addOverlay(ooA);  
	}
	
	//========================================
	//=========显示车辆位置=================
	//========================================
	public void showPoint(LatLng point,float zoom,String type){
		//添加路径上的点坐标，需要中心偏移问题
		CoordinateConverter converter = new CoordinateConverter();
		// Device coordinates arrive as GPS values and are converted to Baidu coordinates before
		// they are drawn.
		converter.from(CoordinateConverter.CoordType.GPS);
		converter.coord(point);
		point = converter.convert();
		// 第一次定位时，设置地图中心点和缩放比例
		if(mMapStatus == null)
		{
			mMapStatus = new MapStatus.Builder().target(point).zoom(zoom).build();
		}
		else
		{
			mMapStatus = new MapStatus.Builder().zoom(mBaiduMap.getMapStatus().zoom).build();
		}
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
		mBaiduMap.setMapStatus(mMapStatusUpdate);
		//清空地图
		mBaiduMap.clear();
		// Any type other than "1" or "2" leaves the map cleared with nothing drawn.
		if(type.equals("1"))
		{
			OverlayOptions ooA = new MarkerOptions()
	       	.position(point)
	       	.icon(bdPointGps)
			.zIndex(1)
			.draggable(true);
			mBaiduMap.addOverlay(ooA);  
			 
			int radius = 20;
			OverlayOptions ooCircle = new CircleOptions()
			.fillColor(0xADD8E680)
		 	.center(point)
			.stroke(new Stroke(1, 0xADD8E600))
			.radius(radius);
			mBaiduMap.addOverlay(ooCircle);
		}
		else if(type.equals("2"))
		{
			OverlayOptions ooA = new MarkerOptions()
	       	.position(point)
	       	.icon(bdPointLbs)
			.zIndex(1)
			.draggable(true);
			mBaiduMap.addOverlay(ooA);  
			 
			int radius = 200;
			OverlayOptions ooCircle = new CircleOptions()
			.fillColor(0xADD8E680)
		 	.center(point)
			.stroke(new Stroke(1, 0xADD8E600))
			.radius(radius);
			mBaiduMap.addOverlay(ooCircle);
		}
	}
	
	/*实时刷新地图，主要用于刷新定位信息*/
	private void refreshMapView()
	{
		//获取默认定位的目标信息
		locationEqtSn = MainTabFrame.locationEqtSn;
		//更新数据
		Fragment_equipment.Parser_EqtInfo();
		// The device list is reparsed first so the lookup sees current data. The map is cleared
		// even when no entry or latitude is found, which removes a stale marker.
		Map<String, Object> eqtInfo = Fragment_equipment.findEquipmentLoc(locationEqtSn);
		//清空地图
		mBaiduMap.clear();
		if((eqtInfo != null)&&(eqtInfo.get("equipment_lat")!= null))
		{
			String lat = eqtInfo.get("equipment_lat").toString();
			String lng = eqtInfo.get("equipment_lng").toString();
			// Passed to showPoint to choose the pin and circle size. Its value is compared as the
			// strings "1" and "2".
			final String type = eqtInfo.get("equipment_locType").toString();
			//放大倍数
			float zoom = Float.parseFloat(eqtInfo.get("equipment_zoom").toString());
			
			if((lat != null)&&(lng != null))
			{
				// 经纬度参数评估
				location_GPS = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
				
				showPoint(location_GPS,zoom,type);
				
				String name = eqtInfo.get("equipment_name").toString();
				// Names are stored URL-encoded. If decoding fails, the raw text from the line
				// above is shown.
				try {name = URLDecoder.decode(eqtInfo.get("equipment_name").toString(), "UTF-8");} 
				catch (UnsupportedEncodingException e) {e.printStackTrace();}
				//更新目标名称
				textViewName.setText(name);
				
				// The time is shown as stored, unlike path points, which are trimmed to HH:mm:ss.
				textViewTime.setText(eqtInfo.get("equipment_time").toString());
			}
		}
	}
	
	private void refreshLocMapView() 
	{
		//清空地图
		mBaiduMap.clear();
		// Fixes from the started client reach MyLocationListener every 3000 ms and draw the
		// phone's position through showMyPoint.
		setLocationOption();
		mLocClient.start();
	}
	
	public void onClick(View v) {
				
		switch(v.getId()){
		
		case R.id.select_equipment:
			// Saves the current device's zoom before another device can be picked, so returning to
			// it restores the zoom.
			saveZoom();//save mapview zoom
			// locationEqtSn is looked up in the SN list, and the same index gives the name and
			// preselects it in the dialog.
			int index = EquipmentSnList.indexOf(locationEqtSn);
			// Starts as the stored URL-encoded name, so pressing OK without picking compares that
			// form.
			selectedName = EquipmentNameList.get(index);
			strArr = new String[EquipmentNameList.size()];
			for(int i=0; i < EquipmentNameList.size(); i++)
			{
				String name = EquipmentNameList.get(i);
				try {
					name = URLDecoder.decode(name, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				strArr[i] = name;
			}
			new AlertDialog.Builder(getActivity())
			.setSingleChoiceItems(strArr, index, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The picked name is encoded back into the form stored in
						// EquipmentNameList before it is compared and looked up.
						selectedName = URLEncoder.encode(strArr[which],"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			})
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					//选择了与当前不同的目标
					if(!selectedName.equals(textViewName.getText().toString()))
					{
						// 设置可视化控件显示
						imageViewPath.setVisibility(View.VISIBLE);
						imageViewPoint.setVisibility(View.GONE);
						
						// A different device always returns the fragment to live mode. The map is
						// recentred on the new device by refreshMapView.
						mapViewMode = 0;
						mMapStatus = null;
						MainTabFrame.mainTabTitleTextView.setText(R.string.title_localizer);
						
						// The new SN is shared through MainTabFrame, where refreshMapView and
						// route_btn read it, and the device info fragment gets the same name and
						// SN.
						MainTabFrame.locationEqtSn = Fragment_equipment.findEquipmentLocByName(selectedName).get("equipment_sn").toString();
						MainTabFrame.fragment_equipment_info.setName(selectedName);
						MainTabFrame.fragment_equipment_info.setSn(MainTabFrame.locationEqtSn);

						mMapStatus = null;
						refreshMapView();
					}
				}})
			.show();
			break;
		case R.id.mapPoint:
			//设置诸可视化控件可视化显示
			imageViewPath.setVisibility(View.VISIBLE);
			viewPlayMenu.setVisibility(View.GONE);
			imageViewPoint.setVisibility(View.GONE);
			imageViewRoute.setVisibility(View.GONE);
			viewRouteMenu.setVisibility(View.GONE);
			
			// 设为实时定位模式
			mapViewMode = 0;
			mMapStatus = null;
			MainTabFrame.mainTabTitleTextView.setText(R.string.title_localizer);
			mLocClient.stop();
			refreshMapView();
			break;
		case R.id.mapPath:
			// 定位模式变为路径回放模式
			isSurePushed = false;
			//设置诸可视化控件可视化显示
			imageViewPath.setVisibility(View.GONE);
			imageViewPoint.setVisibility(View.GONE);
			viewPlayMenu.setVisibility(View.VISIBLE);
			viewRouteMenu.setVisibility(View.GONE);
			imageViewRoute.setVisibility(View.VISIBLE);
			
			// In mode 1 the periodic runnable stops redrawing, and the null status makes
			// refreshMapViewPath centre on the loaded path.
			mapViewMode = 1;
			mMapStatus = null;
			mLocClient.stop();
			
			MainTabFrame.mainTabTitleTextView.setText(R.string.title_path);
			break;
		case R.id.mapRoute:
			//设置诸可视化控件可视化显示
			imageViewPoint.setVisibility(View.VISIBLE);
			viewRouteMenu.setVisibility(View.VISIBLE);
			viewPlayMenu.setVisibility(View.GONE);
			imageViewPath.setVisibility(View.GONE);
			imageViewRoute.setVisibility(View.GONE);
			
			mapViewMode = 2;
			mMapStatus = null;
			MainTabFrame.mainTabTitleTextView.setText(R.string.title_route);
			// Starts phone location so myLocPoint is available before route_btn is pressed.
			refreshLocMapView();
			break;
		case R.id.start_time:
			selectTimeAction(true);
			break;
		case R.id.end_time:
			selectTimeAction(false);
			break;
		case R.id.current_date:
			selectDateAction();
			break;
		case R.id.sure:
			isSurePushed = true;
			// The dialog stays up until handler message 51 or an error code dismisses it.
			progressDialog = ProgressDialog.show(getActivity(), null, "正在获取数据，请稍候！");
			// 发包获取车辆一天的轨迹信息
			String start = textViewStartTime.getText().toString();
			// With the date button at D and the start at "开始 07:00", this builds "D 07:00:00", the
			// time history is read from.
			String startdate = textViewCurrentDate.getText().toString()+" "+start.substring(start.length()-5) +":"+ "00";
			// The database read runs on the main thread. Only the server paging moves to a
			// background thread.
			getLocInfo(startdate);
			break;
		case R.id.play:
			// The check uses pathList, the raw records, not pointsLine. While paused, only the
			// flag is cleared, and the still-running Timer resumes stepping. Otherwise playPath
			// places the marker and starts a new Timer.
			if((mapViewMode == 1)&&(pathList.size()>1))
			{
				if(isPaused == true)
					isPaused = false;
				else
				{
					playPath();
				}
			
				isPlayed = true;
				
				imageViewPlay.setVisibility(View.GONE);
				imageViewPause.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.pause:
			// The Timer is not cancelled. Its ticks are ignored while isPlayed is false.
			isPlayed = false;
			isPaused = true;

			imageViewPause.setVisibility(View.GONE);
			imageViewPlay.setVisibility(View.VISIBLE);
			break;
		case R.id.route_btn:

			// 终点坐标 定位返回坐标(BD型)
			LatLng endPoint = null;
			// 获取定位的目标信息
			locationEqtSn = MainTabFrame.locationEqtSn;
			//刷新数据
			Fragment_equipment.Parser_EqtInfo();
			Map<String, Object> eqtInfo = Fragment_equipment.findEquipmentLoc(locationEqtSn);
			// The end point is the device's stored position, converted from GPS. The start is
			// myLocPoint, already in Baidu coordinates from the location client.
			if((eqtInfo != null)&&(eqtInfo.get("equipment_lat")!= null))
			{
				String lat = eqtInfo.get("equipment_lat").toString();
				String lng = eqtInfo.get("equipment_lng").toString();
				
				// 经纬度參数评估
				endPoint = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
				//添加偏移问题
				CoordinateConverter converter = new CoordinateConverter();
				converter.from(CoordinateConverter.CoordType.GPS);
				converter.coord(endPoint);
				endPoint = converter.convert();
				
			}
			
			// Nothing happens until both a device position and a first phone fix exist. The result
			// arrives later in onGetDrivingRouteResult.
			if((endPoint != null) && (myLocPoint != null))
			{
				// 设置驾车路线搜索相关参数，并发对网络异步请求
				PlanNode stNode = PlanNode.withLocation(myLocPoint);
		        PlanNode edNode = PlanNode.withLocation(endPoint);
		        mSearch.drivingSearch((new DrivingRoutePlanOption()).from(stNode).to(edNode));
			}
			break;
	   }
	}
	
	// 保存地图缩放比例
	private void saveZoom()
	{
		// Writes the current map zoom into the device entry. refreshMapView reads it back as
		// equipment_zoom. The lookup must find locationEqtSn.
		if(Fragment_equipment.AllEquipmentInfoList != null)
		{
			Map<String, Object> eqtInfo = Fragment_equipment.findEquipmentLoc(locationEqtSn);
			
			// Stores the zoom float in the entry. refreshMapView parses it back from its text
			// form.
			eqtInfo.put("equipment_zoom", mBaiduMap.getMapStatus().zoom);
			int index = Fragment_equipment.findEquipmentIndex(locationEqtSn);

			// The entry is written back at the index of the same SN.
			Fragment_equipment.AllEquipmentInfoList.set(index, eqtInfo);
		}
	}
	
	//添加路径的点标记
	private LatLng addPathPoint(LatLng point,int type)
	{
		//添加路径上的点坐标，需要中心偏移问题
		CoordinateConverter converter = new CoordinateConverter();
		// Both dot types are converted. The converted point is returned so the polyline and the
		// start and end markers use the same coordinates as the dots.
		converter.from(CoordinateConverter.CoordType.GPS);
		converter.coord(point);
		
		point = converter.convert();
		// Type 2 and type 1 points get dots of different colours. Any other type is converted and
		// returned but drawn as nothing.
		if(type == 2)
		{
			DotOptions ooDot = new DotOptions()
					.center(point)
					.color(0xFFFF00FF).radius(4);
			mBaiduMap.addOverlay(ooDot);
		}
		else if(type == 1)
		{
			DotOptions ooDot = new DotOptions()
        .center(point)
        .color(0xFF000000).radius(4);
			mBaiduMap.addOverlay(ooDot);
		}
		
		return point;
	}
	
	//更新路径显示数据
	private void refreshMapViewPath()
	{
		//获取默认定位的目标信息
		locationEqtSn = MainTabFrame.locationEqtSn;
		// Used at the end only for the device name shown above the path.
		Map<String, Object> eqtInfo = Fragment_equipment.findEquipmentLoc(locationEqtSn);
		
		points.clear();
		
		//合并路径信息
		points = PathParser.parse(pathList);
		
		if(points.size() != 0)
		{
			//设置地图中心点
			if(mMapStatus == null)
			{
				mMapStatus = new MapStatus.Builder().target(PathParser.centerPoint).zoom(PathParser.zoom).build();
			}
			else
			{
				mMapStatus = new MapStatus.Builder().zoom(mBaiduMap.getMapStatus().zoom).build();
			}
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
			mBaiduMap.setMapStatus(mMapStatusUpdate);
			
			//清空地图数据
			mBaiduMap.clear();
		
			List<LatLng> lines = new ArrayList<LatLng>();

			//添加标注点 
			markerList.clear();
			
			pointsLine.clear();
			
			// Every merged point adds a null slot to markerList, so marker positions match points
			// index for index.
			for(int i=0; i < points.size(); i++)
			{
				ConvergePointInfo cvPointInfo = points.get(i);
				float lat = cvPointInfo.getLat();
				float lng = cvPointInfo.getLng();
				int type = Integer.valueOf(cvPointInfo.getType());
				
				LatLng point = new LatLng(lat,lng);
				
				point = addPathPoint(point,type);
				markerList.add(null);
				
				// Only type 1 points feed the polyline and playback. Type 2 points stay as dots
				// and can't be clicked or played.
				if(type == 1)
				{
					lines.add(point);
					pointsLine.add(cvPointInfo);
				}
			}
			
			// With one GPS point it gets the end icon. With two or more, the first gets the start
			// icon and the last the end icon, and points between them get none.
			for (int j = 0; j < lines.size(); j++)
			{
				LatLng point = lines.get(j);
				if(lines.size()==1)
				{
					OverlayOptions oo = new MarkerOptions()
					.position(point)
					.icon(end)
					.zIndex(1)
					.title("ok");
					// pointsLine holds the same objects as points, so indexOf finds the slot that
					// findIndexOf later returns for this marker.
					markerList.set(points.indexOf(pointsLine.get(j)), (Marker) mBaiduMap.addOverlay(oo));
				}
				else if(lines.size()>1)
				{
					if(j == 0)
					{
						OverlayOptions oo = new MarkerOptions()
						.position(point)
						.icon(sta)
						.zIndex(1)
						.title("ok");
						markerList.set(points.indexOf(pointsLine.get(j)), (Marker) mBaiduMap.addOverlay(oo));
					}
					else if(j == lines.size()-1)
					{
						OverlayOptions oo = new MarkerOptions()
						.position(point)
						.icon(end)
						.zIndex(1)
						.title("ok");
						markerList.set(points.indexOf(pointsLine.get(j)), (Marker) mBaiduMap.addOverlay(oo));
					}
				}
			}
			
			//画线  
			if(lines.size()>1)
			{
				OverlayOptions ooPolyline = new PolylineOptions()
	        	.width(3)
	        	.color(0xAA000000).points(lines);
	        	mBaiduMap.addOverlay(ooPolyline);
			}
			
			String name = eqtInfo.get("equipment_name").toString();
			try {name = URLDecoder.decode(eqtInfo.get("equipment_name").toString(), "UTF-8");} 
			catch (UnsupportedEncodingException e) {e.printStackTrace();}
			//更新目标名称
			textViewName.setText(name);
		}
		else
		{
			//无轨迹信息提醒
			Toast toast = Toast.makeText(getActivity(), "该时段没有卫星定位信息，无法绘制轨迹", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	// 轨迹回放
	private void playPath()
	{
		//添加路径上的点坐标，需要中心偏移问题
		CoordinateConverter converter = new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.GPS);
		
		// A fresh play starts at index 0. The handler resets the index to 0 after the last point.
		ConvergePointInfo cvPointInfo = pointsLine.get(pointIndex);
		
		float lat = cvPointInfo.getLat();
		float lng = cvPointInfo.getLng();
		
		LatLng point = new LatLng(lat,lng);
		converter.coord(point);
		
		point = converter.convert();
		
		OverlayOptions ooA = new MarkerOptions()
		.position(point)
		.icon(play)
		.zIndex(1);
		
		// A marker kept from an earlier call is moved instead of adding another.
		if(mMarkerA == null)
			mMarkerA = (Marker) (mBaiduMap.addOverlay(ooA));
		else
		{
			mMarkerA.setPosition(point);	
		}
		mMarkerA.setVisible(true);
		
		String time = cvPointInfo.getStrTime();
		
		if(cvPointInfo.getConvergeCnt() > 1)
		{
			time += " --- "+cvPointInfo.getEndTime();
		}
		//部分显示空间太小，需压缩显示位置
		if(time.length()>25)
		{
			time = time.substring(11, 24)+time.substring(35);
			textViewTime.setText(time);
		}
		else
			textViewTime.setText(time.substring(11));
		
		// The first point is shown at once. For five GPS points, ticks at 0.8, 1.6, 2.4 and 3.2 s
		// show points 1–4, and the tick at 4.0 s ends playback.
		pointIndex ++;
		
		// The task runs on the Timer's own thread, so it only posts message 1 and leaves all view
		// work to the handler.
		TimerTask task = new TimerTask(){
            public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
            }
	    };
	    
	    // The first tick comes 800 ms after this call and repeats every 800 ms until cancelled in
	    // the handler or onDestroyView.
	    playTimer = new Timer(false);
	    playTimer.schedule(task, 800,800);
	}
	
	/*从本地数据库获取定位信息，并发起上传数据请求*/
	private void getLocInfo(final String date)
	{
		// Each row is read as SN, latitude, longitude, time string and integer type in columns 1
		// to 5, matching the PointInfo built from server records.
		Cursor c = MainTabFrame.databaseAdapter.getLocInfo_PreDay_LocationTable(locationEqtSn, date);
		
		long lastRecordTime = 0;
		
		// The list is cleared through MainTabFrame.fragment_localizer, the same list the server
		// thread adds to.
		MainTabFrame.fragment_localizer.pathList.clear();
		
		for(int i=0; i<c.getCount(); i++)
		{
			//获取查询源中一条轨迹记录信息
			PointInfo pointInfo = new PointInfo(c.getString(1),c.getFloat(2),
					c.getFloat(3),c.getString(4),String.valueOf(c.getInt(5)));
			
			MainTabFrame.fragment_localizer.pathList.add(pointInfo);
			
			// Ends as the time of the last row read, so the server is asked only for records from
			// that point on.
			lastRecordTime = Timestamp.valueOf(c.getString(4)).getTime();
			
			c.moveToNext();
		}
		c.close();
		
		// With no local rows, the server is asked from the chosen start time. For example, a "D
		// 07:00:00" start is sent as its millisecond value.
		if(lastRecordTime >0)
		{
			getLocInfo_MySQL(locationEqtSn,lastRecordTime);
		}
		else
			{
				getLocInfo_MySQL(locationEqtSn,Timestamp.valueOf(date).getTime());
			}
	}
	
	private void getLocInfo_MySQL(final String sn,final long time)
	{
		// Socket work runs on a new thread. Results return to the main thread only through handler
		// messages.
		new Thread()
		{		
			Socket socket = null;
			String line;
			@Override
			public void run()
			{
				try
				{
					// Advances to the time of the last record received, so each request asks for
					// the page after the previous one.
					long tmp_time = time;
					
					do
					{	
						// Each page request opens a new connection, and closes the previous page's.
						CommunicationToServer.close(socket);
						socket = new Socket(getActivity().getString(R.string.SERVER_IP), CommunicationToServer.port);
						// A reply that takes longer than one second makes readLine throw, which
						// ends the load with code 12.
						socket.setSoTimeout(1000);//设置接收超时为1s，防止服务端无返回值，软件无响应
						PrintWriter printWriter = new PrintWriter(socket.getOutputStream(),true);
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

						//发送轨迹包 到服务器
						String out = "#309#"+sn+"#"+sdf.format(tmp_time) +"#";

						printWriter.println(out);
					
						//获取服务器返回的数据
						line = bufferedReader.readLine();
					
						//解析字符包，若正常，则插入到本地的路径库中
						ArrayList<String> data = DataParser.parse(line);
					
						// A 406 reply carries the record count as its second field, followed by
						// one field per record.
						if(data.get(0).equals("406"))
						{
							int cnt = Integer.valueOf(data.get(1));
							// The records are used only when the count matches the number of
							// fields after the first two and is non-zero. Each record splits into
							// latitude, longitude, time and type.
							if((cnt == data.size()-2)&&(cnt != 0))
							{
								for(int i=0; i<cnt; i++)
								{
									ArrayList<String> loc = DataParser.parse2(data.get(i+2));
									PointInfo pointInfo = new PointInfo(sn, Float.valueOf(loc.get(0)), 
											Float.valueOf(loc.get(1)), loc.get(2), loc.get(3));
										
									MainTabFrame.fragment_localizer.pathList.add(pointInfo);
										
									//插入新的数据条目到数据库中
									MainTabFrame.databaseAdapter.insert_LocationTable(sn,Float.valueOf(loc.get(0)), 
											Float.valueOf(loc.get(1)), Timestamp.valueOf(loc.get(2)),Integer.valueOf(loc.get(3)));
										
									tmp_time = Timestamp.valueOf(loc.get(2)).getTime();
								}
								
								// A page of fewer than 10 records is treated as the last one. If
								// pages of 10, 10 and 3 come back, three connections are made and
								// message 51 follows the third.
								if(cnt < 10)
								{
									Message msg = new Message();
									msg.what = 51;
									handler.sendMessage(msg);
									break;
								}
							}

							// An empty page also finishes the load, with whatever records were
							// already gathered.
							if(cnt == 0)
							{
								Message msg = new Message();
								msg.what = 51;
								handler.sendMessage(msg);
								break;
							}
						}
						// These replies end the loop with codes 13 and 14, as do any other reply and
						// a record count that does not match the fields. The handler shows the same
						// retry toast for each.
						if(line.equals("#401#Failure#"))
						{
							Message msg = new Message();
							msg.what = 13;
							handler.sendMessage(msg);
							break;
						}
						else if(line.equals("#405#EqtSnWrong#"))
						{
							Message msg = new Message();
							msg.what = 14;
							handler.sendMessage(msg);
							break;
						}	
						else if(!data.get(0).equals("406") || Integer.valueOf(data.get(1)) != data.size()-2)
						{
							Message msg = new Message();
							msg.what = 13;
							handler.sendMessage(msg);
							break;
						}
						} while(true);
					}
					catch (Exception e)
					{
						Message msg = new Message(); 
						msg.what = 12;
						handler.sendMessage(msg);
						e.printStackTrace();
					}
					finally
					{
						// Closes the connection of the last page, whether the loop ended normally
						// or through an exception.
						CommunicationToServer.close(socket);
					}
				}
			}.start();
	} 
	
	//=========================================
	//============（回访）选择回访的时间=======
	//=========================================
	//定义一个TimePicker的对话框
	final private void selectTimeAction(final boolean isStart)
	{
		if(points==null)
			points = new ArrayList<ConvergePointInfo>();
			
		int hour, minute;
		
		if(isStart)
		{
			// From "开始 07:00", indices 3–5 give "07" and 6–8 give "00". The two-character prefix
			// plus the space take indices 0–2.
			hour = Integer.valueOf(textViewStartTime.getText().toString().substring(3, 5));
			minute = Integer.valueOf(textViewStartTime.getText().toString().substring(6, 8));
		}
		else
		{	
			hour = Integer.valueOf(textViewEndTime.getText().toString().substring(3, 5));
			minute = Integer.valueOf(textViewEndTime.getText().toString().substring(6, 8));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LinearLayout linearLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.timepicker_dialog, null);
		final TimePicker timePicker = (TimePicker)linearLayout.findViewById(R.id.timepicker);
		
		//设置24小时制
		timePicker.setIs24HourView(true);
		//初始化当前时间
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		
		builder.setView(linearLayout);
		
		if(isStart)
			builder.setTitle("请选择起始时间");
		else
			builder.setTitle("请选择结束时间");
		
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
	            int hour = timePicker.getCurrentHour();
	            int minute = timePicker.getCurrentMinute();

	            String hh;
                // Hours and minutes are padded to two digits, so 7:5 becomes "07:05". This keeps
                // the fixed positions read above and the last-five-character reads elsewhere.
                if(hour<10)
                	hh = "0"+hour;
                else
                	hh = hour+"";
                
                String mm;
                if(minute<10)
                	mm = "0"+minute;
                else
                	mm = minute+"";
				
                if(isStart)
                	textViewStartTime.setText("开始 " + hh+":"+mm);
                else
                	textViewEndTime.setText("结束 " + hh+":"+mm);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(isStart)
					isPositivePushed = 0;
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/*================定义一个DatePicker的对话框=================*/
	@SuppressLint("NewApi")
	final private void selectDateAction()
	{		
		// The picker always opens on today's date, not on the date currently shown on the button.
		Calendar c = Calendar.getInstance();        
		final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), mDateSetListener, 
        c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		// The date is read from the picker by this custom positive button. The listener passed to
		// the constructor does nothing.
		datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", 
        new DatePickerDialog.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String year = String.valueOf(datePickerDialog.getDatePicker().getYear());
				// Months from getMonth are zero-based. Values below 9 are January to September,
				// which get a leading zero, so 2 becomes "03".
				String month = String.valueOf(datePickerDialog.getDatePicker().getMonth()+1);
				if(datePickerDialog.getDatePicker().getMonth()<9)
					month = "0"+month;
				String day = String.valueOf(datePickerDialog.getDatePicker().getDayOfMonth());
				// Days below 10 are padded the same way, giving a yyyy-MM-dd string that
				// Timestamp.valueOf accepts.
				if(datePickerDialog.getDatePicker().getDayOfMonth()<10)
					day = "0"+day;
				
				textViewCurrentDate.setText(year+"-"+month+"-"+day);
			}
		}
        );
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", 
        new DatePickerDialog.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
        datePickerDialog.show();
	}
	
	// 选中的日期设置监听
	private DatePickerDialog.OnDateSetListener mDateSetListener = 
			new DatePickerDialog.OnDateSetListener() {
				// Left empty. The positive button above writes the chosen date.
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) 
				{				
				}
	};

	/*================获取驾车路线=================*/
    @Override
	/**
     * 驾车路线规划结果回调函数
     */
	public void onGetDrivingRouteResult(DrivingRouteResult result) {
        // A null result or any error code shows the toast, and the map keeps what it had.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(getActivity(), "没有找到结果", Toast.LENGTH_SHORT).show();
        }
        // The location client is stopped before drawing, so the next fix can't clear the route
        // through showMyPoint.
        if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) 
        {
        	// 停止定位SDK
        	mLocClient.stop();
        	// 清空地图
        	mBaiduMap.clear();
        	
			//构建 DrivingRouteOverlay
			DrivingRouteOverlay routeOverlay = new DrivingRouteOverlay(mBaiduMap);
			// Only the first returned route line is drawn, and zoomToSpan fits the map to it.
			routeOverlay.setData(result.getRouteLines().get(0));
			routeOverlay.addToMap();
			routeOverlay.zoomToSpan();
        }
     }
     
    /**
     * Required by OnGetRoutePlanResultListener. Only driving searches are started here.
     */
    @Override
	public void onGetTransitRouteResult(TransitRouteResult result) {
	}

	/**
	 * Required by OnGetRoutePlanResultListener. Walking results are not requested.
	 */
	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult result) {
	}
	
	/*================查找标注点索引=================*/
	//找到标注点相对应的索引，用于点击响应事件
	private int findIndexOf(Marker mk)
	{
		// Markers are compared by identity. The result indexes points, so markerList stays in step
		// with it: the start and end markers at their points, null elsewhere. -1 means no match,
		// and the click does nothing.
		int index = -1;
		
		for(int i=0; i < markerList.size(); i++)
		{
			// The null slots in markerList never equal a clicked marker, so only the start and end
			// markers can match.
			if(mk == markerList.get(i) )
			{
				index = i;
				break;
			}
		}
		return index;
	}
}
