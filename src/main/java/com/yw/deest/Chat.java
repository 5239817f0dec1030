/*
 * Runs voice chat between the logged-in user and the selected device. Saved messages load from
 * ChatMsgDao into chatList, which the adapter shows sorted by numeric VoiceId. GetVoiceList, run
 * on resume and on each chat broadcast, adds new server messages, saves them and downloads their
 * audio on background threads. Holding the talk button records through AudioRecorder into one
 * file; on release, a recording of at least one second is read into memory and sent
 * Base64-encoded, then stored under the returned id. Tapping a row plays its local file and marks
 * it read; pausing drops any recording and stops playback.
 */
package com.yw.deest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.yw.chatutil.AudioRecorder;
import com.yw.chatutil.ChatMsgEntity;
import com.yw.db.ChatMsgDao;
import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.Contents;
import com.yw.utils.DateConversion;
import com.yw.utils.WebService;
import com.yw.views.MToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voice messages with the selected watch: held button records and sends, a tap on a message plays it.
 */
public class Chat extends BaseActivity implements View.OnClickListener, WebService.WebServiceListener {
	private Chat mContext;
	private ListView lv;
	private MyAdapter myAdapter;
	private View ll_record;
	private ProgressBar pb_level;
	/**
	 * Shared by the adapter, hasMsg and both web replies; refreshList keeps it sorted by integer
	 * VoiceId.
	 */
	private List<ChatMsgEntity> chatList;
	private ChatMsgDao mChatMsgDao;
	private AudioRecorder mRecord;
	private MediaPlayer mPlayer;
	private int deviceId;
	private String loginName;
	/**
	 * Guards stopRecord, so a second stop, from UP then pause, does nothing.
	 */
	private boolean isRecording;
	private long startTime;
	/**
	 * The bytes and seconds of the last sent recording, kept until the SendVoice reply arrives,
	 * because the record file is already deleted by then.
	 */
	private byte[] sendVoice;
	private int sendLength;
	private Handler mHandler = new Handler();
	private final int _GetVoiceList = 0, _SendVoice = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat);
		mContext = this;
		deviceId = AppData.GetInstance().getSelectDeviceId();
		loginName = AppData.GetInstance().getLoginName();
		findViewById(R.id.btn_left).setOnClickListener(this);
		ll_record = findViewById(R.id.ll_record);
		pb_level = (ProgressBar) findViewById(R.id.pb_level);
		pb_level.setMax(100);
		// One fixed record file is reused for every recording.
		mRecord = new AudioRecorder(new File(getFilesDir(), "record.amr"));
		mChatMsgDao = new ChatMsgDao(mContext);
		chatList = mChatMsgDao.getChatMsgLists(deviceId, loginName);
		lv = (ListView) findViewById(R.id.lv);
		myAdapter = new MyAdapter(mContext);
		lv.setAdapter(myAdapter);
		refreshList();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play(chatList.get(position));
			}
		});
		findViewById(R.id.btn_talk).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// DOWN starts recording, UP sends, and CANCEL discards.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startRecord();
					break;
				case MotionEvent.ACTION_UP:
					stopRecord(true);
					break;
				case MotionEvent.ACTION_CANCEL:
					stopRecord(false);
					break;
				}
				// Returning false leaves the button's own touch handling in place.
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		}
	}

	/**
	 * Any broadcast on the chat action triggers a fresh fetch.
	 */
	private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			GetVoiceList();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		Application.getInstance().setChatShow(true);
		AppData.GetInstance().setUnReadChat(0);
		// Registered here and unregistered in onPause, so broadcasts are handled only while the
		// screen is in front.
		registerReceiver(chatReceiver, new IntentFilter(Contents.BrodcastForChat));
		GetVoiceList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Application.getInstance().setChatShow(false);
		unregisterReceiver(chatReceiver);
		// Leaving the screen discards a recording in progress rather than sending it.
		stopRecord(false);
		stopPlay();
	}

	private void GetVoiceList() {
		WebService ws = new WebService(mContext, _GetVoiceList, false, "GetVoiceList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", loginName);
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", deviceId);
		// Sends the largest voice id recorded so far; the reply is still filtered through hasMsg.
		property.put("voiceId", AppData.GetInstance().getChatLastID());
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}

	private void SendVoice(int length) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(new FileInputStream(mRecord.getFile()), out);
			sendVoice = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			MToast.makeText(R.string.screens_chat_send_fail).show();
			return;
		} finally {
			// The record file is deleted whether or not the read succeeded.
			mRecord.deleteOldFile();
		}
		sendLength = length;
		WebService ws = new WebService(mContext, _SendVoice, true, "SendVoice");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", loginName);
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", deviceId);
		// NO_WRAP keeps the Base64 text on one line with no line breaks.
		property.put("voice", Base64.encodeToString(sendVoice, Base64.NO_WRAP));
		property.put("length", length);
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (id == _GetVoiceList) {
				if (jsonObject.getInt("Code") == 1) {
					JSONArray arr = jsonObject.getJSONArray("VoiceList");
					int lastId = AppData.GetInstance().getChatLastID();
					for (int i = 0; i < arr.length(); i++) {
						JSONObject item = arr.getJSONObject(i);
						String voiceId = item.getString("VoiceId");
						// lastId also advances over messages already held, so the stored id always
						// reaches the highest id in the reply.
						lastId = Math.max(lastId, Integer.parseInt(voiceId));
						if (hasMsg(voiceId))
							continue;
						ChatMsgEntity entity = new ChatMsgEntity();
						entity.setVoiceId(voiceId);
						entity.setDeviceID(item.getString("DeviceID"));
						entity.setLoginName(loginName);
						entity.setSource(item.getString("Source"));
						entity.setLength(item.getString("Length"));
						entity.setCreateTime(item.getString("CreateTime"));
						// Own messages, source "1", count as read; watch messages start unread.
						entity.setRead("1".equals(entity.getSource()));
						File file = voiceFile(voiceId);
						entity.setPath(file.getAbsolutePath());
						// Saved and listed before its audio arrives; if the download fails the
						// file is deleted, and playing it then shows the play-fail message.
						mChatMsgDao.saveChatMsg(entity);
						chatList.add(entity);
						download(Contents.VOICE_URL + item.getString("Path"), file);
					}
					AppData.GetInstance().setChatLastID(lastId);
					refreshList();
				}
			} else if (id == _SendVoice) {
				if (jsonObject.getInt("Code") == 1) {
					ChatMsgEntity entity = new ChatMsgEntity();
					entity.setVoiceId(jsonObject.getString("VoiceId"));
					entity.setDeviceID(String.valueOf(deviceId));
					entity.setLoginName(loginName);
					// A sent message is built locally as the user's own, timed now in UTC in the
					// same pattern text form.
					entity.setSource("1");
					entity.setLength(String.valueOf(sendLength));
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					entity.setCreateTime(sdf.format(new Date()));
					entity.setRead(true);
					File file = voiceFile(entity.getVoiceId());
					try {
						FileOutputStream out = new FileOutputStream(file);
						// A local copy is written from the bytes kept in sendVoice, named after
						// the id the server returned.
						out.write(sendVoice);
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					entity.setPath(file.getAbsolutePath());
					// A GetVoiceList reply may already have added this id, so the check avoids a
					// duplicate row.
					if (!hasMsg(entity.getVoiceId())) {
						mChatMsgDao.saveChatMsg(entity);
						chatList.add(entity);
						refreshList();
					}
				} else {
					MToast.makeText(R.string.screens_chat_send_fail).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private boolean hasMsg(String voiceId) {
		// Linear scan over the whole list on each call.
		for (ChatMsgEntity entity : chatList) {
			if (entity.getVoiceId().equals(voiceId))
				return true;
		}
		return false;
	}

	private File voiceFile(String voiceId) {
		return new File(getFilesDir(), "voice_" + voiceId + ".amr");
	}

	private void refreshList() {
		Collections.sort(chatList, new Comparator<ChatMsgEntity>() {
			@Override
			public int compare(ChatMsgEntity a, ChatMsgEntity b) {
				// Compares ids as integers, so "9" sorts before "10", unlike a text comparison.
				return Integer.valueOf(a.getVoiceId()).compareTo(Integer.valueOf(b.getVoiceId()));
			}
		});
		myAdapter.notifyDataSetChanged();
		// Scrolls to the newest message, the last after sorting.
		lv.setSelection(chatList.size() - 1);
	}

	private void download(final String url, final File file) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Each download runs on its own new thread and does not notify the list when
					// it finishes.
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					copy(conn.getInputStream(), new FileOutputStream(file));
					conn.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
					file.delete();
				}
			}
		}).start();
	}

	/**
	 * Copies in 4096-byte chunks and closes both streams in finally, even when reading or writing
	 * fails.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private Runnable levelRunnable = new Runnable() {
		@Override
		public void run() {
			// Amplitude 0..1 is scaled to the bar's maximum of 100, then the same runnable is
			// posted again 200 ms later until stopRecord removes it.
			pb_level.setProgress((int) (mRecord.getAmplitude() * 100));
			mHandler.postDelayed(this, 200);
		}
	};

	private void startRecord() {
		// Playback is stopped before the microphone is taken; ready() also deletes any old record
		// file.
		stopPlay();
		mRecord.ready();
		mRecord.start();
		isRecording = true;
		startTime = SystemClock.elapsedRealtime();
		pb_level.setProgress(0);
		ll_record.setVisibility(View.VISIBLE);
		mHandler.post(levelRunnable);
	}

	private void stopRecord(boolean send) {
		if (!isRecording)
			return;
		isRecording = false;
		mHandler.removeCallbacks(levelRunnable);
		ll_record.setVisibility(View.GONE);
		mRecord.stop();
		// Whole seconds, rounded down: 1.8 s gives 1 and is sent, while 0.9 s gives 0, shows the
		// too-short message and deletes the file.
		int length = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
		if (send && length < 1)
			MToast.makeText(R.string.screens_chat_too_short).show();
		if (send && length >= 1)
			SendVoice(length);
		else
			mRecord.deleteOldFile();
	}

	private void play(ChatMsgEntity entity) {
		// Only one player exists at a time; any earlier one is released first.
		stopPlay();
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(entity.getPath());
			mPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			stopPlay();
			MToast.makeText(R.string.screens_chat_play_fail).show();
			return;
		}
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The player is released once the clip ends.
				stopPlay();
			}
		});
		mPlayer.start();
		// The first play marks the message read, saves it again and hides its unread mark.
		if (!entity.isRead()) {
			entity.setRead(true);
			mChatMsgDao.saveChatMsg(entity);
			myAdapter.notifyDataSetChanged();
		}
	}

	private void stopPlay() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	private class MyAdapter extends BaseAdapter {
		private Context mContext;

		public MyAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return chatList.size();
		}

		@Override
		public Object getItem(int position) {
			return chatList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change whenever the list is re-sorted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_item, parent, false);
				mViewHolder = new ViewHolder();
				mViewHolder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_item);
				mViewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				mViewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				mViewHolder.tv_unread = (TextView) convertView.findViewById(R.id.tv_unread);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			ChatMsgEntity entity = chatList.get(position);
			// The user's own messages, source "1", are aligned right and labelled as "me"; the
			// rest are aligned left and labelled as the watch.
			boolean isMine = "1".equals(entity.getSource());
			mViewHolder.ll_item.setGravity(isMine ? Gravity.RIGHT : Gravity.LEFT);
			// The stored creation time is converted through DateConversion before display.
			mViewHolder.tv_time.setText(DateConversion.TimeChange(DateConversion.converTime(entity.getCreateTime()), ""));
			mViewHolder.tv_content.setText(getResources().getString(isMine ? R.string.screens_chat_me : R.string.lbl_watch)
					+ " " + entity.getLength() + "\"");
			mViewHolder.tv_unread.setVisibility(entity.isRead() ? View.GONE : View.VISIBLE);
			return convertView;
		}
	}

	/**
	 * Caches the row's views in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		LinearLayout ll_item;
		TextView tv_time;
		TextView tv_content;
		TextView tv_unread;
	}
}
