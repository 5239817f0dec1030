/*
 * Drives the watch-profile screens under Robolectric against the test backend and checks both what
 * each screen shows and what the backend stored. The first test runs sign-up from Login through
 * Regist, AddDevice, BabyEdit, Baby and BabyInvite to Main. The second checks that a login with no
 * watch leads to AddDevice in sign-up mode. The third edits the profile from Main, including the
 * birthday wheels and a custom relation. The helper relation runs the relation screen and hands
 * its result to BabyEdit, and watch reads the selected watch's record back from the backend.
 */
package com.yw.deest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.utils.AppData;
import com.yw.views.wheelview.views.WheelView;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The sign-up chain, the watch's profile (Baby, BabyEdit), its relation and birthday pickers. */
public class WatchProfileTest extends AppTestCase {

	private static String shown(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens BabyRelationEdit from BabyEdit's relation row, lets pick run on it and hands its result back. */
	private static void relation(BabyEdit edit, Consumer<BabyRelationEdit> pick) {
		click(edit, R.id.ll_relation);
		// The intent is read before next(...) takes the screen, because receiveResult is matched
		// against the intent that started the screen for a result.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		BabyRelationEdit screen = next(BabyRelationEdit.class);
		pick.accept(screen);
		// The pick must have ended the screen, so the result code and intent read next are the
		// ones it set.
		assertTrue(screen.isFinishing());
		// Robolectric does not pass results between activities by itself, so the relation screen's
		// result is delivered to BabyEdit here.
		shadowOf(edit).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/**
	 * Asked fresh on each call, so each assertion sees what the backend holds after the screens'
	 * requests.
	 */
	private JSONObject watch() throws Exception {
		return server.call("GetDeviceInfo", "loginName", USER, "password", PWD, "deviceId",
				String.valueOf(AppData.GetInstance().getSelectDeviceId()));
	}

	@Test
	public void signUpChainRunsFromRegisterToMain() throws Exception {
		// Only the watch is registered beforehand; the account is made through the Regist screen
		// below.
		server.addWatch(SERIAL, WATCH_PHONE);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		click(login, R.id.tv_reg);
		Regist regist = next(Regist.class);
		type(regist, R.id.et_login_name, USER);
		type(regist, R.id.et_password_a, PWD);
		type(regist, R.id.et_password_b, PWD);
		click(regist, R.id.btn_reg);
		// The button's effect is not immediate, so the test waits until Regist is finishing before
		// it takes the screen Regist started.
		await(() -> regist.isFinishing());

		AddDevice add = next(AddDevice.class);
		type(add, R.id.et_serial, SERIAL);
		click(add, R.id.btn_finish);
		await(() -> add.isFinishing());

		BabyEdit edit = next(BabyEdit.class);
		type(edit, R.id.et_name, "Lily");
		type(edit, R.id.et_height, "110");
		type(edit, R.id.et_weight, "20");
		// Item 1 of the relation list must be the mother entry, as the assertion that follows
		// checks against R.string.mother.
		relation(edit, screen -> shadowOf((ListView) screen.findViewById(R.id.lv)).performItemClick(1));
		assertEquals(text(R.string.mother), shown(edit, R.id.tv_relation));
		click(edit, R.id.btn_finish);

		// BabyEdit is not awaited here; instead the test waits until the save has started another
		// activity, which must be Baby.
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Baby baby = next(Baby.class);
		assertEquals("Lily", shown(baby, R.id.tv_name));
		assertEquals(text(R.string.mother), shown(baby, R.id.tv_relation));
		assertEquals("Lily", watch().getString("DeviceName"));
		assertEquals(text(R.string.mother), watch().getString("Relation"));

		click(baby, R.id.btn_next);
		BabyInvite invite = next(BabyInvite.class);
		assertEquals("Lily", shown(invite, R.id.tv_name));
		click(invite, R.id.btn_wait);
		await(() -> invite.isFinishing());
		Main main = next(Main.class);
		assertEquals("Lily", shown(main, R.id.tv_name));
		assertEquals(WATCH_PHONE, shown(main, R.id.tv_phone));
		// Once Main is shown, Login, BabyEdit and Baby must all be finishing too, not only the
		// screens that were awaited.
		assertTrue(login.isFinishing());
		assertTrue(edit.isFinishing());
		assertTrue(baby.isFinishing());
	}

	@Test
	public void loginWithoutAWatchOffersAddDeviceInTheSignUpChain() throws Exception {
		// The account exists but has no watch, which is what makes the login show the device_null
		// dialog.
		server.addAccount(USER, PWD);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.et_login_name, USER);
		type(login, R.id.et_password, PWD);
		click(login, R.id.btn_login);
		// The latest dialog counts only once it has btn_OK, so a dialog without that button does
		// not end the wait.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(text(R.string.device_null), ((TextView) dialog.findViewById(R.id.tv)).getText().toString());
		click(dialog.getWindow().getDecorView(), R.id.btn_OK);
		assertTrue(next(AddDevice.class).getIntent().getBooleanExtra("isRegist", false));
	}

	@Test
	public void babyProfileFromMainShowsWhatBabyEditSaved() throws Exception {
		Main main = signIn();
		click(main, R.id.iv_head);
		Baby baby = next(Baby.class);
		// No name has been saved yet, so Baby shows the serial as the watch's name.
		assertEquals(SERIAL, shown(baby, R.id.tv_name));
		assertEquals(WATCH_PHONE, shown(baby, R.id.tv_phone));
		// btn_next leads on through sign-up and must stay hidden when Baby is opened from Main.
		assertEquals(View.GONE, baby.findViewById(R.id.btn_next).getVisibility());

		click(baby, R.id.btn_right);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		BabyEdit edit = next(BabyEdit.class);
		click(edit, R.id.btn_left);
		// After leaving BabyEdit with btn_left, a cancelled result is handed to Baby, and the
		// shown name must not change.
		shadowOf(baby).receiveResult(opened, Activity.RESULT_CANCELED, null);
		assertEquals(SERIAL, shown(baby, R.id.tv_name));

		click(baby, R.id.btn_right);
		opened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		BabyEdit edit2 = next(BabyEdit.class);
		type(edit2, R.id.et_name, "Tom");
		// rbtn_a is the boy choice, which the last assertions expect back as lbl_boy and as Gender
		// "1".
		edit2.findViewById(R.id.rbtn_a).performClick();
		click(edit2, R.id.ll_birthday);
		Dialog date = ShadowDialog.getLatestDialog();
		WheelView year = (WheelView) date.findViewById(R.id.wv_year), month = (WheelView) date.findViewById(R.id.wv_month),
				day = (WheelView) date.findViewById(R.id.wv_day);
		// Year items count from 1900, so item 112 is 2012.
		year.setCurrentItem(2012 - 1900);
		// Day item 30 is the 31st. The day is set before the month, so moving the month to item 1
		// (February) must bring the day down to the 29th, the last day of February in the leap
		// year 2012.
		day.setCurrentItem(30);
		month.setCurrentItem(1);
		click(date.getWindow().getDecorView(), R.id.btn_sure);
		// Month and day are shown without zero padding.
		assertEquals("2012/2/29", shown(edit2, R.id.tv_birthday));
		click(edit2, R.id.ll_birthday);
		date = ShadowDialog.getLatestDialog();
		// Reopened, the wheels start at the saved date: day item 28 is the 29th.
		assertEquals(2012 - 1900, ((WheelView) date.findViewById(R.id.wv_year)).getCurrentItem());
		assertEquals(28, ((WheelView) date.findViewById(R.id.wv_day)).getCurrentItem());
		click(date.getWindow().getDecorView(), R.id.btn_cancel);
		assertEquals("2012/2/29", shown(edit2, R.id.tv_birthday));

		relation(edit2, screen -> {
			// An empty relation is refused: the screen stays open until a name is typed.
			click(screen, R.id.btn_finish);
			assertFalse(screen.isFinishing());
			type(screen, R.id.et_relation, "Neighbour");
			click(screen, R.id.btn_finish);
		});
		assertEquals("Neighbour", shown(edit2, R.id.tv_relation));
		click(edit2, R.id.btn_finish);
		await(() -> edit2.isFinishing());
		// As in relation, BabyEdit's result is passed to Baby, using the intent that opened
		// BabyEdit.
		shadowOf(baby).receiveResult(opened, shadowOf(edit2).getResultCode(), shadowOf(edit2).getResultIntent());
		assertEquals("Tom", shown(baby, R.id.tv_name));
		assertEquals(text(R.string.lbl_boy), shown(baby, R.id.tv_gender));
		assertEquals("2012/2/29", shown(baby, R.id.tv_birthday));
		assertEquals("Neighbour", shown(baby, R.id.tv_relation));
		JSONObject stored = watch();
		assertEquals("Tom", stored.getString("DeviceName"));
		assertEquals("2012/2/29", stored.getString("Birthday"));
		assertEquals("1", stored.getString("Gender"));
	}
}
