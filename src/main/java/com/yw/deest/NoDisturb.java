/*
 * Shows the selected device's three do-not-disturb periods, each a start time, an end time and an
 * on/off switch, and keeps them in step with the server. onCreate requests them with
 * GetAvoidDisturbSet. A successful reply fills noDisturb_a, noDisturb_b and noDisturb_c, publishes
 * them as a list through Application for NoDisturbEdit, and draws them with initView. Ticking a
 * checkbox sends all three periods at once through AvoidDisturb. Tapping a row opens NoDisturbEdit
 * for that row's index, and when it returns RESULT_OK the periods are fetched again.
 */
package com.yw.deest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.yw.model.NoDisturbModel;
import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.WebService;
import com.yw.utils.WebService.WebServiceListener;
import com.yw.views.MToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NoDisturb extends BaseActivity implements OnClickListener,WebServiceListener{
	private NoDisturb mContext;
	/**
	 * Request ids passed to WebService and handed back in onWebServiceReceive, where they tell the
	 * load reply from the save reply.
	 */
	private final int _GetAvoidDisturbSet = 0;
	private final int _AvoidDisturb = 1;
	private TextView tv_time_a,tv_time_aa,tv_time_b,tv_time_bb,tv_time_c,tv_time_cc;
	private CheckBox cb_a,cb_b,cb_c;
	/**
	 * Models for the three periods; they are null until the first successful load and afterwards
	 * hold the last values the server confirmed.
	 */
	private NoDisturbModel noDisturb_a,noDisturb_b,noDisturb_c;
	/**
	 * Request code for NoDisturbEdit, checked in onActivityResult.
	 */
	private final int EDIT = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.no_disturb);
		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.rl_a).setOnClickListener(this);
		findViewById(R.id.rl_b).setOnClickListener(this);
		findViewById(R.id.rl_c).setOnClickListener(this);
		tv_time_a = (TextView) findViewById(R.id.tv_time_a);
		tv_time_aa = (TextView) findViewById(R.id.tv_time_aa);
		tv_time_b = (TextView) findViewById(R.id.tv_time_b);
		tv_time_bb = (TextView) findViewById(R.id.tv_time_bb);
		tv_time_c = (TextView) findViewById(R.id.tv_time_c);
		tv_time_cc = (TextView) findViewById(R.id.tv_time_cc);
		cb_a = (CheckBox) findViewById(R.id.cb_a);
		cb_b = (CheckBox) findViewById(R.id.cb_b);
		cb_c = (CheckBox) findViewById(R.id.cb_c);
		cb_a.setOnClickListener(this);
		cb_b.setOnClickListener(this);
		cb_c.setOnClickListener(this);
		
		GetAvoidDisturbSet();
		
	}

	/**
	 * Copies the three models into the rows; a switch value of "1" ticks the box and any other
	 * value clears it. All three models must be non-null, which holds because initView runs only
	 * after a successful load or on a failed save that follows one.
	 */
	private void initView(){
		tv_time_a.setText(noDisturb_a.getStartTime());
		tv_time_aa.setText(noDisturb_a.getEndTime());
		cb_a.setChecked(noDisturb_a.getSwitch().equals("1")?true:false);
		
		tv_time_b.setText(noDisturb_b.getStartTime());
		tv_time_bb.setText(noDisturb_b.getEndTime());
		cb_b.setChecked(noDisturb_b.getSwitch().equals("1")?true:false);
		
		tv_time_c.setText(noDisturb_c.getStartTime());
		tv_time_cc.setText(noDisturb_c.getEndTime());
		cb_c.setChecked(noDisturb_c.getSwitch().equals("1")?true:false);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.rl_a:
			// Rows open the editor only once the shared list exists, because NoDisturbEdit reads
			// its period from that list at the given index 0, 1 or 2.
			if(Application.getInstance().getNoDisturbList()!=null){
				Intent intent_a = new Intent(mContext, NoDisturbEdit.class);
				intent_a.putExtra("index", 0);
				startActivityForResult(intent_a,EDIT);
			}
			break;
		case R.id.rl_b:
			if(Application.getInstance().getNoDisturbList()!=null){
				Intent intent_b = new Intent(mContext, NoDisturbEdit.class);
				intent_b.putExtra("index", 1);
				startActivityForResult(intent_b,EDIT);
			}
			break;
		case R.id.rl_c:
			if(Application.getInstance().getNoDisturbList()!=null){
				Intent intent_c = new Intent(mContext, NoDisturbEdit.class);
				intent_c.putExtra("index", 2);
				startActivityForResult(intent_c,EDIT);
			}
			break;
		case R.id.cb_a:
			// Each checkbox sends the same request, because the call carries all three periods
			// together.
			AvoidDisturb();
			break;
		case R.id.cb_b:
			AvoidDisturb();
			break;
		case R.id.cb_c:
			AvoidDisturb();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Loads the periods for the selected device using the stored login name and password; the
	 * reply arrives in onWebServiceReceive under _GetAvoidDisturbSet.
	 */
	private void GetAvoidDisturbSet(){
		WebService ws = new WebService(mContext,_GetAvoidDisturbSet,
				true,"GetAvoidDisturbSet");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}
	
	private void AvoidDisturb(){
		// Settings not loaded yet
		if(noDisturb_a==null||noDisturb_b==null||noDisturb_c==null){
			return;
		}
		WebService ws = new WebService(mContext,_AvoidDisturb,
				false,"AvoidDisturb");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		// Each period is sent as start-end-switch, with times taken from the models and the switch
		// from the box's current state; for example start 22:00 and end 06:30 with the box ticked
		// give "22:00-06:30-1".
		property.put("time1", noDisturb_a.getStartTime()+"-"+noDisturb_a.getEndTime()+"-"+(cb_a.isChecked()?"1":"0"));
		property.put("time2", noDisturb_b.getStartTime()+"-"+noDisturb_b.getEndTime()+"-"+(cb_b.isChecked()?"1":"0"));
		property.put("time3", noDisturb_c.getStartTime()+"-"+noDisturb_c.getEndTime()+"-"+(cb_c.isChecked()?"1":"0"));
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}
	
	@Override
	public void onWebServiceReceive(String method,int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// Both replies carry a Code field, and 1 means success; a failed load changes nothing,
			// so the models stay null and checkbox taps do nothing.
			if(id==_GetAvoidDisturbSet){
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					noDisturb_a = new NoDisturbModel();
					noDisturb_a.setStartTime(jsonObject.getString("StartTime1"));
					noDisturb_a.setEndTime(jsonObject.getString("EndTime1"));
					noDisturb_a.setSwitch(jsonObject.getString("Switch1"));
					
					noDisturb_b = new NoDisturbModel();
					noDisturb_b.setStartTime(jsonObject.getString("StartTime2"));
					noDisturb_b.setEndTime(jsonObject.getString("EndTime2"));
					noDisturb_b.setSwitch(jsonObject.getString("Switch2"));
					
					noDisturb_c = new NoDisturbModel();
					noDisturb_c.setStartTime(jsonObject.getString("StartTime3"));
					noDisturb_c.setEndTime(jsonObject.getString("EndTime3"));
					noDisturb_c.setSwitch(jsonObject.getString("Switch3"));
					
					// The list holds these same model objects, so switch changes made after a save
					// are also seen by NoDisturbEdit through Application.
					List<NoDisturbModel> mNoDisturbList = new ArrayList<NoDisturbModel>();
					mNoDisturbList.add(noDisturb_a);
					mNoDisturbList.add(noDisturb_b);
					mNoDisturbList.add(noDisturb_c);
					Application.getInstance().setNoDisturbList(mNoDisturbList);
					initView();
				}
			}else if (id==_AvoidDisturb) {
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					// On success the models take the checkbox states, which become the new
					// confirmed values.
					noDisturb_a.setSwitch(cb_a.isChecked()?"1":"0");
					noDisturb_b.setSwitch(cb_b.isChecked()?"1":"0");
					noDisturb_c.setSwitch(cb_c.isChecked()?"1":"0");
					
				}else{
					// On failure the boxes are redrawn from the models, which still hold the last
					// confirmed switches, so the tick the user just made is undone.
					initView();
					MToast.makeText(R.string.change_fail).show();
				}
			}
			
		} catch (JSONException e) {
			// A malformed reply or a missing key ends up here, and the screen is left unchanged.
			e.printStackTrace();
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case EDIT:
			// Only RESULT_OK, which the editor sets after the server has accepted the change,
			// triggers a reload; backing out leaves the rows as they are.
			if(resultCode==RESULT_OK){
				GetAvoidDisturbSet();
			}
			break;

		default:
			break;
		}
		
	}
	

}
