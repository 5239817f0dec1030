package com.yw.deest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.yw.utils.AppData;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Forgot password, change password and adding a second watch from the drawer. */
public class AccountTest extends AppTestCase {

	private static String shown(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void forgotPasswordAsksTheServerForTheNumberTyped() throws Exception {
		server.addAccount(USER, PWD);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		click(login, R.id.tv_forget_pwd);
		ForgetPwd forget = next(ForgetPwd.class);
		click(forget, R.id.btn_send);
		assertEquals(text(R.string.phoneNum_null), ShadowToast.getTextOfLatestToast());
		assertNull("no request", ShadowDialog.getLatestDialog());

		type(forget, R.id.et_login_name, "13800000002");
		click(forget, R.id.btn_send);
		awaitToast(R.string.screens_forget_fail);
		assertFalse(forget.isFinishing());

		type(forget, R.id.et_login_name, USER);
		click(forget, R.id.btn_send);
		awaitToast(R.string.screens_forget_success);
		assertEquals(Collections.singletonList(USER), server.passwordRequests());
	}

	private void changePwd(ChangePwd screen, String old, String pwd, String again) {
		type(screen, R.id.et_old_pwd, old);
		type(screen, R.id.et_new_pwd, pwd);
		type(screen, R.id.et_new_pwd_b, again);
		click(screen, R.id.btn_finish);
	}

	@Test
	public void changePasswordStoresTheNewOneOnlyWhenTheOldOneIsRight() throws Exception {
		Main main = signIn();
		click(main, R.id.ll_info_change_pwd);
		ChangePwd screen = next(ChangePwd.class);
		changePwd(screen, PWD, "", "");
		assertEquals(text(R.string.pwd_not_null), ShadowToast.getTextOfLatestToast());
		changePwd(screen, PWD, "new1", "new2");
		assertEquals(text(R.string.pwd_input_fail), ShadowToast.getTextOfLatestToast());
		changePwd(screen, "wrong", "new1", "new1");
		awaitToast(R.string.screens_old_pwd_wrong);
		assertEquals(PWD, AppData.GetInstance().getPwd());

		changePwd(screen, PWD, "new1", "new1");
		await(() -> screen.isFinishing());
		assertEquals("new1", AppData.GetInstance().getPwd());
		assertEquals(1, server.call("Login", "loginName", USER, "password", "new1").getInt("Code"));
	}

	@Test
	public void addDeviceFromTheDrawerSelectsTheNewWatchInMain() throws Exception {
		Main main = signIn();
		int second = server.addWatch("860000000000002", "13900000008");
		click(main, R.id.ll_info_add);
		AddDevice add = next(AddDevice.class);
		type(add, R.id.et_serial, "860000000000009");
		click(add, R.id.btn_finish);
		awaitToast(R.string.add_fail);
		assertFalse(add.isFinishing());

		type(add, R.id.et_serial, "860000000000002");
		click(add, R.id.btn_finish);
		await(() -> add.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(second, AppData.GetInstance().getSelectDeviceId());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		assertEquals("13900000008", shown(main, R.id.tv_phone));
		assertTrue(AppData.GetInstance().getDeviceList().contains("860000000000002"));
	}
}
