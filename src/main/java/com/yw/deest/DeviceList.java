/*
 * Lists the account's devices so the user can pick one as the selected device or, in edit mode,
 * tick several and delete them. GetDeviceList runs on create and after deletions, and its reply
 * rebuilds mDeviceList plus a map keyed by DeviceId string that is stored in Application. A non-1
 * Code on the list request clears application state, finishes all activities, opens Login with
 * auto login turned off and stops MService. In edit mode, taps toggle entries in delMap, keyed by
 * list position. DeleteDevice sends one request per entry, and once the number of successes
 * reaches the number sent, edit mode is reset and the list is reloaded. MyAdapter reads
 * mDeviceList, delMap and isEdit directly to draw each row.
 */
package com.yw.deest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.yw.model.DeviceModel;
import com.yw.service.MService;
import com.yw.utils.AnimateFirstDisplayListener;
import com.yw.utils.Contents;
import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.WebService;
import com.yw.views.MToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends BaseActivity implements View.OnClickListener, WebService.WebServiceListener{
	private DeviceList mContext;
	/**
	 * Request ids passed to each WebService and used in onWebServiceReceive to tell the list reply
	 * from delete replies.
	 */
	private final int _GetDeviceList = 0, _DeleteDevice = 1;
	private ListView lv;
	private Button btn_right, btn_del;
	private boolean isEdit = false, isDelSelect = true;
	/** 所有的设备列表 */
	private List<DeviceModel> mDeviceList = new ArrayList<DeviceModel>();
	/** 删除编辑模式下，需要删除的列表，map中的键是mDeviceList list的下标 */
	private HashMap<String, DeviceModel> delMap = new HashMap<String, DeviceModel>();
	Dialog dialog;
	/**
	 * delSize is the number of delete requests sent in one batch; deled counts the successful
	 * replies to it.
	 */
	private int delSize, deled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_list);
		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setOnClickListener(this);
		btn_del = (Button) findViewById(R.id.btn_del);
		btn_del.setOnClickListener(this);
		lv = (ListView) findViewById(R.id.lv);
		myAdapter = new MyAdapter(this);
		lv.setAdapter(myAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// In edit mode a tap toggles the row in delMap instead of selecting the device.
				if(isEdit) {
					if(delMap.containsKey(String.valueOf(position))) {
						delMap.remove(String.valueOf(position));					
					} else {
						delMap.put(String.valueOf(position), mDeviceList.get(position));
					}
					// The delete button is shown only while at least one row is ticked.
					if(delMap.size() == 0) {
						btn_del.setVisibility(View.GONE);
					} else {
						btn_del.setVisibility(View.VISIBLE);
					}
					myAdapter.notifyDataSetChanged();
				} else {
					// The chosen id goes to AppData, and its model is looked up by that id in the
					// device map stored by the last list reply.
					AppData.GetInstance().setSelectDeviceId(mDeviceList.get(position).getDeviceId());
					Application.getInstance().setDeviceModel(Application.getInstance().getDeviceMap().get(String.valueOf(AppData.GetInstance().getSelectDeviceId())));
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
		});
		
		GetDeviceList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			// Toggles edit mode: leaving it restores the edit icon and hides the delete button,
			// while entering it turns the button into a "finish" label. The adapter is refreshed
			// so the checkboxes appear or disappear.
			if(isEdit) {
				btn_right.setText("");
				btn_right.setBackgroundResource(R.drawable.btn_edit);
				isEdit = false;
				btn_del.setVisibility(View.INVISIBLE);
			} else {
				btn_right.setText(R.string.finish);
				btn_right.setBackgroundColor(Color.TRANSPARENT);
				isEdit = true;
			}
			myAdapter.notifyDataSetChanged();
			break;
		case R.id.btn_del:
			makeSureDialog();
			break;
		}
		
	}
	
	private void makeSureDialog() {
		if (dialog != null) {
			dialog.cancel();
		}
		View view = null;
		view = mContext.getLayoutInflater().inflate(R.layout.dialog_make_sure,null);
		dialog = new Dialog(mContext, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();

		wl.width = ViewGroup.LayoutParams.FILL_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		TextView tv = (TextView) view.findViewById(R.id.tv);
		tv_title.setText(R.string.del_device);
		tv.setText(R.string.PS_del_device);
		
		Button btn_OK = (Button) view.findViewById(R.id.btn_OK);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_OK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the delete requests before closing the dialog.
				DeleteDevice();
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
		// 设置点击外围解散
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * 获取设备列表
	 */
	private void GetDeviceList() {
		WebService ws = new WebService(mContext, _GetDeviceList, true, "GetDeviceList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}
	
	/**
	 * 删除设备
	 */
	private void DeleteDevice() {
		// Counters are reset for each batch; delSize grows by one for each request sent, so it
		// ends equal to delMap's size.
		delSize = 0;
		deled = 0;
		Iterator<Map.Entry<String, DeviceModel>> it = delMap.entrySet().iterator();
		while (it.hasNext()) {
			delSize++;
			Map.Entry<String, DeviceModel> entry = it.next();
			WebService ws = new WebService(mContext, _DeleteDevice, true, "DeleteDevice");
			HashMap<String, Object> property = new HashMap<String, Object>();
			property.put("loginName", AppData.GetInstance().getLoginName());
			property.put("password", AppData.GetInstance().getPwd());
			property.put("deviceId", entry.getValue().getDeviceId());
			
			ws.addWebServiceListener(mContext);
			ws.SyncGet(property);
		}
		
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// The list request's reply replaces the whole device list and map.
			if (id == _GetDeviceList) {
				if (jsonObject.getInt("Code") == 1) {
					AppData.GetInstance().setDeviceList(result);
					JSONArray arr = jsonObject.getJSONArray("DeviceList");
					HashMap<String, DeviceModel> deviceMap = new HashMap<String, DeviceModel>();
					// A fresh list replaces the field; the adapter reads the field on each call,
					// so notifyDataSetChanged then shows the new data.
					mDeviceList = new ArrayList<DeviceModel>();
					for (int i = 0; i < arr.length(); i ++) {
						JSONObject item = arr.getJSONObject(i);
						DeviceModel mDeviceModel = new DeviceModel();
						mDeviceModel.setDeviceName(item.getString("DeviceName"));
						mDeviceModel.setDeviceId(item.getInt("DeviceId"));
						mDeviceModel.setSerialNumber(item.getString("SerialNumber"));
						mDeviceModel.setBirthday(item.getString("Birthday"));
						mDeviceModel.setGender(item.getString("Gender"));
						mDeviceModel.setHeight(item.getString("Heigth"));
						mDeviceModel.setWeight(item.getString("Weight"));
						mDeviceModel.setRelationship(item.getString("Relation"));
						mDeviceModel.setPhotoUrl(item.getString("HeadImg"));
						mDeviceModel.setCellPhone(item.getString("CellPhone"));
						deviceMap.put(String.valueOf(mDeviceModel.getDeviceId()), mDeviceModel);
						mDeviceList.add(mDeviceModel);
					}
					// If the stored selected id is not among the returned devices, the first
					// device becomes selected. For example, with selected id 7 and a reply holding
					// ids 3 and 5, the selection moves to 3.
					if(!deviceMap.containsKey(String.valueOf(AppData.GetInstance().getSelectDeviceId()))) {
						AppData.GetInstance().setSelectDeviceId(mDeviceList.get(0).getDeviceId());
						Application.getInstance().setDeviceModel(deviceMap.get(String.valueOf(AppData.GetInstance().getSelectDeviceId())));
					}
					Application.getInstance().setDeviceMap(deviceMap);
					myAdapter.notifyDataSetChanged();
				} else {
					// Any non-1 Code here ends the session and sends the user back to the login
					// screen.
					Application.getInstance().clear();
					Application.getInstance().finishAll();
					Intent intent = new Intent(mContext, Login.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AppData.GetInstance().setLoginAuto(false);
					startActivity(intent);
					Intent intent_b = new Intent(mContext, MService.class);
					stopService(intent_b);
				}
			} else if(id == _DeleteDevice) {
				// Each successful reply adds one to deled. A failed reply only shows a toast, so
				// with three devices ticked and one failure deled stops at 2 and edit mode stays
				// on.
				if(jsonObject.getInt("Code") == 1) {
					deled++;
					if(deled >= delSize) {
						btn_right.setText("");
						btn_right.setBackgroundResource(R.drawable.btn_edit);
						btn_del.setVisibility(View.INVISIBLE);
						isEdit = false;
						// delMap is cleared before reloading because its keys are positions in the
						// old list.
						delMap.clear();
						MToast.makeText(R.string.del_success).show();
						GetDeviceList();
					}
				} else {
					MToast.makeText(R.string.del_fail).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private MyAdapter myAdapter;
	
	/**
	 * Adapter over the activity's mDeviceList; rows are shown with a ticked box in edit mode and a
	 * marker on the selected device.
	 */
	private class MyAdapter extends BaseAdapter {
		
		private Context mContext;

		public MyAdapter(
				Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mDeviceList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the device model.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder = null;
			View v = convertView;
			// A new row view is inflated only when none is offered for reuse; recycled rows keep
			// their ViewHolder in the view's tag.
			if (convertView == null) {
				mViewHolder = new ViewHolder();
				v = LayoutInflater.from(mContext).inflate(R.layout.device_list_item, parent, false);
				mViewHolder.iv_head = (ImageView) v.findViewById(R.id.iv_head);
				mViewHolder.tv_name = (TextView) v.findViewById(R.id.tv_name);
				mViewHolder.tv_select = (TextView) v.findViewById(R.id.tv_select);
				mViewHolder.tv_ID = (TextView) v.findViewById(R.id.tv_ID);
				mViewHolder.cb_select = (CheckBox) v.findViewById(R.id.cb_select);
				v.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) v.getTag();
			}
			
			ImageLoader.getInstance().displayImage(Contents.IMAGEVIEW_URL+mDeviceList.get(position).getPhotoUrl(),
					mViewHolder.iv_head, new AnimateFirstDisplayListener());
			mViewHolder.tv_name.setText(mDeviceList.get(position).getDeviceName());
			mViewHolder.tv_ID.setText(mDeviceList.get(position).getSerialNumber());
			
			// The tv_select marker is visible only on the row whose DeviceId equals the selected
			// id in AppData.
			if(mDeviceList.get(position).getDeviceId() == AppData.GetInstance().getSelectDeviceId()) {
				mViewHolder.tv_select.setVisibility(View.VISIBLE);
			} else {
				mViewHolder.tv_select.setVisibility(View.INVISIBLE);
			}
			
			if(isEdit) {
				mViewHolder.cb_select.setVisibility(View.VISIBLE);
				// The checkbox state is taken from delMap each time, so recycled rows never keep a
				// tick from a different position.
				if(delMap.containsKey(String.valueOf(position))) {
					mViewHolder.cb_select.setChecked(true);
				} else {
					mViewHolder.cb_select.setChecked(false);
				}
				
			} else {
				mViewHolder.cb_select.setVisibility(View.INVISIBLE);
			}
			
			return v;
		}
	}
	
	class  ViewHolder{
		ImageView iv_head;
		TextView tv_name, tv_select, tv_ID;
		CheckBox cb_select;
	}
}
