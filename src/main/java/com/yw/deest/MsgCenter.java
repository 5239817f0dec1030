package com.yw.deest;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yw.utils.AppData;
import com.yw.utils.DateConversion;
import com.yw.utils.TextUtil;
import com.yw.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the newest exception message and an unread badge for four rows: a (type 5, SOS), b (type
 * 3, low power), c (type 2, fence) and d (type 31, removal). Each row must use the same type code
 * for fetching, deleting and opening MsgDetails, or it will show or clear another category.
 */
public class MsgCenter extends BaseActivity implements View.OnClickListener, WebService.WebServiceListener {

	private MsgCenter mContext;

	/** 编辑 */
	private Button btn_right;
	/** 编辑状态 */
	private boolean isEdit = false;
	/** 删除 */
	private Button btn_del;

	private TextView tv_unread_a, tv_unread_b, tv_unread_c, tv_unread_d, tv_address_a, tv_address_b, tv_address_c,
			tv_address_d;
	private TextView tv_content_a, tv_content_b, tv_content_c, tv_content_d;
	private ImageView iv_more_a, iv_more_b, iv_more_c, iv_more_d;
	private CheckBox cb_a;
	private CheckBox cb_b;
	private CheckBox cb_c;
	private CheckBox cb_d;
	private LinearLayout ll_a, ll_b, ll_c, ll_d;

	/** 删除异常消息 */
	private final int _DelExceptionMessageByType = 0;
	/** 删除异常消息 */
	private final int _DelExceptionMessageByTypeA = 1;
	/** 删除异常消息 */
	private final int _DelExceptionMessageByTypeB = 2;
	/** 删除异常消息 */
	private final int _DelExceptionMessageByTypeC = 3;
	/** 删除异常消息 */
	private final int _DelExceptionMessageByTypeD = 4;
	/** 获取历史异常消息 */
	private final int _GetHistoryExceptionMessage = 5;
	/** 获取历史异常消息 */
	private final int _GetHistoryExceptionMessageA = 6;
	/** 获取历史异常消息 */
	private final int _GetHistoryExceptionMessageB = 7;
	/** 获取历史异常消息 */
	private final int _GetHistoryExceptionMessageC = 8;
	/** 获取历史异常消息 */
	private final int _GetHistoryExceptionMessageD = 9;

