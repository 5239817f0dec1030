/*
 * Main screen of the app: a map, two slide-in drawer menus and buttons that open other screens or
 * send commands for the selected device. onCreate wires every view to onClick, starts MService,
 * registers the unread-chat receiver, prepares the map, opens a screen chosen by the launch
 * intent's "type" and requests device info. Reset, shutdown and logout each pass through one
 * confirmation dialog. Reset and shutdown then send a WebService request whose reply comes back to
 * onWebServiceReceive, which picks its branch by request id. The drawer flags, showView and
 * menuClose are shared by the top buttons, DrawerLayoutStateListener and the back key.
 */
package com.yw.deest;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yw.model.DeviceModel;
import com.yw.service.MService;
import com.yw.utils.AnimateFirstDisplayListener;
import com.yw.utils.Contents;
import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.WebService;
import com.yw.views.MToast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on every wired view, my-location updates from the map and WebService replies, so
 * all three kinds of callback arrive at this one instance.
 */
public class MainG extends FragmentActivity implements View.OnClickListener,
    GoogleMap.OnMyLocationChangeListener, WebService.WebServiceListener {
    /**
     * Holds this same activity and serves as the context for intents, receiver registration and
     * dialogs.
     */
    public MainG mContext = null;

    // 左右菜单
    private DrawerLayout mDrawerLayout = null;
    /**
     * Both drawers live inside mDrawerLayout and are compared by identity with showView and with
     * the views the drawer listener reports.
     */
    private RelativeLayout left_drawer = null, right_drawer = null;
    /**
     * isDirection_left and isDirection_right record which drawer is taken to be open. The
     * top-button handler and DrawerLayoutStateListener both write them, and the handler reads them
     * to choose between opening and closing.
     */
    private boolean isDirection_left = false, isDirection_right = false,
        isRightMenu = false;
    /**
     * The drawer the top buttons last targeted. It starts as left_drawer and is the one the back
     * key closes while a menu is open.
     */
    private View showView = null;

    // 头像
    private ImageView iv_head = null, iv_heads = null;
    /**
     * Badge over the chat button, drawn by refreshUnRead from the count in AppData.
     */
    private TextView tv_unread_chat = null;

    // 昵称、电量、电话
    private TextView tv_name, tv_names, tv_phone, tv_electricity;

    // 设备信息
    private DeviceModel mDeviceModel = null;

    // 地图服务
    private GoogleMap mMap;
    private Marker mMarker;

    /**
     * 手表还原
     */
    private final int _Reset = 0;

    /**
     * 关机
     */
    private final int _RemoteShutdown = 1;

    /**
     * 获取手表信息
     */
    private final int _GetDeviceInfo = 2;

    /**
     * 两次按下，点击返回的时间
     */
    private long mExitTime;

    // 未读聊天消息
    private BroadcastReceiver getUnReadBroadcast = new BroadcastReceiver() {

	@Override
	public void onReceive(Context context, Intent intent) {
	    // Any broadcast that matches the filter set in initReceiver only redraws the badge from
	    // AppData. The count itself is not changed here.
	    refreshUnRead();
	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.maing);
	mContext = this;

	// Adds this activity to the Application's list, so finishAll during logout or reset also
	// closes this screen. onDestroy removes it again.
	Application.getInstance().addActivity(mContext);

	mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	left_drawer = (RelativeLayout) findViewById(R.id.left_drawer);
	right_drawer = (RelativeLayout) findViewById(R.id.right_drawer);

	// The left drawer is the default target. The first btn_left press therefore toggles it, and
	// the first btn_right press takes the branch that switches sides.
	showView = left_drawer;

	mDrawerLayout
	    .setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
	// Keeps the direction flags and menuClose in step when a drawer opens or closes by a swipe
	// rather than by the buttons.
	mDrawerLayout.setDrawerListener(new DrawerLayoutStateListener());

	// 顶部菜单栏
	findViewById(R.id.btn_left).setOnClickListener(this);
	findViewById(R.id.btn_right).setOnClickListener(this);

	// 左菜单
	findViewById(R.id.ll_info_contact).setOnClickListener(this);// 家人亲情号
	findViewById(R.id.ll_info_message).setOnClickListener(this);// 消息中心
	findViewById(R.id.ll_info_area).setOnClickListener(this);// 防护区域
	findViewById(R.id.ll_info_model).setOnClickListener(this);// 工作模式
	findViewById(R.id.ll_info_mute).setOnClickListener(this);// 勿扰模式
	findViewById(R.id.ll_info_alarm).setOnClickListener(this);// 闹钟
	findViewById(R.id.ll_info_information).setOnClickListener(this);// 短信提醒
	findViewById(R.id.ll_info_sport).setOnClickListener(this);// 运动记录
	findViewById(R.id.ll_info_language).setOnClickListener(this);// 语言
	findViewById(R.id.ll_info_shut).setOnClickListener(this);// 手表关机
	findViewById(R.id.ll_watch_update).setOnClickListener(this);// 手表升级
	findViewById(R.id.ll_info_relieve).setOnClickListener(this);// 手表还原
	findViewById(R.id.ll_info_change_pwd).setOnClickListener(this);// 修改密码
	findViewById(R.id.ll_info_api).setOnClickListener(this);
	findViewById(R.id.ll_info_add).setOnClickListener(this);// 添加设备
	findViewById(R.id.ll_device_list).setOnClickListener(this);
	findViewById(R.id.ll_info_upgrade).setOnClickListener(this);
	findViewById(R.id.ll_logout).setOnClickListener(this);// 退出登录

	// 右菜单
	iv_head = (ImageView) findViewById(R.id.iv_head);
	iv_heads = (ImageView) findViewById(R.id.iv_heads);
	iv_head.setOnClickListener(this);

	tv_name = (TextView) findViewById(R.id.tv_name);
	tv_names = (TextView) findViewById(R.id.tv_names);
	tv_phone = (TextView) findViewById(R.id.tv_phone);
	tv_electricity = (TextView) findViewById(R.id.tv_electricity);

	// 启动服务
	Intent intent = new Intent(mContext, MService.class);
	startService(intent);

	// 地图缩放、跟随、轨迹、喊话
	mContext.findViewById(R.id.btn_amplification).setOnClickListener(this);
	mContext.findViewById(R.id.btn_shrink).setOnClickListener(this);
	mContext.findViewById(R.id.btn_follow).setOnClickListener(this);
	mContext.findViewById(R.id.btn_update_location).setOnClickListener(this);
	mContext.findViewById(R.id.btn_trajectory).setOnClickListener(this);
	mContext.findViewById(R.id.btn_defend).setOnClickListener(this);
	mContext.findViewById(R.id.btn_chat).setOnClickListener(this);
	mContext.findViewById(R.id.btn_call_out).setOnClickListener(this);

	tv_unread_chat = (TextView) mContext.findViewById(R.id.tv_unread_chat);

	// Registered here and removed only in onDestroy, so the badge keeps updating while the
	// activity is paused.
	initReceiver();

	// The map must exist before my-location is enabled. If the fragment yields no map, mMap stays
	// null and location updates are never turned on.
	setUpMapIfNeeded();
	if (mMap != null) {
	    mMap.setMyLocationEnabled(true);
	}

	// The "type" extra picks a screen to open on top at launch. 2, 3 and 5 open the message center
	// and 21 opens chat. Any other value, including the default -1, opens nothing.
	int type = getIntent().getIntExtra("type", -1);

	switch (type) {
	case 2:
	    startActivity(new Intent(mContext, MsgCenter.class));
	    break;

	case 3:
	    startActivity(new Intent(mContext, MsgCenter.class));
	    break;

	case 5:
	    startActivity(new Intent(mContext, MsgCenter.class));
	    break;

	case 21:
	    startActivity(new Intent(mContext, Chat.class));
	    break;

	default:
	    break;

	}
	// Requests device details. The reply tagged _GetDeviceInfo fills mDeviceModel and calls
	// initView.
	GetDeviceInfo();
    }

    @SuppressWarnings("deprecation")
    private void initView() {
	// Reads the shared DeviceModel from Application and shows its name in both headers. It also
	// loads its photo, addressed as Contents.IMAGEVIEW_URL plus the photo path, into both head
	// images.
	mDeviceModel = Application.getInstance().getDeviceModel();
	tv_name.setText(mDeviceModel.getDeviceName());
	tv_names.setText(mDeviceModel.getDeviceName());
	ImageLoader.getInstance().displayImage(
	    Contents.IMAGEVIEW_URL + mDeviceModel.getPhotoUrl(), iv_head,
	    new AnimateFirstDisplayListener());
	ImageLoader.getInstance().displayImage(
	    Contents.IMAGEVIEW_URL + mDeviceModel.getPhotoUrl(), iv_heads,
	    new AnimateFirstDisplayListener());
    }

    private void initReceiver() {
	IntentFilter intentFilter = new IntentFilter(
	    Contents.BrodcastForUnreadChat);
	mContext.registerReceiver(getUnReadBroadcast, intentFilter);
    }

    private void unReceiver() {
	try {
	    // Android throws if the receiver is not registered. The empty catch lets onDestroy go on
	    // with the map cleanup regardless.
	    mContext.unregisterReceiver(getUnReadBroadcast);

	} catch (Exception e) {
	}
    }

    /**
     * refresh unreadchat ;
     */
    private void refreshUnRead() {
	// Example: a count of 0 hides the badge, 7 shows "7", and 150 shows "99+".
	if (AppData.GetInstance().getUnReadChat() == 0) {
	    tv_unread_chat.setVisibility(View.GONE);
	} else {
	    if (AppData.GetInstance().getUnReadChat() > 99) {
		tv_unread_chat.setText("99+");
		tv_unread_chat.setVisibility(View.VISIBLE);
	    } else {
		tv_unread_chat.setText(String.valueOf(AppData.GetInstance()
		    .getUnReadChat()));
		tv_unread_chat.setVisibility(View.VISIBLE);
	    }
	}

    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.btn_left:
	    // While the left drawer is the target, a press toggles it. If the right drawer was the
	    // target, the press closes it when it is open, opens the left one and retargets showView.
	    if (showView == left_drawer) {

		if (!isDirection_left) {
		    mDrawerLayout.openDrawer(left_drawer);
		    isDirection_left = true;
		    isDirection_right = false;
		    showView = left_drawer;
		} else {
		    mDrawerLayout.closeDrawer(left_drawer);
		    isDirection_left = false;
		}
	    } else if (showView == right_drawer) {

		if (isDirection_right) {
		    mDrawerLayout.closeDrawer(right_drawer);
		    mDrawerLayout.openDrawer(left_drawer);
		    isDirection_left = true;
		    isDirection_right = false;
		} else {
		    mDrawerLayout.openDrawer(left_drawer);
		    isDirection_left = true;
		    isDirection_right = false;
		}
		showView = left_drawer;
	    }
	    break;

	case R.id.btn_right:
	    // When the right drawer is already the target, a press opens or closes it. Otherwise the
	    // press closes the left drawer if it is open, opens the right one and makes it the target.
	    if (showView == right_drawer) {

		if (!isDirection_right) {
		    mDrawerLayout.openDrawer(right_drawer);
		    isDirection_left = true;
		    isDirection_right = false;
		    showView = right_drawer;
		} else {
		    mDrawerLayout.closeDrawer(right_drawer);
		    isDirection_right = false;
		}
	    } else if (showView == left_drawer) {
		if (isDirection_left) {
		    mDrawerLayout.closeDrawer(left_drawer);
		    mDrawerLayout.openDrawer(right_drawer);
		    isDirection_right = true;
		    isDirection_left = false;
		} else {
		    mDrawerLayout.openDrawer(right_drawer);
		    isDirection_right = true;
		    isDirection_left = false;
		}
		showView = right_drawer;
	    }
	    break;

	case R.id.iv_head:
	    startActivity(new Intent(mContext, Baby.class));
	    break;

	case R.id.ll_info_contact:// 家人亲情
	    startActivity(new Intent(mContext, Contacts.class));
	    break;

	case R.id.ll_info_message:// 消息中心
	    startActivity(new Intent(mContext, MsgCenter.class));
	    break;

	case R.id.ll_info_area:// 防护区域
	    startActivity(new Intent(mContext, Fence.class));
	    break;

	case R.id.ll_info_model:// 模式
	    startActivity(new Intent(mContext, WorkingModel.class));
	    break;

	case R.id.ll_info_mute:// 勿扰模式
	    startActivity(new Intent(mContext, NoDisturb.class));
	    break;

	case R.id.ll_info_alarm:// 闹钟
	    startActivity(new Intent(mContext, Clock.class));
	    break;

	case R.id.ll_info_information:// 短信提醒
	    startActivity(new Intent(mContext, SMSNoti.class));
	    break;

	case R.id.ll_info_sport:// 运动记录
	    startActivity(new Intent(mContext, SportRecord.class));
	    break;

	case R.id.ll_info_shut:// 手表关机
	    // Index 1 selects the shutdown texts and action in makeSureDialog. The reset item uses 2
	    // and logout uses 0.
	    makeSureDialog(1);
	    break;

	case R.id.ll_watch_update:// 手表升级

	    // Only shows an animated toast; no request is sent for an upgrade.
	    MToast.makeTextAnim(R.string.watch_update,
		R.drawable.authorization_loading, R.anim.rotate).show();
	    break;
	case R.id.ll_info_relieve:// 手表还原
	    makeSureDialog(2);
	    break;

	case R.id.ll_info_change_pwd:
	    startActivity(new Intent(mContext, ChangePwd.class));
	    break;

	case R.id.ll_info_add:
	    startActivity(new Intent(mContext, AddDevice.class));
	    break;

	case R.id.ll_device_list:
	    startActivity(new Intent(mContext, DeviceList.class));
	    break;

	case R.id.ll_logout:// 退出登录
	    makeSureDialog(0);
	    break;

	case R.id.btn_trajectory:
	    startActivity(new Intent(mContext, HistoryTrackG.class));
	    break;

	case R.id.btn_defend:
	    etDialog();
	    break;

	case R.id.btn_chat:
	    startActivity(new Intent(mContext, Chat.class));
	    break;

	case R.id.btn_call_out:
	    // Places a call straight to the device's cell phone with ACTION_CALL, which needs the
	    // CALL_PHONE permission. The number comes from mDeviceModel as set by initView and the
	    // device-info reply.
	    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
		+ mDeviceModel.getCellPhone()));
	    startActivity(intent);
	    break;

	default:
	    break;
	}
    }

    /**
     * Shared by makeSureDialog and etDialog. Each cancels the previous dialog before replacing it,
     * so only the newest one stays shown.
     */
    Dialog dialog;

    /**
     * index chooses both the texts and the action: 0 logout, 1 remote shutdown, 2 reset. This
     * numbering is separate from the request ids, where _Reset is 0 and _RemoteShutdown is 1.
     */
    private void makeSureDialog(final int index) {
	if (dialog != null) {
	    dialog.cancel();
	}
	View view = mContext.getLayoutInflater().inflate(
	    R.layout.dialog_make_sure, null);
	dialog = new Dialog(mContext, R.style.transparentFrameWindowStyle);
	dialog.setContentView(view, new ViewGroup.LayoutParams(
	    ViewGroup.LayoutParams.FILL_PARENT,
	    ViewGroup.LayoutParams.WRAP_CONTENT));
	// The window attributes are edited here and applied by onWindowAttributesChanged just before
	// show, which stretches the dialog to full width.
	Window window = dialog.getWindow();
	WindowManager.LayoutParams wl = window.getAttributes();
	wl.width = WindowManager.LayoutParams.FILL_PARENT;
	wl.height = WindowManager.LayoutParams.WRAP_CONTENT;

	TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
	TextView tv = (TextView) view.findViewById(R.id.tv);

	switch (index) {
	case 0:
	    tv_title.setText(R.string.exit_login);
	    tv.setText(R.string.sure_logout);
	    break;

	case 1:
	    tv_title.setText(R.string.info_shut);
	    tv.setText(R.string.shutdown_list);
	    break;

	case 2:
	    tv_title.setText(R.string.restore_settings);
	    tv.setText(R.string.reset_list);
	    break;

	}

	Button btn_OK = (Button) view.findViewById(R.id.btn_OK);
	Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);

	btn_OK.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		switch (index) {
		case 0:
		    // Logout clears application state, finishes every tracked activity, stops MService,
		    // blanks the stored password and turns off auto-login. It then starts Login with
		    // FLAG_ACTIVITY_NEW_TASK.
		    Application.getInstance().clear();
		    Application.getInstance().finishAll();
		    Intent intent_b = new Intent(mContext, MService.class);
		    stopService(intent_b);
		    AppData.GetInstance().setPwd("");
		    Intent intent = new Intent(mContext, Login.class);
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    AppData.GetInstance().setLoginAuto(false);
		    startActivity(intent);
		    break;

		case 1:
		    RemoteShutdown();
		    break;

		case 2:
		    Reset();
		    break;

		default:
		    break;
		}
		// The dialog closes after every choice. For shutdown and reset this happens as soon as the
		// request is handed off, before any reply arrives.
		dialog.cancel();
	    }
	});

	btn_cancel.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		dialog.cancel();
	    }
	});
	dialog.onWindowAttributesChanged(wl);
	dialog.setCanceledOnTouchOutside(true);
	dialog.show();
    }

    /**
     * Text-entry dialog for the defend button. Both of its buttons only close it, and nothing
     * reads the text in et.
     */
    private void etDialog() {
	if (dialog != null) {
	    dialog.cancel();
	}
	View view = mContext.getLayoutInflater().inflate(R.layout.dialog_et,
	    null);
	dialog = new Dialog(mContext, R.style.transparentFrameWindowStyle);
	dialog.setContentView(view, new ViewGroup.LayoutParams(
	    ViewGroup.LayoutParams.FILL_PARENT,
	    ViewGroup.LayoutParams.WRAP_CONTENT));
	Window window = dialog.getWindow();
	WindowManager.LayoutParams wl = window.getAttributes();
	wl.width = WindowManager.LayoutParams.FILL_PARENT;
	wl.height = WindowManager.LayoutParams.WRAP_CONTENT;

	TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
	TextView tv = (TextView) view.findViewById(R.id.tv);
	EditText et = (EditText) view.findViewById(R.id.et);
	Button btn_OK = (Button) view.findViewById(R.id.btn_OK);
	Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);

	btn_OK.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		dialog.cancel();
	    }
	});

	btn_cancel.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		dialog.cancel();
	    }
	});
	dialog.onWindowAttributesChanged(wl);
	dialog.setCanceledOnTouchOutside(true);
	dialog.show();
    }

    /**
     * 还原
     */
    private void Reset() {
	// Sends the login name, stored password and selected device id. The _Reset id travels with the
	// request, so onWebServiceReceive knows which branch handles the reply.
	WebService ws = new WebService(mContext, _Reset, true, "Reset");
	HashMap<String, Object> property = new HashMap<String, Object>();
	property.put("loginName", AppData.GetInstance().getLoginName());
	property.put("password", AppData.GetInstance().getPwd());
	property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
	ws.addWebServiceListener(mContext);
	ws.SyncGet(property);
    }

    /**
     * 关机
     */
    private void RemoteShutdown() {
	// Takes the same parameters as Reset. Its reply is tagged _RemoteShutdown and only produces a
	// success or failure toast.
	WebService ws = new WebService(mContext, _RemoteShutdown, true,
	    "RemoteShutdown");
	HashMap<String, Object> property = new HashMap<String, Object>();
	property.put("loginName", AppData.GetInstance().getLoginName());
	property.put("password", AppData.GetInstance().getPwd());
	property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
	ws.addWebServiceListener(mContext);
	ws.SyncGet(property);
    }

    /**
     * 获取手表信息
     */
    private void GetDeviceInfo() {
	// Registers this activity as listener, so the reply reaches onWebServiceReceive with id
	// _GetDeviceInfo.
	WebService ws = new WebService(mContext, _GetDeviceInfo, true,
	    "GetDeviceInfo");
	HashMap<String, Object> property = new HashMap<String, Object>();
	property.put("loginName", AppData.GetInstance().getLoginName());
	property.put("password", AppData.GetInstance().getPwd());
	property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
	ws.addWebServiceListener(this);
	ws.SyncGet(property);
    }

    @Override
    public void onWebServiceReceive(String method, int id, String result) {
	try {
	    JSONObject jsonObject = new JSONObject(result);
	    if (id == _Reset) {
		int Code = jsonObject.getInt("Code");
		// Code 1 shows the server's Message with a relogin prompt and zeroes the four unread
		// counters. It then runs the same sequence as logout in makeSureDialog, ending on the
		// Login screen.
		if (Code == 1) {
		    MToast.makeText(
			jsonObject.getString("Message") + ","
			    + getResources().getString(R.string.relogin))
			.show();
		    AppData.GetInstance().setUnReadChat(0);
		    AppData.GetInstance().setUnReadSOS(0);
		    AppData.GetInstance().setUnReadLowPower(0);
		    AppData.GetInstance().setUnReadFence(0);
		    Application.getInstance().clear();
		    Application.getInstance().finishAll();
		    Intent intent_b = new Intent(mContext, MService.class);
		    stopService(intent_b);
		    AppData.GetInstance().setPwd("");
		    Intent intent = new Intent(mContext, Login.class);
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    AppData.GetInstance().setLoginAuto(false);
		    startActivity(intent);
		} else {
		    MToast.makeText(jsonObject.getString("Message")).show();
		}
	    } else if (id == _RemoteShutdown) {
		int Code = jsonObject.getInt("Code");
		if (Code == 1) {
		    MToast.makeText(R.string.send_command_success).show();
		} else {
		    MToast.makeText(R.string.send_command_fail).show();
		}
	    } else if (id == _GetDeviceInfo) {
		int Code = jsonObject.getInt("Code");
		if (Code == 1) {
		    // Stores the raw reply in AppData and copies each field into the shared DeviceModel.
		    // initView then redraws the headers with the new name and photo.
		    AppData.GetInstance().setDeviceInfo(result);
		    mDeviceModel.setDeviceName(jsonObject.getString("DeviceName"));
		    mDeviceModel.setDeviceId(jsonObject.getInt("DeviceId"));
		    mDeviceModel.setSerialNumber(jsonObject
			.getString("SerialNumber"));
		    mDeviceModel.setBirthday(jsonObject.getString("Birthday"));
		    mDeviceModel.setGender(jsonObject.getString("Gender"));
		    mDeviceModel.setHeight(jsonObject.getString("Heigth"));
		    mDeviceModel.setWeight(jsonObject.getString("Weight"));
		    mDeviceModel
			.setRelationship(jsonObject.getString("Relation"));
		    mDeviceModel.setPhotoUrl(jsonObject.getString("HeadImg"));
		    mDeviceModel.setCellPhone(jsonObject.getString("CellPhone"));
		    initView();
		} else if (Code == 2) {
		} else {
		    // Code 2 changes nothing and shows no message. Any code other than 1 or 2 shows the
		    // server's Message.
		    MToast.makeText(jsonObject.getString("Message")).show();
		}
	    }

	} catch (JSONException e) {
	    e.printStackTrace();
	}
    }

    @Override
    protected void onResume() {
	super.onResume();
	// Re-reads the shared DeviceModel each time the screen returns, so any change made to it while
	// away appears on return.
	initView();
	// setShow(true) here and setShow(false) in onPause tell Application whether this screen is in
	// the foreground.
	Application.getInstance().setShow(true);
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	Application.getInstance().removeActivity(this);
	unReceiver();
	if (mMap != null) {
	    mMap.setMyLocationEnabled(false);
	}
    }

    @Override
    protected void onPause() {
	super.onPause();
	Application.getInstance().setShow(false);
    }

    private boolean menuClose = true;

    /**
     * One inflated view is reused for every marker, and both callbacks fill its text with the
     * marker title. Because getInfoWindow returns a view, the Maps API uses it as the whole window
     * and never calls getInfoContents.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	private final View mWindow = getLayoutInflater().inflate(
	    R.layout.main_info_window, null);

	@Override
	public View getInfoWindow(Marker marker) {
	    render(marker, mWindow);
	    return mWindow;
	}

	@Override
	public View getInfoContents(Marker marker) {
	    render(marker, mWindow);
	    return mWindow;
	}

	private void render(Marker marker, View view) {
	    TextView tv_contents = (TextView) view
		.findViewById(R.id.tv_contents);
	    tv_contents.setText(marker.getTitle());
	}
    }

    private class DrawerLayoutStateListener extends
	DrawerLayout.SimpleDrawerListener {

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
	    if (drawerView == left_drawer) {
	    } else {
	    }

	}

	@Override
	public void onDrawerOpened(View drawerView) {
	    // menuClose steers onKeyDown: false here makes the back key close the menu instead of
	    // counting toward exit.
	    menuClose = false;

	    if (drawerView == left_drawer) {
		isDirection_left = true;
		isDirection_right = false;
	    } else if (drawerView == right_drawer) {
		isDirection_right = true;
		isDirection_left = false;
	    }

	}

	@Override
	public void onDrawerClosed(View drawerView) {
	    menuClose = true;
	    if (drawerView == left_drawer) {
		isDirection_left = false;
	    } else if (drawerView == right_drawer) {
		isDirection_right = false;
	    }
	}
    }

    /**
     * 两次按返回键退出程序，菜单打开时先关闭菜单
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// A back press with no menu open records the time and shows a hint; a second press within 2000
	// ms finishes and ends the process. Example: presses at 10000 and 11500 ms are 1500 apart, not
	// over 2000, so the app exits. Presses at 10000 and 12500 are 2500 apart, so the hint shows
	// again. mExitTime starts at 0, so the first press shows the hint.
	if ((keyCode == KeyEvent.KEYCODE_BACK)
	    && (event.getAction() == KeyEvent.ACTION_DOWN)) {
	    if (menuClose) {
		if ((System.currentTimeMillis() - mExitTime) > 2000) {

		    MToast.makeText(R.string.press_exit).show();
		    mExitTime = System.currentTimeMillis();
		} else {
		    finish();
		    System.exit(0);
		    super.onBackPressed();
		}
	    } else {
		// Closes whichever drawer showView points to, which is the one the top buttons last
		// targeted.
		mDrawerLayout.closeDrawer(showView);
	    }
	    // The back key is consumed in both branches, so the default back handling does not run on
	    // top of them.
	    return true;
	}
	return super.onKeyDown(keyCode, event);
    }

    LatLng mLatLng = null;

    /**
     * Builds a marker at the given point, titled with the device name. Its icon is the baby_marker
     * layout with the device photo, rendered to a bitmap. The info window is shown at once through
     * CustomInfoWindowAdapter.
     */
    private void addMarker(LatLng mLatLng, boolean isAddress) {
	MarkerOptions mMarkerOptions = new MarkerOptions();
	mMarkerOptions.position(mLatLng);
	mMarkerOptions.title(mDeviceModel.getDeviceName());

	View view = LayoutInflater.from(this).inflate(R.layout.baby_marker,
	    null);
	ImageView iv_head = (ImageView) view.findViewById(R.id.iv_head);
	ImageLoader.getInstance().displayImage(
	    Contents.IMAGEVIEW_URL + mDeviceModel.getPhotoUrl(), iv_head,
	    new AnimateFirstDisplayListener());
	mMarkerOptions.icon(BitmapDescriptorFactory
	    .fromBitmap(convertViewToBitmap(view)));
	mMarker = mMap.addMarker(mMarkerOptions);
	mMarker.showInfoWindow();

    }

    public static Bitmap convertViewToBitmap(View view) {
	// UNSPECIFIED specs of size 0 let the view take its own wanted size. It is then laid out at
	// the origin with that size, which it needs before its drawing cache has content to return.
	view.measure(View.MeasureSpec.makeMeasureSpec(0,
	    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
	    View.MeasureSpec.UNSPECIFIED));
	view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	view.buildDrawingCache();
	Bitmap bitmap = view.getDrawingCache();
	return bitmap;
    }

    /**
     * The map is fetched once from the R.id.map fragment. If that returns null, setUpMap is
     * skipped and mMap stays null.
     */
    private void setUpMapIfNeeded() {
	if (mMap == null) {
	    mMap = ((SupportMapFragment) getSupportFragmentManager()
		.findFragmentById(R.id.map)).getMap();
	    if (mMap != null) {
		setUpMap();
	    }
	}
    }

    private void setUpMap() {
	mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
	mMap.setOnMyLocationChangeListener(this);
	// Hides the built-in my-location button; the layer itself is switched on in onCreate.
	mMap.getUiSettings().setMyLocationButtonEnabled(false);

    }

    @Override
    public void onMyLocationChange(Location location) {
	// Only the first fix with both latitude and longitude non-zero stores mLatLng and places the
	// marker. Any fix after that turns the my-location layer off, so updates stop once the marker
	// exists. Example: a fix at (0, 116.4) is skipped, (39.9, 116.4) adds the marker, and the next
	// fix disables location.
	if (location != null) {
	    if (mLatLng == null) {
		if (location.getLatitude() != 0 && location.getLongitude() != 0) {
		    mLatLng = new LatLng(location.getLatitude(),
			location.getLongitude());
		    addMarker(mLatLng, true);
		}
	    } else {
		mMap.setMyLocationEnabled(false);
	    }
	}

    }

}
