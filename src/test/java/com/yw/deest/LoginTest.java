/*
 * Robolectric tests for Login and Regist against the `server` from AppTestCase. A sign-in stores
 * the watch it selects and the login name, and a wrong password or an empty name leaves Login open
 * with a toast. Registration opens AddDevice, marked as coming from registration, with an account
 * that can then sign in.
 */
package com.yw.deest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.yw.utils.AppData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {

	@Test
	public void signInOpensMainWithTheWatchSelected() throws Exception {
		Main main = signIn();
		// The first device in the server's list is the one selected.
		int deviceId = server.call("GetDeviceList", "loginName", USER, "password", PWD).getJSONArray("DeviceList").getJSONObject(0).getInt("DeviceId");
		assertEquals(deviceId, AppData.GetInstance().getSelectDeviceId());
		assertEquals(USER, AppData.GetInstance().getLoginName());
		assertFalse(main.isFinishing());
	}

	@Test
	public void wrongPasswordOrEmptyNameKeepsLoginOpen() throws Exception {
		server.addAccount(USER, PWD);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.et_login_name, USER);
		type(login, R.id.et_password, "wrong");
		// Show password keeps a text field, now with the password in view.
		login.findViewById(R.id.cb_show_pass).performClick();
		EditText pwd = (EditText) login.findViewById(R.id.et_password);
		// Only the class bits are compared, since other input-type flags may be set.
		assertEquals(InputType.TYPE_CLASS_TEXT, pwd.getInputType() & InputType.TYPE_MASK_CLASS);
		assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		// The server refuses the wrong password, so the toast arrives only after a wait.
		click(login, R.id.btn_login);
		awaitToast(R.string.login_fail);

		ShadowToast.reset();
		// An empty name is refused at once, with no wait and no activity started.
		type(login, R.id.et_login_name, "");
		type(login, R.id.et_password, PWD);
		click(login, R.id.btn_login);
		assertEquals(text(R.string.phoneNum_null), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * Opens Regist from Login's link, fills the name and both password fields, and taps register.
	 */
	private Regist register(String name, String pwd, String repeated) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		click(login, R.id.tv_reg);
		Regist regist = next(Regist.class);
		type(regist, R.id.et_login_name, name);
		type(regist, R.id.et_password_a, pwd);
		type(regist, R.id.et_password_b, repeated);
		click(regist, R.id.btn_reg);
		return regist;
	}

	@Test
	public void registerOpensAddDeviceAndTheAccountSignsIn() throws Exception {
		Regist regist = register(USER, PWD, PWD);
		await(() -> regist.isFinishing());
		AddDevice addDevice = next(AddDevice.class);
		assertTrue(addDevice.getIntent().getBooleanExtra("isRegist", false));
		// Code 1 from Login shows that the account now exists.
		assertEquals(1, server.call("Login", "loginName", USER, "password", PWD).getInt("Code"));
	}

	@Test
	public void registerRefusesDifferentPasswordsAndATakenName() throws Exception {
		// Different passwords are refused locally, with an immediate toast.
		Regist regist = register(USER, PWD, PWD + "x");
		assertEquals(text(R.string.pwd_input_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(regist.isFinishing());

		// Once the name exists on the server, registration fails there and Regist stays open.
		server.addAccount(USER, PWD);
		type(regist, R.id.et_password_b, PWD);
		click(regist, R.id.btn_reg);
		awaitToast(R.string.reg_fail);
		assertFalse(regist.isFinishing());
	}
}
