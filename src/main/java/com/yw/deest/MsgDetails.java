/*
 * Lists alarm messages of one notification type for the selected device, and opens a map screen
 * when a message is tapped. onCreate reads the type from the intent, requests the first history
 * page and sets up the pull list. Pulling down asks the server for messages newer than the top
 * entry, and pulling up asks for the next history page. Both replies arrive in
 * onWebServiceReceive, which fills the shared msgList (newest at index 0, older pages appended)
 * and then calls onLoad to end the pull state. MyAdapter renders msgList directly, so each change
 * to it is followed by notifyDataSetChanged.
 */
package com.yw.deest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yw.model.MsgModel;
import com.yw.utils.AppData;
import com.yw.utils.Contents;
import com.yw.utils.DateConversion;
import com.yw.utils.TextUtil;
import com.yw.utils.WebService;
import com.yw.views.LJListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgDetails extends BaseActivity implements View.OnClickListener, WebService.WebServiceListener  {
	private MsgDetails mContext;
	private List<MsgModel> msgList = new ArrayList<MsgModel>();
	/**
	 * Number of messages added by the latest pull-down refresh. onLoad shows it on the list, and
	 * the refresh handler then resets it to 0, so a history load shows 0.
	 */
	int count = 0;
	private LJListView lv;
	private TextView tv_Title;
	private String msgType;
	/**
	 * Next history page to request. It starts at 1 and advances only after a page reply with Code
	 * 1.
	 */
	private int pageNo = 1;
	private MyAdapter myAdapter;
	
	/**
	 * Request ids passed to WebService and echoed back in onWebServiceReceive, so the two kinds of
	 * reply can be told apart.
	 */
	private final int _GetHistoryExceptionMessage = 0x0000;
	private final int _GetExceptionMessage = 0x0001;
	
	/**
	 * The intent must carry a non-null "type" extra, because it is compared with equals. A value
	 * other than 5, 3, 2 or 31 leaves the layout's own title text. Pull-up loading starts disabled
	 * and is turned on only after a full history page arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.msg_details);
		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		tv_Title = (TextView) findViewById(R.id.tv_Title);
		msgType = getIntent().getStringExtra("type");
		if (msgType.equals("5")) { // SOS
			tv_Title.setText(R.string.sos_alarm);
		} else if (msgType.equals("3")) { // 电量
			tv_Title.setText(R.string.bat_alarm);
		} else if (msgType.equals("2")) { // 进出区域
			tv_Title.setText(R.string.area_alarm);
		} else if (msgType.equals("31")) {// 脱落
			tv_Title.setText(R.string.remove_alarm);
		} 
		GetHistoryExceptionMessage();
		lv = (LJListView) findViewById(R.id.lv);
		lv.setPullLoadEnable(false, "");
		lv.setPullRefreshEnable(true);
		lv.setIsAnimation(true);
		lv.setXListViewListener(new LJListView.IXListViewListener() {

			@Override
			public void onRefresh() { //下拉 获取最新数据
				GetExceptionMessage();
			}

			@Override
			public void onLoadMore() { //上啦 获取更多数据
				GetHistoryExceptionMessage();
			}
		});
		
		myAdapter = new MyAdapter(mContext);
		lv.setAdapter(myAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent;
				// Contents.checkMapType chooses between MsgMap and MsgMapG, and both receive the
				// same extra.
				if (Contents.checkMapType()) { //高德
					intent = new Intent(mContext, MsgMap.class);
				} else {
					intent = new Intent(mContext, MsgMapG.class);
				}
				// The list view's positions run one ahead of msgList indexes, so the tapped
				// message is at position - 1. The whole MsgModel is passed as a serializable extra
				// for the map screen to read.
				intent.putExtra("MsgModel", msgList.get(position-1));
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Ends both pull states, shows the current count and sets the refresh time to the "just"
	 * string. Each reply path calls it, including replies whose Code is not 1.
	 */
	private void onLoad() {
		lv.setCount(String.valueOf(count));
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(getResources().getString(R.string.just));
	}
	
	private class MyAdapter extends BaseAdapter {

		private Context mContext;
		
		public MyAdapter(Context context) {
			this.mContext = context;
		}
		
		@Override
		public int getCount() {
			// The row count is read straight from msgList, so the list only reflects changes to it
			// after notifyDataSetChanged.
			return msgList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the MsgModel, so callers that need the message must
			// index msgList themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			ViewHolder mViewHolder;
			// View recycling: a new row inflates the layout once and caches its child views in a
			// ViewHolder tag, and a recycled row reuses the cached views.
			if (convertView == null) {
				mViewHolder = new ViewHolder();
				v = LayoutInflater.from(mContext).inflate(R.layout.msg_details_item, parent, false);
				mViewHolder.iv_a = (ImageView) v.findViewById(R.id.iv_a);
				mViewHolder.tv_a = (TextView) v.findViewById(R.id.tv_a);
				mViewHolder.tv_title = (TextView) v.findViewById(R.id.tv_title);
				mViewHolder.tv_content_a = (TextView) v.findViewById(R.id.tv_content_a);
				mViewHolder.tv_time = (TextView) v.findViewById(R.id.tv_time);
				v.setTag(mViewHolder);
			} else {
				v = convertView;
				mViewHolder = (ViewHolder) v.getTag();
			}
			// Icon, label and title depend on the screen's msgType, not on the row's own
			// NotificationType, so every row shows the same header. The four codes match those in
			// onCreate.
			if (msgType.equals("5")) { // SOS
				mViewHolder.iv_a.setImageResource(R.drawable.info_sos);
				mViewHolder.tv_a.setText(R.string.help);
				mViewHolder.tv_title.setText(R.string.sos_alarm);
			} else if (msgType.equals("3")) { // 电量
				mViewHolder.iv_a.setImageResource(R.drawable.info_electricity);
				mViewHolder.tv_a.setText(R.string.low_bat);
				mViewHolder.tv_title.setText(R.string.bat_alarm);
			} else if (msgType.equals("2")) { // 进出区域
				mViewHolder.iv_a.setImageResource(R.drawable.info_areas);
				mViewHolder.tv_a.setText(R.string.area);
				mViewHolder.tv_title.setText(R.string.area_alarm);
			} else if (msgType.equals("31")) { // 脱落
				mViewHolder.iv_a.setImageResource(R.drawable.remove_ic);
				mViewHolder.tv_a.setText(R.string.take_care);
				mViewHolder.tv_title.setText(R.string.remove_alarm);
			}
			// An empty or null address clears the text, so a recycled row does not keep the
			// previous row's address. Otherwise the text is the location label, the separator
			// string, then the address passed through TextUtil with the limit 9.
			if (!TextUtils.isEmpty(msgList.get(position).getAddress()))
				mViewHolder.tv_content_a.setText(getResources().getString(R.string.location) + getResources().getString(R.string.mh) + TextUtil.MaxTextLengthChange(9, msgList.get(position).getAddress()));
			else
				mViewHolder.tv_content_a.setText("");

			// Created is parsed by DateConversion.converTime and then formatted by TimeChange.
			mViewHolder.tv_time.setText(DateConversion.TimeChange(DateConversion.converTime(msgList.get(position).getCreated()), ""));
			return v;
		}
		
	}
	
	class ViewHolder {
		ImageView iv_a;
		TextView tv_a;
		TextView tv_title;
		TextView tv_content_a;
		TextView tv_time;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			this.finish();
			break;
		case R.id.btn_right:
			break;
		default:
			break;
		}
	}
	
	/**
	 * Asks for messages newer than the top of the list. msgList.get(0) holds the highest exception
	 * id, because history pages are appended below it and refresh results are inserted at index 0.
	 * The request carries no deviceId or notificationType, so the reply handler filters by both
	 * itself.
	 */
	private void GetExceptionMessage() {
		//获取最新的msg_id
		if (msgList.size() <= 0) { //如果没有信息，直接停止刷新
			onLoad();
		} else {
			WebService mWebService = new WebService(mContext, _GetExceptionMessage, false, "GetExceptionMessage");
	        HashMap<String, Object> property = new HashMap<String, Object>();
	        property.put("loginName", AppData.GetInstance().getLoginName());
	        property.put("password", AppData.GetInstance().getPwd());
	        property.put("maxExceptionId", msgList.get(0).getExceptionID()); //最大值
	        property.put("mapType", "Google");
	        property.put("language", getResources().getConfiguration().locale.getCountry());
	        mWebService.addWebServiceListener(mContext);
	        mWebService.SyncGet(property); 
		}
	}
	
	private void GetHistoryExceptionMessage() {
		// Requests page pageNo of 30 messages for the selected device and this notification type.
		// The 30 must stay in step with the full-page check in onWebServiceReceive. The language
		// sent is the locale's country code, not its language code.
		WebService mWebService = new WebService(mContext, _GetHistoryExceptionMessage, true, "GetHistoryExceptionMessage");
        HashMap<String, Object> property = new HashMap<String, Object>();
        property.put("loginName", AppData.GetInstance().getLoginName());
        property.put("password", AppData.GetInstance().getPwd());
        property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
        property.put("pageNo", pageNo);
        property.put("pageCount", 30);
        property.put("notificationType", msgType);
        property.put("mapType", "Google");
        property.put("language", getResources().getConfiguration().locale.getCountry());
        mWebService.addWebServiceListener(mContext);
        mWebService.SyncGet(property); 
	}

	/**
	 * Dispatches on the request id. History items are kept only when their DeviceID equals the
	 * selected device, and they are appended. Refresh items must also match msgType and are each
	 * inserted at index 0, so a reply [A, B] ends with B above A. A JSONException is printed and
	 * the method returns.
	 */
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		JSONArray arr;
		JSONObject jsonObject;
		
		try {
			jsonObject = new JSONObject(result);
			if (id == _GetHistoryExceptionMessage) {
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					arr = jsonObject.getJSONArray("ExceptionMessageList");
					MsgModel mMsgModel;
					JSONObject item;
					for (int i=0; i<arr.length(); i++) {
						item = arr.getJSONObject(i);
						if(item.getInt("DeviceID") == AppData.GetInstance().getSelectDeviceId()) {
							mMsgModel = new MsgModel();
							mMsgModel.setDeviceID(item.getString("DeviceID"));
							mMsgModel.setExceptionID(item.getString("ExceptionID"));
							mMsgModel.setDeviceTime(item.getString("DeviceTime"));
							mMsgModel.setNotificationType(item.getString("NotificationType"));
							mMsgModel.setAddress(item.getString("Address"));
							mMsgModel.setMessage(item.getString("Message"));
							mMsgModel.setCreated(item.getString("Created"));
							mMsgModel.setLat(item.getDouble("Lat"));
							mMsgModel.setLng(item.getDouble("Lng"));
							msgList.add(mMsgModel);
						}
					}
					//判断数据是否小于pageCount,如果小于隐藏更多
					if (arr.length() < 30) {
						// The full-page test uses arr.length(), counted before the device filter.
						// A reply of 30 items enables pull-up loading even if some were dropped,
						// and 29 items disable it.
						lv.setPullLoadEnable(false, "");
					} else {
						lv.setPullLoadEnable(true, "");
					}
					// Advances on every Code 1 reply, even an empty page, so the next pull-up asks
					// for the following page.
					pageNo ++; //历史记录加1
					myAdapter.notifyDataSetChanged();
					onLoad();
				} else {
					onLoad();
				}
			} else if (id == _GetExceptionMessage) {
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					arr = jsonObject.getJSONArray("ExceptionMessageList");
					MsgModel mMsgModel;
					JSONObject item;
					String type;
					for (int i=0; i<arr.length(); i++) {
						item = arr.getJSONObject(i);
						type = item.getString("NotificationType");
						if(item.getInt("DeviceID") == AppData.GetInstance().getSelectDeviceId() && type.equals(msgType)) {
							mMsgModel = new MsgModel();
							mMsgModel.setDeviceID(item.getString("DeviceID"));
							mMsgModel.setExceptionID(item.getString("ExceptionID"));
							mMsgModel.setDeviceTime(item.getString("DeviceTime"));
							mMsgModel.setNotificationType(item.getString("NotificationType"));
							mMsgModel.setAddress(item.getString("Address"));
							mMsgModel.setMessage(item.getString("Message"));
							mMsgModel.setCreated(item.getString("Created"));
							mMsgModel.setLat(item.getDouble("Lat"));
							mMsgModel.setLng(item.getDouble("Lng"));
							msgList.add(0, mMsgModel);
							count ++;
						}
					}
					// The last item of the raw reply, whether filtered out or not, becomes the
					// stored last message id in AppData. An empty reply leaves that id unchanged.
					if (arr.length() > 0) {
						AppData.GetInstance().setMsgLastID(arr.getJSONObject(arr.length()-1).getInt("ExceptionID"));
					}
					myAdapter.notifyDataSetChanged();
					onLoad();
					// Reset only after onLoad has displayed it. For example, two matching new
					// messages show 2, and the next refresh counts from 0 again.
					count = 0;
				} else {
					onLoad();
				}
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
