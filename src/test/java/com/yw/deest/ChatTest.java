/*
 * Tests voice chat between the parent account and its watch from end to end. Each test signs in
 * through signIn, which leaves Main up, then drives Chat, MService and ChatMsgDao against the test
 * server. Watch voices are queued on the server with reportVoice and reach the app either through
 * MService, which Main starts and runService then runs, or through Chat's own load when it opens.
 * Recordings go the other way, through touch events on the talk button. Assertions check the list
 * view, the local rows from stored() and the server's own list from voicesOnServer().
 */
package com.yw.deest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.yw.chatutil.ChatMsgEntity;
import com.yw.db.ChatMsgDao;
import com.yw.service.MService;
import com.yw.utils.AppData;
import com.yw.utils.Contents;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ChatTest extends AppTestCase {
	/**
	 * Both payloads begin with the AMR header line; the tests compare them byte for byte with the
	 * file the app stores and the file the server receives.
	 */
	private static final byte[] VOICE = "#!AMR\n watch says hello".getBytes(), RECORDED = "#!AMR\n parent".getBytes();
	private ServiceController<MService> service;

	@After
	public void stopService() {
		if (service != null)
			service.destroy();
	}

	/** Main started MService; it runs as the system would run it. */
	private void runService() {
		// Takes the service intent Main queued while it started up; the class assertion fails if
		// the last queued service is something other than MService.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MService.class.getName(), intent.getComponent().getClassName());
		// Flags 0 and start id 1, as for the first start of the service.
		service = Robolectric.buildService(MService.class, intent).create().startCommand(0, 1);
	}

	private ActivityController<Chat> openChat(Main main) {
		// Returns the controller rather than the activity so a test can later pause Chat and see
		// the chat-shown flag drop.
		click(main, R.id.btn_chat);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Chat.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Chat.class, intent).setup();
	}

	private static ListView list(Chat chat) {
		return (ListView) chat.findViewById(R.id.lv);
	}

	private static List<ChatMsgEntity> stored() {
		// Local rows for the selected watch and the signed-in user; the tests treat index 0 as the
		// first voice received and index 1 as the next.
		return new ChatMsgDao(RuntimeEnvironment.getApplication()).getChatMsgLists(AppData.GetInstance().getSelectDeviceId(), USER);
	}

	private JSONArray voicesOnServer() throws Exception {
		// Asks the server directly with the account's credentials, so assertions see what was
		// really uploaded rather than what the app shows.
		return server.call("GetVoiceList", "loginName", USER, "password", PWD, "deviceId",
				String.valueOf(AppData.GetInstance().getSelectDeviceId()), "voiceId", "0").getJSONArray("VoiceList");
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; (10, 10) only has to fall inside the talk button.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	@Test
	public void watchVoiceIsNotifiedListedClearsUnreadAndPlays() throws Exception {
		Main main = signIn();
		server.reportVoice(SERIAL, VOICE, 3);
		runService();
		// The unread count reaching 1 shows that MService polled the server and picked up the
		// queued voice.
		await(() -> AppData.GetInstance().getUnReadChat() == 1);
		Application app = RuntimeEnvironment.getApplication();
		List<Notification> notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(text(R.string.chat_msg), shadowOf(notes.get(0)).getContentText());
		// Feeds the notification's saved content intent to a fresh Main, which must forward to
		// Chat; the next started activity proves it did.
		Robolectric.buildActivity(Main.class, shadowOf(notes.get(0).contentIntent).getSavedIntent()).setup();
		assertEquals(Chat.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		Chat chat = openChat(main).get();
		// Opening Chat clears the unread counter at once, before any reply arrives.
		assertEquals(0, AppData.GetInstance().getUnReadChat());
		// Waits for both the row and the download: a file as long as VOICE means the whole voice
		// has been written.
		await(() -> list(chat).getCount() == 1 && new File(stored().get(0).getPath()).length() == VOICE.length);
		ChatMsgEntity msg = stored().get(0);
		assertArrayEquals(VOICE, Files.readAllBytes(new File(msg.getPath()).toPath()));
		// Source "0" marks a voice from the watch; the send test expects "1" for the parent's own
		// recording.
		assertEquals("0", msg.getSource());
		assertFalse(msg.isRead());
		View row = list(chat).getAdapter().getView(0, null, list(chat));
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_unread).getVisibility());

		// Registers the stored path with a 3000 ms duration so the shadow player has media info
		// for this data source when the app plays it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(msg.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// A one-element array lets the create listener hand out the shadow of whichever player the
		// app builds.
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		// Clicking the row must start that very file and mark the row read in the database.
		list(chat).performItemClick(row, 0, 0);
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		assertEquals(DataSource.toDataSource(msg.getPath()), player[0].getDataSource());
		assertTrue(stored().get(0).isRead());
	}

	@Test
	public void heldRecordingIsSentAndListedAfterAnEmptyList() throws Exception {
		Main main = signIn();
		Chat chat = openChat(main).get();
		// Chat stores the last voice id under "<deviceId>ChatLastID" in the "config" preferences;
		// the key appearing shows the empty first reply has been handled.
		String lastIdKey = AppData.GetInstance().getSelectDeviceId() + "ChatLastID";
		await(() -> chat.getSharedPreferences("config", Context.MODE_PRIVATE).contains(lastIdKey));
		assertEquals(0, list(chat).getCount());
		// An empty list raises no toast.
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		View talk = chat.findViewById(R.id.btn_talk);
		// The test writes the recording itself at this path, since nothing records sound here; the
		// asserts below show Chat deletes it and uploads exactly these bytes.
		File recording = new File(chat.getFilesDir(), "record.amr");
		touch(talk, MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_record).getVisibility());
		Files.write(recording.toPath(), RECORDED);
		// Advancing the main looper clock by 2 s makes the hold long enough to send; the server
		// then lists a Length of 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		touch(talk, MotionEvent.ACTION_UP);
		assertEquals(View.GONE, chat.findViewById(R.id.ll_record).getVisibility());
		assertFalse(recording.exists());

		await(() -> list(chat).getCount() == 1);
		JSONArray voices = voicesOnServer();
		assertEquals(1, voices.length());
		assertEquals("1", voices.getJSONObject(0).getString("Source"));
		assertEquals(2, voices.getJSONObject(0).getInt("Length"));
		// The uploaded file is reachable at VOICE_URL plus the listed Path.
		try (InputStream in = new URL(Contents.VOICE_URL + voices.getJSONObject(0).getString("Path")).openStream()) {
			assertArrayEquals(RECORDED, in.readAllBytes());
		}
		// The local row takes the VoiceId the server assigned.
		assertEquals(voices.getJSONObject(0).getString("VoiceId"), stored().get(0).getVoiceId());
		assertEquals("1", stored().get(0).getSource());
	}

	@Test
	public void shortOrCancelledRecordingIsDroppedUnsent() throws Exception {
		Main main = signIn();
		Chat chat = openChat(main).get();
		View talk = chat.findViewById(R.id.btn_talk);
		File recording = new File(chat.getFilesDir(), "record.amr");

		touch(talk, MotionEvent.ACTION_DOWN);
		Files.write(recording.toPath(), RECORDED);
		// Released with no time passed, so the recording counts as too short and its file is
		// deleted.
		touch(talk, MotionEvent.ACTION_UP);
		assertEquals(text(R.string.screens_chat_too_short), ShadowToast.getTextOfLatestToast());
		assertFalse(recording.exists());

		touch(talk, MotionEvent.ACTION_DOWN);
		Files.write(recording.toPath(), RECORDED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// A cancel drops the recording even after 2 s, long enough to send otherwise.
		touch(talk, MotionEvent.ACTION_CANCEL);
		assertEquals(View.GONE, chat.findViewById(R.id.ll_record).getVisibility());
		assertFalse(recording.exists());
		// Neither attempt reached the server.
		assertEquals(0, voicesOnServer().length());
	}

	@Test
	public void voiceArrivingWhileChatIsOpenComesThroughTheServiceBroadcast() throws Exception {
		Main main = signIn();
		// Queued before Chat opens, so Chat's own first load lists it without the service.
		server.reportVoice(SERIAL, VOICE, 3);
		ActivityController<Chat> controller = openChat(main);
		Chat chat = controller.get();
		await(() -> list(chat).getCount() == 1);

		int second = server.reportVoice(SERIAL, VOICE, 5);
		// The service now runs while Chat is shown and has to deliver the second voice to the open
		// screen.
		runService();
		await(() -> list(chat).getCount() == 2);
		assertEquals(String.valueOf(second), stored().get(1).getVoiceId());
		// The last id advances to the new voice, yet nothing counts as unread and no notification
		// is posted, because Chat is on screen.
		assertEquals(second, AppData.GetInstance().getChatLastID());
		assertEquals(0, AppData.GetInstance().getUnReadChat());
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		controller.pause();
		assertFalse(com.yw.utils.Application.getInstance().isChatShow());

		// An update of the watch's messages marks both and keeps each its own VoiceId.
		ChatMsgEntity read = new ChatMsgEntity();
		read.setRead(true);
		// An entity that only carries read=true, applied to the device id, sets the flag on every
		// row of that watch.
		new ChatMsgDao(app).updateChatMsg(String.valueOf(AppData.GetInstance().getSelectDeviceId()), read);
		assertTrue(stored().get(0).isRead() && stored().get(1).isRead());
		assertEquals(String.valueOf(second), stored().get(1).getVoiceId());
	}
}
