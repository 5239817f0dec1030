/*
 * Lists the selected device's geofences and opens FenceEditG to add or edit one. onCreate fetches
 * the list through the GetGeoFence web method, and the reply is parsed into GeoFenceModel objects.
 * Those objects are stored in fenceList and on the shared Application instance, then shown by
 * MyAdapter. Tapping a row passes its position to FenceEditG, and the add button passes -1. A
 * RESULT_OK from that screen triggers a fresh fetch, so the list is reloaded rather than patched
 * in place.
 */
package com.yw.deest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.model.GeoFenceModel;
import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.WebService;
import com.yw.views.MToast;

import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fence extends BaseActivity implements View.OnClickListener, WebService.WebServiceListener {
	private Fence mContext;
	private ListView lv;
	private MyAdapter myAdapter;
	/**
	 * MyAdapter reads this on every call; each successful fetch replaces it rather than clearing
	 * it, so the adapter must be notified after the swap.
	 */
	private List<GeoFenceModel> fenceList = new ArrayList<GeoFenceModel>();
	private final int _GetGeoFence = 0;
	/**
	 * Request code for FenceEditG; onActivityResult reloads only for this code together with
	 * RESULT_OK.
	 */
	private final int EDIT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fence);
		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		lv = (ListView) findViewById(R.id.lv);
		myAdapter = new MyAdapter(mContext);
		lv.setAdapter(myAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mContext, FenceEditG.class);
				// The row position matches the index in fenceList and in the list handed to
				// Application, since both come from the same parse.
				intent.putExtra("position", position);
				startActivityForResult(intent, EDIT);
			}
		});
		GetGeoFence();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			Intent intent = new Intent(mContext, FenceEditG.class);
			// -1 lies outside any list index, which keeps the add path apart from a row tap.
			intent.putExtra("position", -1);
			startActivityForResult(intent, EDIT);
			break;
		}
	}

	private void GetGeoFence() {
		WebService ws = new WebService(mContext, _GetGeoFence, true, "GetGeoFence");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		// The locale's country code, for example US, is what goes into the language field.
		property.put("mapType", "Google");
		property.put("language", getResources().getConfiguration().locale.getCountry());
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (id == _GetGeoFence) {
				int Code = jsonObject.getInt("Code");
				// Codes 1 and 2 are both taken as a usable reply; any other code keeps the old
				// list and shows get_data_fail.
				if (Code == 1 || Code == 2) {
					fenceList = new ArrayList<GeoFenceModel>();
					// optJSONArray gives null when the key is missing, and the loop guard then
					// yields an empty list rather than an exception.
					JSONArray arr = jsonObject.optJSONArray("GeoFenceList");
					for (int i = 0; arr != null && i < arr.length(); i++) {
						JSONObject item = arr.getJSONObject(i);
						GeoFenceModel mGeoFenceModel = new GeoFenceModel();
						// getString also accepts numbers and returns their text, so GeofenceID,
						// Entry and Exit may arrive as numbers or strings; getInt for Radius
						// likewise accepts a numeric string such as "200".
						mGeoFenceModel.setGeofenceID(item.getString("GeofenceID"));
						mGeoFenceModel.setFenceName(item.getString("FenceName"));
						mGeoFenceModel.setLat(item.getDouble("Lat"));
						mGeoFenceModel.setLng(item.getDouble("Lng"));
						mGeoFenceModel.setRadius(item.getInt("Radius"));
						mGeoFenceModel.setEntry(item.getString("Entry"));
						mGeoFenceModel.setExit(item.getString("Exit"));
						fenceList.add(mGeoFenceModel);
					}
					// Publishes the same list object the adapter reads, and only after it is fully
					// built.
					Application.getInstance().setFenceList(fenceList);
					myAdapter.notifyDataSetChanged();
				} else {
					MToast.makeText(R.string.get_data_fail).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled edit, or one that returns any other result, leaves the list as it is.
		if (requestCode == EDIT && resultCode == RESULT_OK) {
			GetGeoFence();
		}
	}

	private class MyAdapter extends BaseAdapter {
		private Context mContext;

		public MyAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return fenceList.size();
		}

		@Override
		public Object getItem(int position) {
			return fenceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids; the id is just the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			// A new row inflates the layout and caches its two text views; recycled rows reuse the
			// holder from their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.fence_item, parent, false);
				mViewHolder = new ViewHolder();
				mViewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				mViewHolder.tv_radius = (TextView) convertView.findViewById(R.id.tv_radius);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			GeoFenceModel mGeoFenceModel = fenceList.get(position);
			mViewHolder.tv_name.setText(mGeoFenceModel.getFenceName());
			// The text joins the radius label, the mh string, the whole-number radius and the m
			// string, all read from resources on each bind.
			mViewHolder.tv_radius.setText(getResources().getString(R.string.radius) + getResources().getString(R.string.mh)
					+ mGeoFenceModel.getRadius() + getResources().getString(R.string.m));
			return convertView;
		}
	}

	/**
	 * Stored as the row view's tag so binding skips repeated findViewById calls.
	 */
	class ViewHolder {
		TextView tv_name;
		TextView tv_radius;
	}
}
