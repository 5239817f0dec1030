/*
 * Background Android service that polls a web method for exception messages on a repeating thread,
 * every 5 seconds while Application reports the UI shown and every 30 seconds otherwise. onCreate
 * builds the polling thread and caches the device model and map, and onStartCommand starts the
 * thread. Each tick posts to a Handler, which registers this service as listener and sends the
 * request, and the reply is handled in onWebServiceReceive. On code 1 the messages are stored
 * through MsgDao, per-device unread counters in AppData are raised, only the last message raises a
 * system notification, and its ExceptionID becomes the next maxExceptionId. On code 4 the app
 * state is cleared, the service stops itself and the login screen opens.
 */
package com.yw.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;

import com.yw.deest.Login;
import com.yw.deest.Main;
import com.yw.deest.R;
import com.yw.db.MsgDao;
import com.yw.model.DeviceModel;
import com.yw.model.MsgModel;
import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.Contents;
import com.yw.utils.WebService;
import com.yw.views.MToast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MService extends Service implements WebService.WebServiceListener {

    /**
     * _GetExceptionMessage is the request code the poll passes to WebService and the value
     * onWebServiceReceive switches on.
     */
    public static final int _GetExceptionMessage = 1,_GetVoiceList = 2;

    /**
     * Holds this service so it can serve both as the Context and as the WebServiceListener.
     */
    private MService mContext;
    /**
     * Created in onCreate and started in onStartCommand; a Thread can be started only once, so
     * later start commands hit the caught IllegalThreadStateException and a single poll loop runs.
     */
    private Thread notiThread = null;

    /**
     * Set once in onCreate to the creation time at minute precision.
     */
    String NOW;
    String MessageO = "-1";
    String VoiceO = "-1";
    String SMSO = "-1";

    private boolean firstLoad = true;
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        NOW = getTime();
        // Each pass posts first and sleeps after, so the first poll fires as soon as the thread
        // starts; with the UI hidden, polls follow at 0 s, 30 s, 60 s and so on.
        notiThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop ends only through InterruptedException; an interrupt that arrives
                    // outside sleep leaves the flag set, so the next sleep throws at once and the
                    // thread still exits.
                    while (true) {
                        mhandler.sendEmptyMessage(0);
                        if(!Application.getInstance().isShow()){
                            Thread.sleep(30000);
                        }else{
                            Thread.sleep(5000);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        });
        // The device model and map are read once, here; sendNotify looks up device names in this
        // map.
        initData();
    }

    private void initData() {
        mDeviceModel = Application.getInstance().getDeviceModel();
        deviceMap = Application.getInstance().getDeviceMap();
    }

    /**
     * Created while the service is being constructed, so it runs on that thread's looper; the
     * message content is ignored and every message triggers one request.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // Any exception from the request is caught and logged so one failed poll does not
                // stop later ones.
                GetExceptionMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds one GetExceptionMessage request from the stored credentials and the last handled
     * ExceptionID.
     */
    private void GetExceptionMessage() {
        WebService ws = new WebService(mContext, _GetExceptionMessage, false,
                "GetExceptionMessage");
        HashMap<String, Object> property = new HashMap<>();
        property.put("loginName", AppData.GetInstance().getLoginName());
        property.put("password", AppData.GetInstance().getPwd());
        // This is the ExceptionID that onWebServiceReceive stored from the previous batch, 0
        // before any batch has been handled.
        property.put("maxExceptionId", AppData.GetInstance().getMsgLastID());
        property.put("mapType", "Google");
        // getCountry gives the locale's country code, such as "US" for en_US, not its language
        // code.
        property.put("language", getResources().getConfiguration().locale.getCountry());
        ws.addWebServiceListener(mContext);
        ws.SyncGet(property);
    }


    /**
     * Formats the current time with a 24-hour clock in the default time zone, down to the minute.
     */
    private String getTime() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Repeated start commands reuse the same thread object, so the second start throws and
            // is caught.
            notiThread.start();
        } catch (IllegalThreadStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the superclass's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The interrupt wakes the sleeping poll thread, which then leaves its loop.
        if (notiThread != null)
            notiThread.interrupt();
    }

    /**
     * Vibration pattern: wait 0 ms, then vibrate 100 ms; the -1 repeat index plays it once.
     */
    private long[] pattern = {0, 100};

    /**
     * Both switches are read from AppData under the currently selected device, not per message.
     */
    private void playSoundAndVibrate() {
        if (AppData.GetInstance().getNotificationVibration()) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(pattern, -1);
        }
        if (AppData.GetInstance().getNotificationSound()) {
            playSound();
        }
    }

    /**
     * Plays the default notification tone once, and only when the notification stream volume is
     * not zero; every failure is logged and the tone is skipped.
     */
    private void playSound() {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(this, alert);
            final AudioManager audioManager = (AudioManager) MService.this.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                player.setLooping(false);
                player.prepare();
                player.start();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a system notification titled with the device name; a device ID missing from deviceMap
     * makes the lookup throw NullPointerException, which onWebServiceReceive catches.
     */
    private void sendNotify(String deviceID, int type, String message) {
        final String DeviceName = deviceMap.get(deviceID).getDeviceName();
        Intent intent = new Intent(mContext, Main.class);
        intent.putExtra("type",type);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification type is the PendingIntent request code, so alerts of the same type
        // share one PendingIntent and FLAG_UPDATE_CURRENT replaces its type extra.
        PendingIntent pi = PendingIntent.getActivity(this, type,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new Notification.Builder(this)
                .setSmallIcon(R.drawable.noti_icon)
                .setTicker(getResources().getString(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(DeviceName)
                .setContentText(message)
                .setContentIntent(pi)
                .build();
        // Tapping the notification dismisses it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // The flag is cleared at the start of each batch, so only the first notification after
        // that gets the default sound and vibration.
        if(!havePlaySoundAndVibrate){
            if(AppData.GetInstance().getNotificationVibration()){
                n.defaults |=  Notification.DEFAULT_VIBRATE;
            }
            if(AppData.GetInstance().getNotificationSound()){
                n.defaults |=  Notification.DEFAULT_SOUND;
            }
            havePlaySoundAndVibrate = true;
        }

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The numeric device ID doubles as the notification ID, so a new alert for a device
        // replaces that device's earlier one.
        mNotifyMgr.notify(Integer.valueOf(deviceID), n);
    }

    private DeviceModel mDeviceModel;
    private Map<String, DeviceModel> deviceMap;

    /**
     * Reset to false for each received batch and set by sendNotify once sound and vibration have
     * been added.
     */
    private boolean havePlaySoundAndVibrate = false;
    @Override
    public void onWebServiceReceive(String MethodName, int what, String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            switch (what) {
                case _GetExceptionMessage:
                    int code = jsonObject.getInt("Code");
                    switch (code) {
                        case 1:
                            JSONArray arr = jsonObject.getJSONArray("ExceptionMessageList");
                            // Clears the flag so the one notification for this batch may carry
                            // sound and vibration.
                            havePlaySoundAndVibrate = false;
                            List<MsgModel> msgList = new ArrayList<>();

                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject item = arr.getJSONObject(i);
                                MsgModel mMsgModel = new MsgModel();
                                mMsgModel.setDeviceID(item.getString("DeviceID"));
                                mMsgModel.setExceptionID(item.getString("ExceptionID"));
                                mMsgModel.setDeviceTime(item.getString("DeviceTime"));
                                mMsgModel.setNotificationType(item.getString("NotificationType"));
                                mMsgModel.setAddress(item.getString("Address"));
                                mMsgModel.setMessage(item.getString("Message"));
                                mMsgModel.setCreated(item.getString("Created"));
                                mMsgModel.setLat(item.getDouble("Lat"));
                                mMsgModel.setLng(item.getDouble("Lng"));

                                // NotificationType is stored on the model as text and read again
                                // here as an int for the type checks.
                                final int type = item.getInt("NotificationType");
                                msgList.add(mMsgModel);

                                // Counters are raised under the message's own DeviceID: 5 is SOS,
                                // 3 low power, 2 fence, 21 chat and 31 remove; any other type is
                                // only saved.
                                if (type == 5) {
                                    AppData.GetInstance().addUnReadSOS(item.getInt("DeviceID"));
                                } else if (type == 3) {
                                    AppData.GetInstance().addUnReadLowPower(item.getInt("DeviceID"));
                                }else if(type == 2){
                                    AppData.GetInstance().addUnReadFence(item.getInt("DeviceID"));
                                }else if(type == 21){
                                    // When the chat screen is showing, it is told to refresh and
                                    // no unread count is added; otherwise the count rises and, if
                                    // the app is showing, an unread broadcast is sent.
                                    if(Application.getInstance().isChatShow()){
                                        Intent intent = new Intent(Contents.BrodcastForChat);
                                        sendBroadcast(intent);
                                    }else{
                                        AppData.GetInstance().addUnReadChat(item.getInt("DeviceID"));
                                        if(Application.getInstance().isShow()) {
                                            Intent intent = new Intent(Contents.BrodcastForUnreadChat);
                                            sendBroadcast(intent);
                                        }
                                    }
                                }else if(type == 31){
                                    AppData.GetInstance().addUnReadRemove(item.getInt("DeviceID"));
                                }
                            }
                            // Messages are saved only after the whole array has parsed, so a
                            // missing field anywhere aborts the batch before anything is stored
                            // and before MsgLastID moves, and the next poll asks again.
                            MsgDao msgDao = new MsgDao(mContext);
                            for (MsgModel model : msgList) {
                                msgDao.saveMsg(model);
                            }
                            //只发送最后一条通知
                            int NotificationType = arr.getJSONObject(arr.length() -1).getInt("NotificationType");
                            // The master notification switch is read for the selected device, not
                            // for the device of this message.
                            if(AppData.GetInstance().getNotification()){
                                if(NotificationType == 21){
                                    if(!Application.getInstance().isChatShow()){
                                        sendNotify(arr.getJSONObject(arr.length() - 1).getString("DeviceID"), NotificationType, getResources().getString(R.string.chat_msg));
                                    }
                                }else{
                                    String msg = null;
                                    // For a type outside 5, 3, 2 and 31, msg stays null and the
                                    // notification is posted with no content text.
                                    if(NotificationType == 5 || NotificationType == 3 ||
                                            NotificationType == 2 || NotificationType == 31){
                                        if(NotificationType == 5){
                                            msg = getResources().getString(R.string.sos_alarm);
                                        }else if(NotificationType == 3){
                                            msg = getResources().getString(R.string.bat_alarm);
                                        }else if(NotificationType == 2){
                                            msg = getResources().getString(R.string.area_alarm);
                                        }else if (NotificationType == 31){
                                            msg = getResources().getString(R.string.remove_alarm);
                                        }
                                    }
                                    sendNotify(arr.getJSONObject(arr.length()-1).getString("DeviceID"),NotificationType,msg);
                                }
                            }
                            // The next poll sends this as maxExceptionId; for a batch with IDs
                            // 101, 102, 103 the value 103 is stored.
                            AppData.GetInstance().setMsgLastID(arr.getJSONObject(arr.length()-1).getInt("ExceptionID"));

                            break;
                        // Code 4 logs the user out: activities are finished, the service stops
                        // itself, which interrupts the poll thread in onDestroy, the saved
                        // password is cleared and auto-login is turned off.
                        case 4:
                            MToast.makeText(jsonObject.getString("Message")).show();
                            Application.getInstance().clear();
                            Application.getInstance().finishAll();

                            Intent intent_b = new Intent(mContext, MService.class);
                            mContext.stopService(intent_b);

                            AppData.GetInstance().setPwd("");
                            Intent intent = new Intent(mContext, Login.class);
                            // NEW_TASK is required because the activity is started from a Service
                            // context rather than an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppData.GetInstance().setLoginAuto(false);
                            mContext.startActivity(intent);
                            break;

                    }
                    break;


            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


}
