/*
 * Shows two contact lists for the selected device and switches between them with the title
 * checkbox: a family list of up to three numbered relations and an other list of up to fifteen
 * free-text entries. GetPhoneNum fetches both lists in one web call. onWebServiceReceive parses
 * the reply, stores each list in Application and refreshes MyAdapter, which reads familyList,
 * otherList and isOther directly. Row taps and the trailing add row open edit or add screens under
 * request code EDIT, and a RESULT_OK return triggers a fresh GetPhoneNum. When the screen is
 * launched with isRegist, a finish button loads the device list and restarts at Main.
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
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.model.ContactModel;
import com.yw.model.DeviceModel;
import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.WebService;
import com.yw.views.MToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contacts extends BaseActivity implements View.OnClickListener, WebService.WebServiceListener {

	private TextView tv_a, tv_b;
	private CheckBox cb_title;

	private ListView lv;
	private MyAdapter myAdapter;

	/**
	 * Replaced, not cleared, on each successful reply. The adapter reads this field on every call,
	 * so a new list shows after notifyDataSetChanged.
	 */
	private List<ContactModel> familyList = new ArrayList<ContactModel>();
	private List<ContactModel> otherList = new ArrayList<ContactModel>();

	private boolean isOther = false;// 是否是其他联系人列表（默认是亲情列表）

	private Contacts mContext;

	/**
	 * Request id for GetPhoneNum. onWebServiceReceive tells the two replies apart by comparing the
	 * returned id with this and with _GetDeviceList.
	 */
	private int _GetPhoneNum = 0;
	private final int _GetDeviceList = 1;

	/**
	 * Set from the isRegist intent extra; the finish button is made visible only when this is
	 * true.
	 */
	private boolean isRegist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts);

		isRegist = this.getIntent().getBooleanExtra("isRegist", false);

		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_finish).setOnClickListener(this);
		tv_a = (TextView) findViewById(R.id.tv_a);
		tv_b = (TextView) findViewById(R.id.tv_b);
		cb_title = (CheckBox) findViewById(R.id.cb_title);
		cb_title.setOnClickListener(this);
		lv = (ListView) findViewById(R.id.lv);

		myAdapter = new MyAdapter(mContext);
		lv.setAdapter(myAdapter);

		// The reply arrives later through onWebServiceReceive, which fills the lists the adapter
		// shows; until then the adapter shows only an add row.
		GetPhoneNum();

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent;
				if (isOther) {
					intent = new Intent(mContext, ContactsOtherEdit.class);
				} else {
					intent = new Intent(mContext, ContactsFamilyEdit.class);
				}
				// ContactsFamilyEdit reads the family list back from Application at this index, so
				// the index must match the list most recently stored there.
				intent.putExtra("position", position);
				// A RESULT_OK answer makes onActivityResult reload both lists.
				startActivityForResult(intent, EDIT);
			}
		});

		if (isRegist) {
			findViewById(R.id.btn_finish).setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_finish:
			GetDeviceList();
			break;
		case R.id.cb_title:
			// Checked means the other list: tv_a turns white and tv_b takes the theme colour, and
			// unchecked reverses the two colours.
			if (cb_title.isChecked()) {
				tv_a.setTextColor(getResources().getColor(R.color.white));
				tv_b.setTextColor(getResources().getColor(R.color.theme_col));
			} else {
				tv_a.setTextColor(getResources().getColor(R.color.theme_col));
				tv_b.setTextColor(getResources().getColor(R.color.white));
			}
			// The flag is set before the refresh, so getCount and getView pick the matching list.
			isOther = cb_title.isChecked();
			myAdapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * Requests both contact lists for the device selected in AppData, sending the stored login
	 * name and password. The answer comes back under id _GetPhoneNum.
	 */
	private void GetPhoneNum() {
		/********************* 参数 ********************/
		WebService mWebService = new WebService(mContext, _GetPhoneNum, true,
				"GetPhoneNum");
		HashMap<String, Object> mHashMap = new HashMap<String, Object>();
		mHashMap.put("loginName", AppData.GetInstance().getLoginName());
		mHashMap.put("password", AppData.GetInstance().getPwd());
		mHashMap.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		mWebService.addWebServiceListener(mContext);
		mWebService.SyncGet(mHashMap);
	}

	/**
	 * Requests the devices of the logged-in account. It is reached only from the finish button,
	 * which is shown only in the isRegist case.
	 */
	private void GetDeviceList() {
		/********************* 参数 ********************/
		WebService mWebService = new WebService(mContext, _GetDeviceList, true,
				"GetDeviceList");
		HashMap<String, Object> mHashMap = new HashMap<String, Object>();
		mHashMap.put("loginName", AppData.GetInstance().getLoginName());
		mHashMap.put("password", AppData.GetInstance().getPwd());
		mWebService.addWebServiceListener(mContext);
		mWebService.SyncGet(mHashMap);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (id == _GetPhoneNum) {
				// Code 1 rebuilds both lists from the reply. Code 2 only refreshes the adapter
				// with the lists it already holds, and any other code shows a failure toast.
				if (jsonObject.getInt("Code") == 1) {
					/********************* 处理 ********************/

					AppData.GetInstance().setContacts(result);

					// Three family slots are read, and a slot is kept only when both its name and
					// number are non-empty. For example, filling slots 1 and 3 gives a two-entry
					// list.
					familyList = new ArrayList<ContactModel>();
					if (!TextUtils.isEmpty(jsonObject.getString("PhoneName1"))
							&& !TextUtils.isEmpty(jsonObject
									.getString("PhoneNum1"))) {
						ContactModel mContactModel = new ContactModel();
						// The PhoneName value becomes the relation, which getView parses as a
						// number from 1 to 6.
						mContactModel.setRelation(jsonObject
								.getString("PhoneName1"));
						mContactModel.setPhone(jsonObject
								.getString("PhoneNum1"));
						familyList.add(mContactModel);
					}
					if (!TextUtils.isEmpty(jsonObject.getString("PhoneName2"))
							&& !TextUtils.isEmpty(jsonObject
									.getString("PhoneNum2"))) {
						ContactModel mContactModel = new ContactModel();
						mContactModel.setRelation(jsonObject
								.getString("PhoneName2"));
						mContactModel.setPhone(jsonObject
								.getString("PhoneNum2"));
						familyList.add(mContactModel);
					}
					if (!TextUtils.isEmpty(jsonObject.getString("PhoneName3"))
							&& !TextUtils.isEmpty(jsonObject
									.getString("PhoneNum3"))) {
						ContactModel mContactModel = new ContactModel();
						mContactModel.setRelation(jsonObject
								.getString("PhoneName3"));
						mContactModel.setPhone(jsonObject
								.getString("PhoneNum3"));
						familyList.add(mContactModel);
					}
					// Stored so that ContactsFamilyEdit can read the entry at the tapped position.
					Application.getInstance().setFamilyList(familyList);

					otherList = new ArrayList<ContactModel>();
					// CellPhone holds entries separated by "-", each written as phone,relation.
					// For example, "111,Coach-222,Aunt" gives two entries. Without a "-" the whole
					// value is one entry, and an empty value leaves the other list empty.
					if (!TextUtils.isEmpty(jsonObject.getString("CellPhone"))) {
						if (jsonObject.getString("CellPhone").contains("-")) {
							String[] strs = jsonObject.getString("CellPhone")
									.split("-");
							for (int i = 0; i < strs.length; i++) {
								ContactModel mContactModel = new ContactModel();
								mContactModel.setPhone(strs[i].split(",")[0]);
								mContactModel.setRelation(strs[i].split(",")[1]);
								otherList.add(mContactModel);
							}
						} else {
							ContactModel mContactModel = new ContactModel();
							mContactModel.setPhone(jsonObject.getString(
									"CellPhone").split(",")[0]);
							mContactModel.setRelation(jsonObject.getString(
									"CellPhone").split(",")[1]);
							otherList.add(mContactModel);
						}
					}
					Application.getInstance().setOtherList(otherList);
					myAdapter.notifyDataSetChanged();
				} else if (jsonObject.getInt("Code") == 2) {
					myAdapter.notifyDataSetChanged();
				} else {
					MToast.makeText(R.string.get_data_fail).show();
				}
			} else if (id == _GetDeviceList) {
				// Code 1 stores the raw list in AppData and turns on automatic login. Other codes
				// are ignored here.
				if (jsonObject.getInt("Code") == 1) {
					/********************* 处理 ********************/

					AppData.GetInstance().setDeviceList(result);

					AppData.GetInstance().setLoginAuto(true);

					JSONArray arr = jsonObject.getJSONArray("DeviceList");
					HashMap<String, DeviceModel> deviceMap = new HashMap<String, DeviceModel>();
					JSONObject item;
					// Index 0 is read before the loop, so the first device in the reply becomes
					// the selected device.
					AppData.GetInstance().setSelectDeviceId(
							arr.getJSONObject(0).getInt("DeviceId"));
					for (int i = 0; i < arr.length(); i++) {
						item = arr.getJSONObject(i);
						DeviceModel mDeviceModel = new DeviceModel();
						mDeviceModel.setDeviceName(item
								.getString("DeviceName"));
						mDeviceModel.setDeviceId(item.getInt("DeviceId"));
						mDeviceModel.setSerialNumber(item
								.getString("SerialNumber"));

						mDeviceModel.setBirthday(item.getString("Birthday"));
						mDeviceModel.setGender(item.getString("Gender"));
						mDeviceModel.setHeight(item.getString("Heigth"));
						mDeviceModel.setWeight(item.getString("Weight"));
						mDeviceModel
								.setRelationship(item.getString("Relation"));
						mDeviceModel.setPhotoUrl(item.getString("HeadImg"));
						mDeviceModel.setCellPhone(item.getString("CellPhone"));

						// Keyed by the device id as a string, so a repeated id keeps only the last
						// device with that id.
						deviceMap.put(String.valueOf(mDeviceModel.getDeviceId()), mDeviceModel);

					}

					// Order here: Application is cleared, then given the new device map, and then
					// finishAll runs before Main is started with FLAG_ACTIVITY_NEW_TASK.
					Application.getInstance().clear();

					Application.getInstance().setDeviceMap(deviceMap);

					Application.getInstance().finishAll();
					Intent intent = new Intent(mContext, Main.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AppData.GetInstance().setLoginAuto(true);
					startActivity(intent);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders whichever list isOther selects, followed by an add row while that list is below its
	 * cap.
	 */
	private class MyAdapter extends BaseAdapter {

		private Context mContext;

		public MyAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// An extra row is added for the add button unless the list is full. Two family entries
			// give three rows, with the add row last, and three entries give three rows and no add
			// row. The other list caps at 15 in the same way.
			int count = 0;
			if (isOther) {
				count = otherList.size() == 15 ? otherList.size() : otherList
						.size() + 1;
			} else {
				count = familyList.size() == 3 ? familyList.size() : familyList
						.size() + 1;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than a contact; the lists are indexed by position
			// elsewhere.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// convertView is not reused. Each call inflates a fresh row and builds a new holder,
			// so a row never carries views from the other list's layout.
			ViewHolder mViewHolder = new ViewHolder();
			if (isOther) {
				// Positions below the list size are contact rows, and the position one past the
				// end is the add row.
				if (position < otherList.size()) {
					v = LayoutInflater.from(mContext).inflate(
							R.layout.contacts_other_item, parent, false);
					mViewHolder.tv_relation = (TextView) v
							.findViewById(R.id.tv_relation);
					mViewHolder.tv_phone = (TextView) v
							.findViewById(R.id.tv_phone);
					v.setTag(mViewHolder);
					mViewHolder.tv_relation.setText(otherList.get(position)
							.getRelation());
					mViewHolder.tv_phone.setText(otherList.get(position)
							.getPhone());
				} else {
					v = LayoutInflater.from(mContext).inflate(
							R.layout.contacts_item_last, parent, false);
					mViewHolder.btn_add = (ImageButton) v
							.findViewById(R.id.btn_add);
					mViewHolder.tv_PS = (TextView) v.findViewById(R.id.tv_PS);
					mViewHolder.tv_PS.setText(R.string.family_list_other);
					mViewHolder.btn_add.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens ContactsOtherAdd under EDIT unless the other list already
							// holds 15 entries, in which case a toast is shown instead.
							if (otherList.size() == 15) {
								MToast.makeText(R.string.other_max).show();
							} else {
								startActivityForResult(new Intent(mContext,
										ContactsOtherAdd.class),
										EDIT);
							}

						}
					});
				}
			} else {
				if (position < familyList.size()) {
					v = LayoutInflater.from(mContext).inflate(
							R.layout.contacts_family_item, parent, false);
					mViewHolder.iv_head = (ImageView) v
							.findViewById(R.id.iv_head);
					mViewHolder.tv_relation = (TextView) v
							.findViewById(R.id.tv_relation);
					mViewHolder.tv_me = (TextView) v.findViewById(R.id.tv_me);
					mViewHolder.tv_phone = (TextView) v
							.findViewById(R.id.tv_phone);
					v.setTag(mViewHolder);
					// A relation from 1 to 6 picks index relation-1 in headID and relationID. For
					// example, "4" shows the grandma drawable and the grandmother string. Other
					// values keep the layout's defaults.
					if (Integer.valueOf(familyList.get(position).getRelation()) >= 1
							&& Integer.valueOf(familyList.get(position)
									.getRelation()) <= 6) {
						mViewHolder.iv_head
								.setImageResource(headID[Integer
										.valueOf(familyList.get(position)
												.getRelation()) - 1]);
						mViewHolder.tv_relation.setText(relationID[Integer
								.valueOf(familyList.get(position).getRelation()) - 1]);
					}
					mViewHolder.tv_phone.setText(familyList.get(position)
							.getPhone());
					// tv_me keeps its layout text only on the row whose phone equals the login
					// name; every other row blanks it.
					if (!familyList.get(position).getPhone()
							.equals(AppData.GetInstance().getLoginName())) {
						mViewHolder.tv_me.setText("");
					}
				} else {
					v = LayoutInflater.from(mContext).inflate(
							R.layout.contacts_item_last, parent, false);
					mViewHolder.btn_add = (ImageButton) v
							.findViewById(R.id.btn_add);
					mViewHolder.btn_add.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Adding is refused once there are three family entries; otherwise
							// ContactsInvite opens under request code EDIT.
							if (familyList.size() == 3) {
								MToast.makeText(R.string.family_max).show();
							} else {
								startActivityForResult(new Intent(mContext,
										ContactsInvite.class), EDIT);
							}

						}
					});
				}
			}
			return v;
		}
	}

	class ViewHolder {
		ImageView iv_head;
		TextView tv_relation;
		TextView tv_me;
		TextView tv_phone;

		ImageButton btn_add;
		TextView tv_PS;
	}

	/**
	 * Both arrays are indexed by relation number minus one, so they must stay in the same order.
	 */
	private int[] headID = {R.drawable.dad, R.drawable.mom,
			R.drawable.grandpa, R.drawable.grandma, R.drawable.uncle,
			R.drawable.aunt};
	private int[] relationID = {R.string.father, R.string.mother,
			R.string.grandfather, R.string.grandmother, R.string.uncle,
			R.string.aunt};

	/**
	 * Request code shared by every screen started from here. It is matched only in
	 * onActivityResult and does not overlap the web call ids.
	 */
	private final int EDIT = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case EDIT:
			// Only a RESULT_OK answer reloads; backing out of the child screen leaves the current
			// lists as they are.
			if (resultCode == RESULT_OK) {
				GetPhoneNum();
			}
			break;
		default:
			break;
		}
	}

}
