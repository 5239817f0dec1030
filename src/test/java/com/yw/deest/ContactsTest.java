/*
 * Tests the watch's phone book screens: Contacts with its family tab (SOS entries written
 * "relation,phone") and its other tab (PHB entries written "phone,relation"), plus the edit,
 * invite and add screens it opens. open() seeds numbers straight on the server, signs in, opens
 * Contacts from Main and waits until AppData holds the contacts text. Changes then go through the
 * screens, and handBack passes each finished screen's result to Contacts with receiveResult.
 * Assertions read the server's GetPhoneNum fields and the rendered list rows.
 */
package com.yw.deest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.yw.utils.AppData;
import com.yw.utils.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ContactsTest extends AppTestCase {

	/**
	 * Set by open() right after sign-in; stored() sends it with every call, so stored() is only
	 * usable once open() has run.
	 */
	private int watchId;

	/** Signs in, stores the given family ("relation,phone") and other ("phone,relation") numbers, opens Contacts from the drawer. */
	private Contacts open(String[] family, String... others) throws Exception {
		Main main = signIn();
		watchId = AppData.GetInstance().getSelectDeviceId();
		for (String sos : family)
			assertEquals(1, stored("SOSPhone", "SOS", sos, "editType", "0").getInt("Code"));
		for (String phb : others)
			assertEquals(1, stored("PHBContent", "PHB", phb, "editType", "0").getInt("Code"));
		click(main, R.id.ll_info_contact);
		Contacts contacts = next(Contacts.class);
		// Contacts loads its list from the server; a non-empty contacts string in AppData shows
		// the reply has arrived.
		await(() -> AppData.GetInstance().getContacts().length() > 0);
		return contacts;
	}

	private JSONObject stored(String method, String... params) {
		// Prepends the six credential and device values to the method's own pairs;
		// stored("GetPhoneNum") sends just those six.
		String[] all = new String[params.length + 6];
		System.arraycopy(new String[] {"loginName", USER, "password", PWD, "deviceId", String.valueOf(watchId)}, 0, all, 0, 6);
		System.arraycopy(params, 0, all, 6, params.length);
		return server.call(method, all);
	}

	private static ListView list(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.lv);
		// Idles the main looper so pending adapter and layout updates land before rows are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return lv;
	}

	private static String rowText(Activity a, int row, int id) {
		// getChildAt counts only laid-out rows, which covers every row of the short lists these
		// tests build.
		return ((TextView) list(a).getChildAt(row).findViewById(id)).getText().toString();
	}

	private static void tapRow(Activity a, int row) {
		ListView lv = list(a);
		lv.performItemClick(lv.getChildAt(row), row, row);
	}

	/** Hands the edit screen's result back to Contacts, as the system does when it finishes. */
	private static void handBack(Contacts contacts, Activity screen) throws Exception {
		// Snapshots the contacts text once the screen has finished, delivers its result, then
		// waits for the text to change, which means Contacts reloaded; a result that leaves the
		// server's list unchanged would time out here.
		await(() -> screen.isFinishing());
		String before = AppData.GetInstance().getContacts();
		shadowOf(contacts).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
		await(() -> !AppData.GetInstance().getContacts().equals(before));
	}

	private static void confirm() {
		// The latest dialog is the confirmation raised by the delete button.
		Dialog dialog = ShadowDialog.getLatestDialog();
		click(dialog.getWindow().getDecorView(), R.id.btn_OK);
	}

	@Test
	public void listsBothTabsAndMarksMe() throws Exception {
		// The mother's number equals USER, so its row carries the "me" label; rows follow the
		// entry order, not the relation number.
		Contacts contacts = open(new String[] {"2," + USER, "1,555"}, "777,Coach", "888,Aunt May");
		// Two family rows plus a third row that holds the add button.
		await(() -> list(contacts).getChildCount() == 3);
		assertEquals(text(R.string.mother), rowText(contacts, 0, R.id.tv_relation));
		assertEquals(text(R.string.lbl_me), rowText(contacts, 0, R.id.tv_me));
		assertEquals("555", rowText(contacts, 1, R.id.tv_phone));
		assertEquals(text(R.string.father), rowText(contacts, 1, R.id.tv_relation));
		assertEquals("", rowText(contacts, 1, R.id.tv_me));
		// cb_title switches to the other tab, whose rows show the label where family rows show the
		// relation.
		click(contacts, R.id.cb_title);
		assertEquals(3, list(contacts).getChildCount());
		assertEquals("Coach", rowText(contacts, 0, R.id.tv_relation));
		assertEquals("888", rowText(contacts, 1, R.id.tv_phone));
		assertEquals("Aunt May", rowText(contacts, 1, R.id.tv_relation));
	}

	@Test
	public void familyNumberIsEditedThenDeleted() throws Exception {
		Contacts contacts = open(new String[] {"1,555", "3,666"});
		tapRow(contacts, 1);
		ContactsFamilyEdit edit = next(ContactsFamilyEdit.class);
		assertEquals(text(R.string.grandfather), ((TextView) edit.findViewById(R.id.tv_relation)).getText().toString());
		type(edit, R.id.et_phone, "667");
		click(edit, R.id.btn_finish);
		handBack(contacts, edit);
		// The edited second row is written back to the second slot, PhoneNum2.
		assertEquals("667", stored("GetPhoneNum").getString("PhoneNum2"));
		assertEquals("667", rowText(contacts, 1, R.id.tv_phone));

		tapRow(contacts, 0);
		ContactsFamilyEdit del = next(ContactsFamilyEdit.class);
		click(del, R.id.btn_del);
		confirm();
		handBack(contacts, del);
		// Deleting the first row empties slot 1, and the grandfather row moves to the top above
		// the add row.
		assertEquals("", stored("GetPhoneNum").getString("PhoneNum1"));
		assertEquals(2, list(contacts).getChildCount());
		assertEquals(text(R.string.grandfather), rowText(contacts, 0, R.id.tv_relation));
	}

	@Test
	public void inviteAddsAFamilyNumberAndAFourthIsRefused() throws Exception {
		Contacts contacts = open(new String[] {"1,555", "2,556"});
		// Child 2 is the add row, since two family numbers are seeded; the view is reused after
		// the list fills.
		View add = list(contacts).getChildAt(2);
		click(add, R.id.btn_add);
		ContactsInvite invite = next(ContactsInvite.class);
		type(invite, R.id.et_phone, "999");
		// A third number added on the server behind the screen's back fills the family list, so
		// the invite is refused with change_fail and stays open.
		stored("SOSPhone", "SOS", "3,557", "editType", "0");
		click(invite, R.id.btn_finish);
		awaitToast(R.string.change_fail);
		assertFalse(invite.isFinishing());
		// editType 1 with the same entry removes it again and frees the slot.
		stored("SOSPhone", "SOS", "3,557", "editType", "1");
		ShadowDialog.reset();
		type(invite, R.id.et_phone, " ");
		click(invite, R.id.btn_finish);
		// A blank phone is rejected before anything is sent, so no dialog appears.
		assertNull("sent", ShadowDialog.getLatestDialog());
		((RadioGroup) invite.findViewById(R.id.rg)).getChildAt(5).performClick();
		type(invite, R.id.et_phone, "777");
		click(invite, R.id.btn_finish);
		handBack(contacts, invite);
		// The sixth radio button is stored as relation "6" in the third slot and shown as aunt.
		assertEquals("6", stored("GetPhoneNum").getString("PhoneName3"));
		assertEquals(text(R.string.aunt), rowText(contacts, 2, R.id.tv_relation));
		assertEquals(3, list(contacts).getChildCount());
		// With three family numbers the add button is gone from the list.
		assertNull(list(contacts).getChildAt(2).findViewById(R.id.btn_add));
		// The detached add view still answers a click, but only with family_max, and starts no
		// screen.
		click(add, R.id.btn_add);
		assertEquals(text(R.string.family_max), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void otherNumberIsAddedEditedAndDeleted() throws Exception {
		Contacts contacts = open(new String[0]);
		click(contacts, R.id.cb_title);
		click(list(contacts).getChildAt(0), R.id.btn_add);
		ContactsOtherAdd add = next(ContactsOtherAdd.class);
		// A comma is refused because other entries are stored comma-joined as "phone,relation",
		// e.g. "777,Coach".
		type(add, R.id.et_relation, "Co,ach");
		type(add, R.id.et_phone, "777");
		click(add, R.id.btn_finish);
		assertEquals(text(R.string.illegal_characters), ShadowToast.getTextOfLatestToast());
		type(add, R.id.et_relation, "Coach");
		click(add, R.id.btn_finish);
		handBack(contacts, add);
		assertEquals("777,Coach", stored("GetPhoneNum").getString("CellPhone"));
		assertEquals("Coach", rowText(contacts, 0, R.id.tv_relation));

		tapRow(contacts, 0);
		ContactsOtherEdit edit = next(ContactsOtherEdit.class);
		type(edit, R.id.et_relation, "Tr-ainer");
		click(edit, R.id.btn_finish);
		assertEquals(text(R.string.illegal_characters), ShadowToast.getTextOfLatestToast());
		type(edit, R.id.et_relation, "Trainer");
		type(edit, R.id.et_phone, "778");
		click(edit, R.id.btn_finish);
		handBack(contacts, edit);
		assertEquals("778,Trainer", stored("GetPhoneNum").getString("CellPhone"));
		assertEquals("778", rowText(contacts, 0, R.id.tv_phone));

		tapRow(contacts, 0);
		ContactsOtherEdit del = next(ContactsOtherEdit.class);
		click(del, R.id.btn_del);
		confirm();
		handBack(contacts, del);
		assertEquals("", stored("GetPhoneNum").getString("CellPhone"));
		assertEquals(1, list(contacts).getChildCount());
	}

	@Test
	public void editScreensReadTheStoredListAfterARestart() throws Exception {
		Contacts contacts = open(new String[] {"4,555"}, "777,Coach");
		tapRow(contacts, 0);
		// the process restarts while the edit screen is open: Application's lists are gone
		Application.getInstance().setFamilyList(null);
		Application.getInstance().setOtherList(null);
		ContactsFamilyEdit family = next(ContactsFamilyEdit.class);
		assertEquals("555", ((TextView) family.findViewById(R.id.et_phone)).getText().toString());
		assertEquals(text(R.string.grandmother), ((TextView) family.findViewById(R.id.tv_relation)).getText().toString());
		click(contacts, R.id.cb_title);
		tapRow(contacts, 0);
		ContactsOtherEdit other = next(ContactsOtherEdit.class);
		assertEquals("Coach", ((TextView) other.findViewById(R.id.et_relation)).getText().toString());
	}

	@Test
	public void finishInTheSignUpChainOpensMain() throws Exception {
		signIn();
		// isRegist marks the sign-up chain; in it Contacts shows a finish button that leads to
		// Main.
		BabyInvite invite = Robolectric.buildActivity(BabyInvite.class, new Intent().putExtra("isRegist", true)).setup().get();
		click(invite, R.id.btn_add);
		Contacts contacts = next(Contacts.class);
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.btn_finish).getVisibility());
		click(contacts, R.id.btn_finish);
		await(() -> contacts.isFinishing());
		next(Main.class);
	}
}
