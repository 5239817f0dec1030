/*
 * Shows the installed app version and asks a web service whether a newer Android build exists.
 * onCreate wires the back button and the update row, fills the version label, then calls
 * CheckAppVersion, which sends the stored login name and password with type "1" and registers this
 * activity as the listener. onWebServiceReceive compares the server's AndroidVersionNum with the
 * local versionCode. When the server's number is higher, it stores the download URL and shows the
 * update row. Tapping that row opens a confirmation dialog whose OK button hands the URL to an
 * ACTION_VIEW intent. downUrl is set only by that response, so the dialog depends on a successful
 * check having run first.
 */
package com.yw.deest;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yw.utils.AppData;
import com.yw.utils.WebService;
import com.yw.views.MToast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdata extends BaseActivity implements View.OnClickListener, WebService.WebServiceListener {
    private AppUpdata mContext;
    /**
     * Request id given to WebService and matched in onWebServiceReceive to tell which call a reply
     * belongs to.
     */
    private final int _CheckAppVersion = 0;
    private LinearLayout ll_updata;
    Dialog dialog;

    private TextView tv_version, tv_new;
    private String downUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_updata);

        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.ll_updata).setOnClickListener(this);
        mContext = this;
        tv_new = (TextView) findViewById(R.id.tv_new);
        tv_version = (TextView) findViewById(R.id.tv_version);
        ll_updata = (LinearLayout) findViewById(R.id.ll_updata);
        initView();
        CheckAppVersion();

    }

    private void initView() {
        // The string resource holds a "??" placeholder that is replaced with versionName; if the
        // resource read "V??" and versionName were "1.2", the label would read "V1.2", and a
        // failed lookup leaves the placeholder replaced by empty text.
        tv_version.setText(getResources().getString(R.string.current_version).replace("??", getVersion()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.ll_updata:
                makeSureDialog();
                break;
            default:
                break;
        }
    }

    private void CheckAppVersion() {
        // The remote method name "CheckAppVersion" and the request id travel with the call; the id
        // comes back in onWebServiceReceive.
        WebService ws = new WebService(mContext, _CheckAppVersion, true, "CheckAppVersion");
        HashMap<String, Object> property = new HashMap<>();
        // 传递参数
        property.put("loginName", AppData.GetInstance().getLoginName());
        property.put("password", AppData.GetInstance().getPwd());
        property.put("type", "1");
        ws.addWebServiceListener(mContext);
        ws.SyncGet(property);
    }

    private void makeSureDialog() {
        // Cancels any dialog left from an earlier tap so repeated taps do not stack dialogs.
        if (dialog != null) dialog.cancel();
        View view = mContext.getLayoutInflater().inflate(R.layout.dialog_make_sure, null);
        dialog = new Dialog(mContext, R.style.transparentFrameWindowStyle);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // These width and height changes on wl take effect only when wl is passed to
        // onWindowAttributesChanged just before show.
        wl.width = WindowManager.LayoutParams.FILL_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv = (TextView) view.findViewById(R.id.tv);
        tv_title.setText(R.string.has_new);
        tv.setText(R.string.new_version_updates);

        Button btn_OK = (Button) view.findViewById(R.id.btn_OK);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_OK.setText(R.string.updata_now);
        btn_cancel.setText(R.string.wait);
        btn_OK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                // downUrl is whatever the last successful version check stored.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downUrl));
                startActivity(intent);
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // Applies the full-width, wrap-height attributes prepared on wl above.
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onWebServiceReceive(String method, int id, String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (id == _CheckAppVersion) {
                // Only Code 1 is acted on; any other code leaves the row and the URL unchanged,
                // with no message.
                int Code = jsonObject.getInt("Code");
                if (Code == 1) {
                    // Compares integer versionCode, not the version name: a server value of 12
                    // against a local 11 reveals the row, while 11 or less hides it and shows a
                    // toast; since getVersionId returns 0 on failure, any positive server number
                    // then counts as newer.
                    if (jsonObject.getInt("AndroidVersionNum") > getVersionId()) {// 有新版本
                        downUrl = jsonObject.getString("AndroidVersionUrl");
                        ll_updata.setVisibility(View.VISIBLE);
                    } else {
                        ll_updata.setVisibility(View.INVISIBLE);
                        MToast.makeText(R.string.is_new).show();
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing key lands here and leaves the screen as it was.
            e.printStackTrace();
        }
    }


    /**
     * Returns the package's versionName, or an empty string if the package lookup throws.
     */
    public String getVersion() {
        String version = "";
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = getPackageManager();
            // 获取当前应用的包信息
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            version = packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns the package's integer versionCode, or 0 if the package lookup throws, which makes
     * every server version look newer.
     */
    public int getVersionId() {
        int version = 0;
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = getPackageManager();
            // 获取当前应用的包信息
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            version = packInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }
}
