/*
 * Edits the start and end times of one of the three do-not-disturb periods, picked by the "index"
 * extra (0 to 2) and read from the list that NoDisturb stored in Application. Tapping either time
 * opens ChangeTimeDialog, which writes its choice back into the tapped TextView as hour:min. The
 * finish button checks the two times and sends all three periods to the server, with the edited
 * one's switch forced on. On success it returns RESULT_OK, so the caller reloads.
 */
package com.yw.deest;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.yw.model.NoDisturbModel;
import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.DateConversion;
import com.yw.utils.WebService;
import com.yw.utils.WebService.WebServiceListener;
import com.yw.views.ChangeTimeDialog;
import com.yw.views.ChangeTimeDialog.OnTimeListener;
import com.yw.views.MToast;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NoDisturbEdit extends BaseActivity implements OnClickListener,WebServiceListener{

	private NoDisturbEdit mContext;
	private ChangeTimeDialog mChangeTimeDialog;//选择时间dialog
	private int index;
	private TextView tv_start,tv_end;
	private List<NoDisturbModel> mNoDisturbList;
	/**
	 * Request id for the save call, matched in onWebServiceReceive.
	 */
	private final int _AvoidDisturb = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.no_disturb_edit);
		mContext = this;
		findViewById(R.id.btn_finish).setOnClickListener(this);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.ll_start).setOnClickListener(this);
		findViewById(R.id.ll_end).setOnClickListener(this);
		tv_start = (TextView) findViewById(R.id.tv_start);
		tv_end = (TextView) findViewById(R.id.tv_end);
		index = getIntent().getIntExtra("index", -1);
		
		initView();
		
	}

	private void initView(){
		// The list is shared with NoDisturb and must be loaded before this screen opens; the
		// caller starts this screen only when the list exists.
		mNoDisturbList = Application.getInstance().getNoDisturbList();
		tv_start.setText(mNoDisturbList.get(index).getStartTime());
		tv_end.setText(mNoDisturbList.get(index).getEndTime());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_finish:
			AvoidDisturb();
			break;
			
		case R.id.ll_start:
			chooseGradeDialog(tv_start);
			break;
		case R.id.ll_end:
			chooseGradeDialog(tv_end);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 选择时间
	 */
	public void chooseGradeDialog(final TextView tv) {
		// Any earlier dialog is cancelled so that only one picker is open at a time.
		if (mChangeTimeDialog != null) {
			mChangeTimeDialog.cancel();
		}
		String hour = "00";
		String min = "00";
		// The current text seeds the picker: "22:30" splits into hour "22" and minute "30", while
		// empty text or text without exactly one colon falls back to 00:00.
		if (!TextUtils.isEmpty(tv.getText().toString())) {
			String[] strs = tv.getText().toString().split(":");
			if (strs.length == 2) {
				hour = strs[0];
				min = strs[1];
			}
		}
		mChangeTimeDialog = new ChangeTimeDialog(this, R.string.sliding_to_choose_time);
		mChangeTimeDialog.setHour(hour);
		mChangeTimeDialog.setMin(min);
		mChangeTimeDialog.show();
		// The chosen time is written straight into the tapped TextView, so that text is what
		// AvoidDisturb later sends.
		mChangeTimeDialog.setTimeListener(new OnTimeListener() {
			@Override
			public void onClick(String hour, String min) {
				tv.setText(hour + ":" + min);
			}
		});
	}
	
	private void AvoidDisturb(){
		final String startTime = tv_start.getText().toString();
		String endTime = tv_end.getText().toString();
		// When timeComparison(endTime, startTime) returns true, the right_time message is shown
		// and nothing is sent.
		if(DateConversion.timeComparison(endTime, startTime)){
			MToast.makeText(R.string.right_time).show();
		}else{
			WebService ws = new WebService(mContext,_AvoidDisturb,
					true,"AvoidDisturb");
			HashMap<String, Object> property = new HashMap<String, Object>();
			property.put("loginName", AppData.GetInstance().getLoginName());
			property.put("password", AppData.GetInstance().getPwd());
			property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
			// The edited period is always sent with switch 1, so saving a period also turns it on;
			// for example 22:00 and 06:30 give "22:00-06:30-1".
			final String time = startTime+"-"+endTime+"-"+"1";
			// The other two slots are rebuilt from the stored models in the same start-end-switch
			// form, because the call carries all three periods together.
			switch (index) {
			case 0:
				property.put("time1", time);
				property.put("time2", mNoDisturbList.get(1).getStartTime()+"-"+mNoDisturbList.get(1).getEndTime()+"-"+mNoDisturbList.get(1).getSwitch());
				property.put("time3", mNoDisturbList.get(2).getStartTime()+"-"+mNoDisturbList.get(2).getEndTime()+"-"+mNoDisturbList.get(2).getSwitch());
				break;
			case 1:
				property.put("time1", mNoDisturbList.get(0).getStartTime()+"-"+mNoDisturbList.get(0).getEndTime()+"-"+mNoDisturbList.get(0).getSwitch());
				property.put("time2", time);
				property.put("time3", mNoDisturbList.get(2).getStartTime()+"-"+mNoDisturbList.get(2).getEndTime()+"-"+mNoDisturbList.get(2).getSwitch());
				break;
			case 2:
				property.put("time1", mNoDisturbList.get(0).getStartTime()+"-"+mNoDisturbList.get(0).getEndTime()+"-"+mNoDisturbList.get(0).getSwitch());
				property.put("time2", mNoDisturbList.get(1).getStartTime()+"-"+mNoDisturbList.get(1).getEndTime()+"-"+mNoDisturbList.get(1).getSwitch());
				property.put("time3", time);
				break;

			default:
				break;
			}
			ws.addWebServiceListener(mContext);
			ws.SyncGet(property);
		}
	}
	
	@Override
	public void onWebServiceReceive(String method,int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (id == _AvoidDisturb) {
				int Code = jsonObject.getInt("Code");
				// Code 1 means the server accepted the change, and RESULT_OK makes NoDisturb fetch
				// the periods again; any other code keeps this screen open for another try.
				if (Code == 1) {
					setResult(RESULT_OK);
					finish();
				}else{
					MToast.makeText(R.string.change_fail).show();
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	
	
}