	/**
	 * Ends by fetching the newest message for each row with method 1..4, so the replies come back
	 * with ids 6..9.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView; calling this afterwards throws
		// an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.msg_center);

		// The activity serves as both the Context and the WebService listener for every request it
		// starts.
		mContext = this;

		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.rl_a).setOnClickListener(this);
		findViewById(R.id.rl_b).setOnClickListener(this);
		findViewById(R.id.rl_c).setOnClickListener(this);
		findViewById(R.id.rl_d).setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setOnClickListener(this);
		btn_del = (Button) findViewById(R.id.btn_del);
		btn_del.setOnClickListener(this);
		tv_unread_a = (TextView) findViewById(R.id.tv_unread_a);
		tv_unread_b = (TextView) findViewById(R.id.tv_unread_b);
		tv_unread_c = (TextView) findViewById(R.id.tv_unread_c);
		tv_unread_d = (TextView) findViewById(R.id.tv_unread_d);
		tv_content_a = (TextView) findViewById(R.id.tv_content_a);
		tv_content_b = (TextView) findViewById(R.id.tv_content_b);
		tv_content_c = (TextView) findViewById(R.id.tv_content_c);
		tv_content_d = (TextView) findViewById(R.id.tv_content_d);
		tv_address_a = (TextView) findViewById(R.id.tv_address_a);
		tv_address_b = (TextView) findViewById(R.id.tv_address_b);
		tv_address_c = (TextView) findViewById(R.id.tv_address_c);
		tv_address_d = (TextView) findViewById(R.id.tv_address_d);
		iv_more_a = (ImageView) findViewById(R.id.iv_more_a);
		iv_more_b = (ImageView) findViewById(R.id.iv_more_b);
		iv_more_c = (ImageView) findViewById(R.id.iv_more_c);
		iv_more_d = (ImageView) findViewById(R.id.iv_more_d);
		cb_a = (CheckBox) findViewById(R.id.cb_a);
		cb_b = (CheckBox) findViewById(R.id.cb_b);
		cb_c = (CheckBox) findViewById(R.id.cb_c);
		cb_d = (CheckBox) findViewById(R.id.cb_d);
		ll_a = (LinearLayout) findViewById(R.id.ll_a);
		ll_b = (LinearLayout) findViewById(R.id.ll_b);
		ll_c = (LinearLayout) findViewById(R.id.ll_c);
		ll_d = (LinearLayout) findViewById(R.id.ll_d);

		// 获取报警信息
		GetHistoryExceptionMessage("5", 1);
		// 获取低电信息
		GetHistoryExceptionMessage("3", 2);
		// 获取围栏信息
		GetHistoryExceptionMessage("2", 3);
		// 获取拆除信息
		GetHistoryExceptionMessage("31", 4);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btn_left:
			finish();
			break;
		// Edit mode swaps the "more" arrows for checkboxes. Leaving edit mode hides the delete
		// button but leaves the boxes checked.
		case R.id.btn_right:
			if (isEdit) {
				btn_right.setText("");
				btn_right.setBackgroundResource(R.drawable.btn_edit);
				isEdit = false;
				btn_del.setVisibility(View.INVISIBLE);
				iv_more_a.setVisibility(View.VISIBLE);
				iv_more_b.setVisibility(View.VISIBLE);
				iv_more_c.setVisibility(View.VISIBLE);
				iv_more_d.setVisibility(View.VISIBLE);
				cb_a.setVisibility(View.INVISIBLE);
				cb_b.setVisibility(View.INVISIBLE);
				cb_c.setVisibility(View.INVISIBLE);
				cb_d.setVisibility(View.INVISIBLE);
			} else {
				btn_right.setText(R.string.finish);
				btn_right.setBackgroundColor(Color.TRANSPARENT);
				isEdit = true;
				iv_more_a.setVisibility(View.INVISIBLE);
				iv_more_b.setVisibility(View.INVISIBLE);
				iv_more_c.setVisibility(View.INVISIBLE);
				iv_more_d.setVisibility(View.INVISIBLE);
				cb_a.setVisibility(View.VISIBLE);
				cb_b.setVisibility(View.VISIBLE);
				cb_c.setVisibility(View.VISIBLE);
				cb_d.setVisibility(View.VISIBLE);
			}
			break;
		// Each checked row sends its own delete request, so up to four can be pending at once.
		// Their replies are told apart only by ids 1..4.
		case R.id.btn_del:
			if (cb_a.isChecked()) {
				// 删除SOS消息记录
				DelExceptionMessageByType(5, _DelExceptionMessageByTypeA);
			}
			if (cb_b.isChecked()) {
				// 删除低电消息记录
				DelExceptionMessageByType(3, _DelExceptionMessageByTypeB);
			}
			if (cb_c.isChecked()) {
				// 删除围栏消息记录
				DelExceptionMessageByType(2, _DelExceptionMessageByTypeC);
			}
			if (cb_d.isChecked()) {
				// 删除拆除消息记录
				DelExceptionMessageByType(31, _DelExceptionMessageByTypeD);
			}
			break;
		case R.id.rl_a:
			// In edit mode a row tap only toggles its checkbox and the delete button; it never
			// opens the details page.
			if (isEdit) {
				if (cb_a.isChecked()) {
					cb_a.setChecked(false);
				} else {
					cb_a.setChecked(true);
				}
				refreshDelState();
			} else {
				// The counter is cleared before the details page opens, so onResume hides this
				// badge on return.
				AppData.GetInstance().setUnReadSOS(0);
				Intent intent_a = new Intent(mContext, MsgDetails.class);
				intent_a.putExtra("type", "5");
				startActivity(intent_a);
			}
			break;
		case R.id.rl_b:
			if (isEdit) {
				if (cb_b.isChecked()) {
					cb_b.setChecked(false);
				} else {
					cb_b.setChecked(true);
				}
				refreshDelState();
			} else {
				AppData.GetInstance().setUnReadLowPower(0);
				Intent intent_b = new Intent(mContext, MsgDetails.class);
				intent_b.putExtra("type", "3");
				startActivity(intent_b);
			}
			break;
		case R.id.rl_c:
			if (isEdit) {
				if (cb_c.isChecked()) {
					cb_c.setChecked(false);
				} else {
					cb_c.setChecked(true);
				}
				refreshDelState();
			} else {
				AppData.GetInstance().setUnReadFence(0);
				Intent intent_c = new Intent(mContext, MsgDetails.class);
				intent_c.putExtra("type", "2");
				startActivity(intent_c);
			}
			break;
		case R.id.rl_d:
			if (isEdit) {
				if (cb_d.isChecked()) {
					cb_d.setChecked(false);
				} else {
					cb_d.setChecked(true);
				}
				refreshDelState();
			} else {
				AppData.GetInstance().setUnReadRemove(0);
				Intent intent_d = new Intent(mContext, MsgDetails.class);
				intent_d.putExtra("type", "31");
				startActivity(intent_d);
			}
			break;
		}
	}

	/**
	 * 刷新删除按钮状态
	 */
	private void refreshDelState() {
		// The delete button stays visible while at least one row is checked.
		if (cb_a.isChecked() || cb_b.isChecked() || cb_c.isChecked() || cb_d.isChecked()) {
			btn_del.setVisibility(View.VISIBLE);
		} else {
			btn_del.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 刷新未读消息
	 */
	private void refreshUnRead() {
		// A zero count hides the badge. Any other value, including a negative one, is shown as it
		// is.
		if (AppData.GetInstance().getUnReadSOS() == 0) {
			tv_unread_a.setVisibility(View.INVISIBLE);
		} else {
			tv_unread_a.setText(String.valueOf(AppData.GetInstance().getUnReadSOS()));
			tv_unread_a.setVisibility(View.VISIBLE);
		}
		if (AppData.GetInstance().getUnReadLowPower() == 0) {
			tv_unread_b.setVisibility(View.INVISIBLE);
		} else {
			tv_unread_b.setText(String.valueOf(AppData.GetInstance().getUnReadLowPower()));
			tv_unread_b.setVisibility(View.VISIBLE);
		}
		if (AppData.GetInstance().getUnReadFence() == 0) {
			tv_unread_c.setVisibility(View.INVISIBLE);
		} else {
			tv_unread_c.setText(String.valueOf(AppData.GetInstance().getUnReadFence()));
			tv_unread_c.setVisibility(View.VISIBLE);
		}
		if (AppData.GetInstance().getUnReadRemove() == 0) {
			tv_unread_d.setVisibility(View.INVISIBLE);
		} else {
			tv_unread_d.setText(String.valueOf(AppData.GetInstance().getUnReadRemove()));
			tv_unread_d.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 删除消息记录
	 */
	private void DelExceptionMessageByType(int type, int method) {
		// The reply id is 0 + method, so callers pass 1..4. These ids must stay apart from the
		// history ids 6..9, or onWebServiceReceive would route replies to the wrong branch.
		WebService ws = new WebService(mContext, _DelExceptionMessageByType + method, true, "DelExceptionMessageByType");
		// 参数
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		// The type is sent as an int here, while GetHistoryExceptionMessage sends it as a String.
		property.put("notificationType", type);
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}

	/**
	 * 获取历史异常信息（最后一条）
	 */
	private void GetHistoryExceptionMessage(String type, int method) {
		// The reply id is method + 5. For example, row c passes 3 and gets 8, which is
		// _GetHistoryExceptionMessageC.
		WebService ws = new WebService(mContext, method + _GetHistoryExceptionMessage, true, "GetHistoryExceptionMessage");
		// 参数
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		// Page 1 with a page size of 1 asks only for the newest message of this type.
		property.put("pageNo", 1);
		property.put("pageCount", 1);
		property.put("notificationType", type);
		property.put("mapType", "Google");
		// This sends the locale's country code, such as "CN", not its language code.
		property.put("language", getResources().getConfiguration().locale.getCountry());
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// 删除SOS消息列表
			if (id == _DelExceptionMessageByTypeA) {
				int Code = jsonObject.getInt("Code");
				// Only Code 1 counts as success; with any other code the unread counter keeps its
				// value.
				if (Code == 1) {
					// 设置SOS消息为已读
					AppData.GetInstance().setUnReadSOS(0);
					refreshUnRead();
				}
			}
			// 删除低电消息列表
			else if (id == _DelExceptionMessageByTypeB) {
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					// 设置低电消息为已读
					AppData.GetInstance().setUnReadLowPower(0);
					refreshUnRead();
				}
			}
			// 删除围栏消息列表
			else if (id == _DelExceptionMessageByTypeC) {
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					// 设置围栏消息为已读
					AppData.GetInstance().setUnReadFence(0);
					refreshUnRead();
				}
			}
			// 删除拆除消息列表
			else if (id == _DelExceptionMessageByTypeD) {
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					// 设置拆除消息为已读
					AppData.GetInstance().setUnReadRemove(0);
					refreshUnRead();
				}
			}
			// 获取SOS消息列表
			else if (id == _GetHistoryExceptionMessageA) {
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					JSONArray jsonArray = jsonObject.getJSONArray("ExceptionMessageList");
					// An empty ExceptionMessageList makes getJSONObject(0) throw. The catch below
					// then leaves this row's text as laid out.
					JSONObject jsonObjectA = jsonArray.getJSONObject(0);
					tv_content_a.setText(DateConversion.TimeChange(DateConversion.converTime(jsonObjectA.getString("Created")), "") + getResources().getString(R.string.sos_list));
					// With no address, only the address line is hidden; the time and label text
					// stay.
					if (TextUtils.isEmpty(jsonObjectA.getString("Address"))) {
						ll_a.setVisibility(View.GONE);
					} else {
						tv_address_a.setText(TextUtil.MaxTextLengthChange(10,
								jsonObjectA.getString("Address")));
					}
				} else {
					// With any code other than 1, both the address line and the content text are
					// removed with GONE.
					ll_a.setVisibility(View.GONE);
					tv_content_a.setVisibility(View.GONE);
				}
			}
			// 获取低电消息列表
			else if (id == _GetHistoryExceptionMessageB) {
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					JSONArray jsonArray = jsonObject.getJSONArray("ExceptionMessageList");
					JSONObject jsonObjectB = jsonArray.getJSONObject(0);
					tv_content_b.setText(DateConversion.TimeChange(DateConversion.converTime(jsonObjectB.getString("Created")), "") + getResources().getString(R.string.bat_list));
					if (TextUtils.isEmpty(jsonObjectB.getString("Address"))) {
						ll_b.setVisibility(View.GONE);
					} else {
						tv_address_b.setText(TextUtil.MaxTextLengthChange(10,
								jsonObjectB.getString("Address")));
					}
				} else {
					ll_b.setVisibility(View.GONE);
					tv_content_b.setVisibility(View.GONE);
				}
			}
			// 获取围栏消息列表
			else if (id == _GetHistoryExceptionMessageC) {
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					JSONArray jsonArray = jsonObject.getJSONArray("ExceptionMessageList");
					JSONObject jsonObjectC = jsonArray.getJSONObject(0);
					tv_content_c.setText(DateConversion.TimeChange(DateConversion.converTime(jsonObjectC.getString("Created")), "") + getResources().getString(R.string.area_list));
					if (TextUtils.isEmpty(jsonObjectC.getString("Address"))) {
						ll_c.setVisibility(View.GONE);
					} else {
						tv_address_c.setText(TextUtil.MaxTextLengthChange(10,
								jsonObjectC.getString("Address")));
					}
				} else {
					ll_c.setVisibility(View.GONE);
					tv_content_c.setVisibility(View.GONE);
				}
			}
			// 获取拆除消息列表
			else if (id == _GetHistoryExceptionMessageD) {
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					JSONArray jsonArray = jsonObject.getJSONArray("ExceptionMessageList");
					JSONObject jsonObjectD = jsonArray.getJSONObject(0);
					tv_content_d.setText(DateConversion.TimeChange(DateConversion.converTime(jsonObjectD.getString("Created")), "") + getResources().getString(R.string.remove_list));
					if (TextUtils.isEmpty(jsonObjectD.getString("Address"))) {
						ll_d.setVisibility(View.GONE);
					} else {
						tv_address_d.setText(TextUtil.MaxTextLengthChange(10,
								jsonObjectD.getString("Address")));
					}
				} else {
					ll_d.setVisibility(View.GONE);
					tv_content_d.setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Row taps zero a counter just before MsgDetails opens, so refreshing here brings the
		// badges in line on return.
		refreshUnRead();
	}

}
