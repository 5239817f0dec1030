/*
 * Edits a tracked device's profile (name, height, weight, gender, birthday and relationship) and
 * sends it to the UpdateDeviveInfo web method. With the isRegist extra it starts from a fresh
 * DeviceModel and labels the finish button "next". Otherwise initView copies the DeviceModel held
 * by Application into the fields. Birthday comes from ChangeDateDialog, and relationship from
 * BabyRelationEdit, which returns a "relation" extra through onActivityResult. On finish, the
 * fields are compared with mDeviceModel and the server is called only if one differs. A Code 1
 * reply writes the fields into the model, then either continues to Baby during registration or
 * returns RESULT_OK.
 */
package com.yw.deest;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.yw.calendar.KCalendar;
import com.yw.model.DeviceModel;
import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.DateConversion;
import com.yw.utils.WebService;
import com.yw.views.ChangeDateDialog;
import com.yw.views.MToast;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BabyEdit extends BaseActivity implements View.OnClickListener, WebService.WebServiceListener {
    private BabyEdit mContext;
    private EditText et_name, et_height, et_weight, et_step;
    private TextView tv_birthday, tv_relation;
    private RadioGroup rg;
    private Button btn_finish;
    private DeviceModel mDeviceModel;
    /**
     * Set from the "isRegist" extra; decides the starting model, the button text and where a
     * successful save leads.
     */
    private boolean isRegist;
    Dialog dialog;
    KCalendar calendar;
    /**
     * Date string used by calendarDialog to open on and highlight a previously picked day; written
     * by the calendar's click handler.
     */
    String date = null;

    private ChangeDateDialog mChangeDateDialog;

    /**
     * Request id passed to WebService and checked in onWebServiceReceive.
     */
    private final int _UpdateDeviveInfo = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.baby_edit);
        isRegist = getIntent().getBooleanExtra("isRegist", false);
        mContext = this;
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.ll_birthday).setOnClickListener(this);
        findViewById(R.id.ll_relation).setOnClickListener(this);
        et_name = (EditText) findViewById(R.id.et_name);
        et_height = (EditText) findViewById(R.id.et_height);
        et_weight = (EditText) findViewById(R.id.et_weight);
        et_step = (EditText) findViewById(R.id.et_step);
        tv_birthday = (TextView) findViewById(R.id.tv_birthday);
        tv_relation = (TextView) findViewById(R.id.tv_relation);
        rg = (RadioGroup) findViewById(R.id.rg);
        btn_finish = (Button) findViewById(R.id.btn_finish);
        btn_finish.setOnClickListener(this);
        if (isRegist) {
            btn_finish.setText(R.string.next);
            // In registration mode the fields start unfilled, and UpdateDeviveInfo compares them
            // against this new model.
            mDeviceModel = new DeviceModel();
        } else
            initView();
    }

    private void initView() {
        mDeviceModel = Application.getInstance().getDeviceModel();
        et_name.setText(mDeviceModel.getDeviceName());
        // Gender "1" maps to rbtn_a and any other value to rbtn_b; UpdateDeviveInfo maps back the
        // same way, sending "1" or "0".
        rg.check(mDeviceModel.getGender().equals("1") ? R.id.rbtn_a : R.id.rbtn_b);
        et_height.setText(mDeviceModel.getHeight());
        et_weight.setText(mDeviceModel.getWeight());
        tv_birthday.setText(mDeviceModel.getBirthday());
        tv_relation.setText(mDeviceModel.getRelationship());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_finish:
                UpdateDeviveInfo();
                break;
            case R.id.ll_birthday:
                dateDialog();
                break;
            case R.id.ll_relation:
                // EDITRELATION lets onActivityResult recognise the reply that carries the chosen
                // relation.
                startActivityForResult(new Intent(mContext, BabyRelationEdit.class), EDITRELATION);
                break;
            default:
                break;
        }
    }

    public void dateDialog() {
        // Cancels an earlier picker so only one is open at a time.
        if (mChangeDateDialog != null)
            mChangeDateDialog.cancel();
        mChangeDateDialog = new ChangeDateDialog(this);
        mChangeDateDialog.getWindow().setWindowAnimations(R.style.slide_up_down);
        mChangeDateDialog.setCanceledOnTouchOutside(true);

        // The current birthday is parsed only when it contains "/", and only a three-part result
        // is used, as year, month and day in the same order as the 2000, 1, 1 fallback; empty
        // text, text without "/" or a result of any other length opens the picker at 1 January
        // 2000.
        if (!TextUtils.isEmpty(tv_birthday.getText().toString().trim()) && tv_birthday.getText().toString().trim().contains("/")) {
            int[] date = DateConversion.parseDate(tv_birthday.getText().toString().trim());
            if (date.length != 3)
                mChangeDateDialog.setDate(2000, 1, 1);
            else
                mChangeDateDialog.setDate(date[0], date[1], date[2]);
        } else
            mChangeDateDialog.setDate(2000, 1, 1);
        mChangeDateDialog.show();
        // The picked year, month and day are formatted by DateConversion.formatDate into
        // tv_birthday, which UpdateDeviveInfo later reads and sends.
        mChangeDateDialog.setBirthdayListener(new ChangeDateDialog.OnBirthListener() {

            @Override
            public void onClick(int year, int month, int day) {
                String str = DateConversion.formatDate(year, month, day);
                tv_birthday.setText(str);
            }
        });
    }


    /**
     * Builds a month calendar dialog that allows days up to today; if date holds a
     * "year/month/..." string, it opens on that month and highlights that day.
     */
    private void calendarDialog() {
        if (dialog != null) dialog.cancel();
        View view = mContext.getLayoutInflater().inflate(R.layout.dialog_calendar, null);
        dialog = new Dialog(mContext, R.style.transparentFrameWindowStyle);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        Date maxDate = new Date();
        calendar = (KCalendar) view.findViewById(R.id.calendar);
        calendar.setMaxDay(maxDate);
        final TextView tv_calendar_month = (TextView) view.findViewById(R.id.tv_calendar_month);
        tv_calendar_month.setText(calendar.getCalendarYear() + "/" + calendar.getCalendarMonth() + "/");
        if (date != null) {
            // Splits date on "/" and takes the first part as the year and the second as the month.
            int years = Integer.parseInt(date.split("/")[0]);
            int month = Integer.parseInt(date.split("/")[1]);
            tv_calendar_month.setText(years + "/" + month);
            calendar.showCalendar(years, month);

            calendar.setCalendarDayBgColor(date, R.drawable.calendar_date_focused);
        }
        calendar.setOnCalendarClickListener(new KCalendar.OnCalendarClickListener() {

            @Override
            public void onCalendarClick(int row, int col, String dateFormat) {
                int month = Integer.parseInt(dateFormat.split("/")[1]);

                // Clicking a greyed day from a neighbouring month switches months instead of
                // selecting it: while showing month 1, a click on a day of month 12 gives 1 - 12 =
                // -11 and moves back; while showing 12, a click on month 1 gives 1 - 12 = -11 in
                // the second test and moves forward.
                if (calendar.getCalendarMonth() - month == 1//跨年跳转
                        || calendar.getCalendarMonth() - month == -11) {
                    calendar.lastMonth();
                } else if (month - calendar.getCalendarMonth() == 1 //跨年跳转
                        || month - calendar.getCalendarMonth() == -11) {
                    calendar.nextMonth();
                } else {
                    // A day in the shown month is selected: all highlights are cleared, the
                    // clicked day is highlighted, and the date is stored and shown in a toast.
                    calendar.removeAllBgColor();
                    calendar.setCalendarDayBgColor(dateFormat,
                            R.drawable.calendar_date_focused);
                    date = dateFormat;//最后返回给全局 date
                    // Rebuilds the stored date as year 年 month 月 day 日 from the three
                    // slash-separated parts.
                    date = dateFormat.split("/")[0] + "年" + dateFormat.split("/")[1] + "月" + dateFormat.split("/")[2] + "日";
                    MToast.makeText(date).show();
                }
            }

            @Override
            public void onCalendarNorClick() {
                MToast.makeText(mContext.getResources().getString(R.string.donot_select) + date).show();
            }
        });

        //监听所选中的YearMonth
        calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {


            @Override
            public void onCalendarDateChanged(int year, int month) {
                tv_calendar_month.setText(year + "/" + month);
            }
        });

        // The arrow buttons and the "now" label only move the calendar; the month title follows
        // through the date-changed listener.
        ImageButton btn_last_month = (ImageButton) view.findViewById(R.id.btn_last_month);
        btn_last_month.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calendar.lastMonth();
            }
        });

        ImageButton btn_next_month = (ImageButton) view.findViewById(R.id.btn_next_month);
        btn_next_month.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calendar.nextMonth();
            }
        });

        TextView tv_calendar_now = (TextView) view.findViewById(R.id.tv_calendar_now);
        tv_calendar_now.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calendar.toNow();
            }
        });

        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Collects the current field values; every value except relationship is trimmed, and gender is
     * sent as "1" for rbtn_a and "0" otherwise.
     */
    private void UpdateDeviveInfo() {
        String deviceName = et_name.getText().toString().trim();
        String height = et_height.getText().toString().trim();
        String weight = et_weight.getText().toString().trim();
        String birthday = tv_birthday.getText().toString().trim();
        String gender = ((rg.getCheckedRadioButtonId() == R.id.rbtn_a) ? "1" : "0");
        String relationship = tv_relation.getText().toString();
        // Sends a request only if at least one value differs from the model; changing just the
        // weight from 20 to 21 is enough, while no change finishes without setResult, so the
        // caller receives RESULT_CANCELED.
        if (!deviceName.equals(mDeviceModel.getDeviceName()) || !height.equals(mDeviceModel.getHeight())
                || !weight.equals(mDeviceModel.getWeight()) || !birthday.equals(mDeviceModel.getBirthday())
                || !gender.equals(mDeviceModel.getGender()) || !relationship.equals(mDeviceModel.getRelationship())) {
            WebService ws = new WebService(mContext, _UpdateDeviveInfo, true, "UpdateDeviveInfo");
            HashMap<String, Object> property = new HashMap<>();
            property.put("loginName", AppData.GetInstance().getLoginName());
            property.put("password", AppData.GetInstance().getPwd());
            // The target device is the one selected in AppData, not an id taken from mDeviceModel.
            property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
            property.put("deviceName", deviceName);
            property.put("height", height);
            property.put("weight", weight);
            property.put("birthday", birthday);
            property.put("gender", gender);
            property.put("relationship", relationship);
            ws.addWebServiceListener(mContext);
            ws.SyncGet(property);
        } else {
            finish();
        }
    }


    @Override
    public void onWebServiceReceive(String method, int id, String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (id == _UpdateDeviveInfo) {
                int Code = jsonObject.getInt("Code");
                if (Code == 1) {
                    // Writes back the widget values as they are when the reply arrives, with the
                    // same trimming and gender mapping as the request.
                    mDeviceModel.setDeviceName(et_name.getText().toString().trim());
                    mDeviceModel.setHeight(et_height.getText().toString().trim());
                    mDeviceModel.setWeight(et_weight.getText().toString().trim());
                    mDeviceModel.setGender(rg.getCheckedRadioButtonId() == R.id.rbtn_a ? "1" : "0");
                    mDeviceModel.setBirthday(tv_birthday.getText().toString().trim());
                    mDeviceModel.setRelationship(tv_relation.getText().toString());
                    if (isRegist) {
                        // Registration publishes the model to Application and opens Baby with
                        // isRegist set; this activity is not finished here.
                        Application.getInstance().setDeviceModel(mDeviceModel);
                        Intent intent = new Intent(mContext, Baby.class);
                        intent.putExtra("isRegist", true);
                        startActivity(intent);
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                } else {
                    // Any code other than 1 shows a failure toast and keeps the edits, so the user
                    // can tap finish again.
                    MToast.makeText(R.string.change_fail).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code for the BabyRelationEdit screen.
     */
    private static final int EDITRELATION = 0;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDITRELATION && resultCode == RESULT_OK) {
            // Only a RESULT_OK reply to EDITRELATION updates the label, taking the "relation"
            // extra from the returned intent.
            tv_relation.setText(data.getStringExtra("relation"));
        }
    }

}
