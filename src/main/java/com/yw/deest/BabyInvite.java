/*
 * Registration step that shows the current device's photo and name and offers two ways on: add
 * contacts, or skip ahead to the main screen. initView runs in onResume, so the name and photo are
 * read again from Application each time the screen returns. The skip button calls GetDeviceList
 * with the stored credentials. On a Code 1 reply, the raw response is cached in AppData,
 * auto-login is turned on and the first device becomes the selected one. Each entry then becomes a
 * DeviceModel keyed by id, Application's state is replaced with that map, finishAll is called and
 * Main starts in a new task.
 */
package com.yw.deest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.yw.model.DeviceModel;
import com.yw.utils.AnimateFirstDisplayListener;
import com.yw.utils.Contents;
import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.TextUtil;
import com.yw.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyInvite extends BaseActivity implements View.OnClickListener, WebService.WebServiceListener {
    private BabyInvite mContext;
    private ImageView iv_head;
    private TextView tv_name;
    private Button btn_finish;
    private DeviceModel mDeviceModel;
    private boolean isRegist;

    /**
     * Request id passed to WebService and matched in onWebServiceReceive.
     */
    private final int _GetDeviceList = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.baby_invite);
        isRegist = getIntent().getBooleanExtra("isRegist", false);
        mContext = this;
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_add).setOnClickListener(this);
        findViewById(R.id.btn_wait).setOnClickListener(this);
        iv_head = (ImageView) findViewById(R.id.iv_head);
        tv_name = (TextView) findViewById(R.id.tv_name);

    }

    private void initView() {
        mDeviceModel = Application.getInstance().getDeviceModel();
        // The device name is passed through TextUtil.MaxTextLengthChange with a limit of 5 before
        // display.
        tv_name.setText(TextUtil.MaxTextLengthChange(5, mDeviceModel.getDeviceName()));
        // The photo path from the model is appended to Contents.IMAGEVIEW_URL to form the address
        // loaded by ImageLoader.
        ImageLoader.getInstance().displayImage(Contents.IMAGEVIEW_URL + mDeviceModel.getPhotoUrl(),
                iv_head, new AnimateFirstDisplayListener());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_add:
                // Opens Contacts in registration mode; this screen stays behind it, and onResume
                // refreshes it on return.
                Intent intent = new Intent(mContext, Contacts.class);
                intent.putExtra("isRegist", true);
                startActivity(intent);
                break;
            case R.id.btn_wait:
                GetDeviceList();
                break;
            default:
                break;
        }
    }

    private void GetDeviceList() {
        WebService ws = new WebService(mContext, _GetDeviceList, true, "GetDeviceList");
        HashMap<String, Object> property = new HashMap<>();
        property.put("loginName", AppData.GetInstance().getLoginName());
        property.put("password", AppData.GetInstance().getPwd());
        ws.addWebServiceListener(mContext);
        ws.SyncGet(property);
    }


    @Override
    public void onWebServiceReceive(String method, int id, String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (id == _GetDeviceList) {
                int Code = jsonObject.getInt("Code");
                if (Code == 1) {
                    // The whole raw JSON string is stored in AppData, not the parsed map.
                    AppData.GetInstance().setDeviceList(result);
                    AppData.GetInstance().setLoginAuto(true);
                    JSONArray arr = jsonObject.getJSONArray("DeviceList");
                    HashMap<String, DeviceModel> deviceMap = new HashMap<>();
                    // The first array entry becomes the selected device; an empty DeviceList makes
                    // getJSONObject(0) throw, and the catch below stops the flow after the list
                    // and auto-login were already saved.
                    AppData.GetInstance().setSelectDeviceId(arr.getJSONObject(0).getInt("DeviceId"));
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject item = arr.getJSONObject(i);
                        DeviceModel mDeviceModel = new DeviceModel();
                        // Each key is read with getString or getInt, which throw on a missing key,
                        // so one incomplete entry aborts the whole map; the height field is read
                        // under the key "Heigth".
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
                        // Keyed by the device id as a string, so a repeated id keeps only the last
                        // entry.
                        deviceMap.put(String.valueOf(mDeviceModel.getDeviceId()), mDeviceModel);
                    }
                    // Application is cleared before the new map is stored, and finishAll runs
                    // before Main is started.
                    Application.getInstance().clear();
                    Application.getInstance().setDeviceMap(deviceMap);
                    Application.getInstance().finishAll();
                    Intent intent = new Intent(mContext, Main.class);
                    // FLAG_ACTIVITY_NEW_TASK starts Main in a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppData.GetInstance().setLoginAuto(true);
                    startActivity(intent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate picks up any change to Application's device
        // model made by screens opened from this one.
        initView();
    }

}
