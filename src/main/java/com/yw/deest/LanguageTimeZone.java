/*
 * Lets the user pick a language and a UTC offset for the selected device on two wheel pickers, and
 * sends the choice to the server. initData fills three parallel lists: the language labels, the
 * offsets as they are shown, and the numeric offsets the server uses. getItem turns a shown string
 * into its list position, so one index can cross between the lists. On start the screen asks the
 * server for the current setting and scrolls both wheels to it. The wheel listeners keep
 * languageStr and timeZoneStr in step with scrolling, and the right button sends those two strings
 * back.
 */
package com.yw.deest;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.yw.utils.AppData;
import com.yw.utils.WebService;
import com.yw.views.MToast;
import com.yw.views.wheelview.adapters.AbstractWheelTextAdapter;
import com.yw.views.wheelview.views.OnWheelChangedListener;
import com.yw.views.wheelview.views.OnWheelScrollListener;
import com.yw.views.wheelview.views.WheelView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageTimeZone extends BaseActivity implements View.OnClickListener, WebService.WebServiceListener
{
	private LanguageTimeZone mContext;
	private WheelView wv_language;
	private WheelView wv_time_zone;

	private TextAdapter languageAdapter;
	private TextAdapter timeZoneAdapter;

	private ArrayList<String> languageArr;
	private ArrayList<String> timeZoneArr;

	/**
	 * Current selections as display text. They stay empty until the server reply or a wheel change
	 * fills them, and SetDeviceLanuageZone closes the screen without a request while either is
	 * empty.
	 */
	private String languageStr = "";
	private String timeZoneStr = "";

	/**
	 * Largest and smallest text sizes handed to both adapters.
	 */
	private int maxsize = 24;
	private int minsize = 14;

	// Server-side zone values, index-aligned with timeZoneArr
	private ArrayList<String> timeZoneStrs;
	
	/**
	 * Request ids given to WebService and matched in onWebServiceReceive to tell the two replies
	 * apart.
	 */
	private int _SetDeviceLanuageZone=0;
	private int _GetDeviceLanuageZone=1;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.language_time_zone);

		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);

		mContext = this;

		// Must run before the adapters are built, because they wrap languageArr and timeZoneArr.
		// With both strings still empty, getItem returns 0, so each wheel starts on its first
		// entry.
		initData();
		
		wv_language = (WheelView) findViewById(R.id.wv_language);
		wv_time_zone = (WheelView) findViewById(R.id.wv_time_zone);

		languageAdapter = new TextAdapter(mContext, languageArr, getItem(languageStr, languageArr), maxsize, minsize);
		wv_language.setVisibleItems(5);
		wv_language.setViewAdapter(languageAdapter);
		wv_language.addChangingListener(new OnWheelChangedListener()
		{
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				// Stores the new selection in languageStr, which SetDeviceLanuageZone later sends,
				// and restyles the item views so the selected one stands out.
				String currentText = (String) languageAdapter.getItemText(wheel.getCurrentItem());
				languageStr = currentText;
				setTextviewSize(currentText, languageAdapter);
			}
		});
		wv_language.addScrollingListener(new OnWheelScrollListener()
		{
			public void onScrollingStarted(WheelView wheel)
			{

			}

			public void onScrollingFinished(WheelView wheel)
			{
				// Only restyles; the changed listener has already stored the selection.
				String currentText = (String) languageAdapter.getItemText(wheel.getCurrentItem());
				setTextviewSize(currentText, languageAdapter);
			}
		});

		timeZoneAdapter = new TextAdapter(mContext, timeZoneArr, getItem(timeZoneStr, timeZoneArr), maxsize, minsize);
		wv_time_zone.setVisibleItems(5);
		wv_time_zone.setViewAdapter(timeZoneAdapter);
		wv_time_zone.addChangingListener(new OnWheelChangedListener()
		{
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				String currentText = (String) timeZoneAdapter.getItemText(wheel.getCurrentItem());
				timeZoneStr = currentText;
				setTextviewSize(currentText, timeZoneAdapter);
			}
		});
		wv_time_zone.addScrollingListener(new OnWheelScrollListener()
		{
			public void onScrollingStarted(WheelView wheel)
			{

			}

			public void onScrollingFinished(WheelView wheel)
			{
				String currentText = (String) timeZoneAdapter.getItemText(wheel.getCurrentItem());
				setTextviewSize(currentText, timeZoneAdapter);
			}
		});
		
		// Called last so the wheels exist when the reply sets their current items.
		GetDeviceLanuageZone();
	}

	private void initData()
	{
		languageArr = new ArrayList<String>();
		languageArr.add(getResources().getString(R.string.english));
		languageArr.add(getResources().getString(R.string.simplified_Chinese));
		languageArr.add(getResources().getString(R.string.Portugal));
		languageArr.add(getResources().getString(R.string.Spain));
		languageArr.add(getResources().getString(R.string.German));
		languageArr.add(getResources().getString(R.string.Vietnamese));
		languageArr.add(getResources().getString(R.string.Turkish));

		// timeZoneArr and timeZoneStrs must keep the same length and order, 34 entries each:
		// position i in one is the same offset as position i in the other, e.g. index 23 is
		// "+05:45" and "5.75".
		timeZoneArr = new ArrayList<String>();
		timeZoneArr.add("-12:00");
		timeZoneArr.add("-11:00");
		timeZoneArr.add("-10:00");
		timeZoneArr.add("-09:00");
		timeZoneArr.add("-08:00");
		timeZoneArr.add("-07:00");
		timeZoneArr.add("-06:00");
		timeZoneArr.add("-05:00");
		timeZoneArr.add("-04:30");
		timeZoneArr.add("-04:00");
		timeZoneArr.add("-03:30");
		timeZoneArr.add("-03:00");
		timeZoneArr.add("-02:00");
		timeZoneArr.add("-01:00");
		timeZoneArr.add("00:00");
		timeZoneArr.add("+01:00");
		timeZoneArr.add("+02:00");
		timeZoneArr.add("+03:00");
		timeZoneArr.add("+03:30");
		timeZoneArr.add("+04:00");
		timeZoneArr.add("+04:30");
		timeZoneArr.add("+05:00");
		timeZoneArr.add("+05:30");
		timeZoneArr.add("+05:45");
		timeZoneArr.add("+06:00");
		timeZoneArr.add("+06:30");
		timeZoneArr.add("+07:00");
		timeZoneArr.add("+08:00");
		timeZoneArr.add("+09:00");
		timeZoneArr.add("+09:30");
		timeZoneArr.add("+10:00");
		timeZoneArr.add("+11:00");
		timeZoneArr.add("+12:00");
		timeZoneArr.add("+13:00");
		
		timeZoneStrs = new ArrayList<String>();
		timeZoneStrs.add("-12");
		timeZoneStrs.add("-11");
		timeZoneStrs.add("-10");
		timeZoneStrs.add("-9");
		timeZoneStrs.add("-8");
		timeZoneStrs.add("-7");
		timeZoneStrs.add("-6");
		timeZoneStrs.add("-5");
		timeZoneStrs.add("-4.5");
		timeZoneStrs.add("-4");
		timeZoneStrs.add("-3.5");
		timeZoneStrs.add("-3");
		timeZoneStrs.add("-2");
		timeZoneStrs.add("-1");
		timeZoneStrs.add("0");
		timeZoneStrs.add("1");
		timeZoneStrs.add("2");
		timeZoneStrs.add("3");
		timeZoneStrs.add("3.5");
		timeZoneStrs.add("4");
		timeZoneStrs.add("4.5");
		timeZoneStrs.add("5");
		timeZoneStrs.add("5.5");
		timeZoneStrs.add("5.75");
		timeZoneStrs.add("6");
		timeZoneStrs.add("6.5");
		timeZoneStrs.add("7");
		timeZoneStrs.add("8");
		timeZoneStrs.add("9");
		timeZoneStrs.add("9.5");
		timeZoneStrs.add("10");
		timeZoneStrs.add("11");
		timeZoneStrs.add("12");
		timeZoneStrs.add("13");
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			SetDeviceLanuageZone();
			break;
		default:
			break;
		}
	}

	/**
	 * Compares each item view's text with the selected text: a match gets 24dip orange and every
	 * other view gets 14dip black.
	 */
	public void setTextviewSize(String curriteItemText, TextAdapter adapter)
	{
		ArrayList<View> arrayList = adapter.getTestViews();
		int size = arrayList.size();
		String currentText;
		for (int i = 0; i < size; i++)
		{
			TextView textvew = (TextView) arrayList.get(i);
			currentText = textvew.getText().toString();
			if (curriteItemText.equals(currentText))
			{
				textvew.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
				textvew.setTextColor(Color.rgb(251, 170, 49));
			}
			else
			{
				textvew.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				textvew.setTextColor(Color.rgb(0, 0, 0));
			}
		}
	}

	/**
	 * Linear search for the first entry equal to itemText; index counts the misses, so it equals
	 * the match position when the loop breaks. Without a match, including an empty string, the
	 * result is 0, e.g. getItem("+05:45", timeZoneArr) is 23 and getItem("", languageArr) is 0.
	 */
	public int getItem(String itemText, ArrayList<String> arr)
	{
		int size = arr.size();
		boolean notFound = true;
		int index = 0;
		for (int i = 0; i < size; i++)
		{
			if (itemText.equals(arr.get(i)))
			{
				notFound = false;
				break;
			}
			index = index + 1;
		}
		if (notFound)
		{
			itemText = arr.get(0);
			index = 0;
		}
		return index;
	}

	private void SetDeviceLanuageZone()
	{
		if(TextUtils.isEmpty(languageStr) || TextUtils.isEmpty(timeZoneStr))
		{
			finish();
			return;
		}
		
		// Language goes as its position in languageArr, and the zone goes as the server value at
		// the same position in timeZoneStrs, e.g. "+05:30" sits at 22 and is sent as "5.5".
		WebService ws = new WebService(mContext, _SetDeviceLanuageZone, true, "SetDeviceLanuageZone");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		property.put("lanuage", String.valueOf(getItem(languageStr, languageArr)));
		property.put("zone", timeZoneStrs.get(getItem(timeZoneStr, timeZoneArr)));

		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}

	private void GetDeviceLanuageZone()
	{
		WebService ws = new WebService(mContext, _GetDeviceLanuageZone, true, "GetDeviceLanuageZone");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(result);
			// Code 1 shows the server message and closes the screen; any other code shows the
			// message and leaves the screen open for another try.
			if (id == _SetDeviceLanuageZone)
			{
				int code = jsonObject.getInt("Code");
				if (code == 1)
				{
					MToast.makeText(jsonObject.getString("Message")).show();
					finish();
				}
				else
				{
					MToast.makeText(jsonObject.getString("Message")).show();
				}
			}
			else if(id==_GetDeviceLanuageZone)
			{
				// The language part is used directly as a languageArr position; the zone part is
				// looked up in timeZoneStrs and mapped to its display string, e.g. "1,8" gives the
				// second language and "+08:00" at index 27. A zone value that is not in the list
				// falls back to index 0, "-12:00".
				int code = jsonObject.getInt("Code");
				if (code == 1)
				{
					// "LanguageZone" is "<language index>,<zone value>"
					languageStr = languageArr.get(Integer.valueOf(jsonObject.getString("LanguageZone").split(",")[0]));
					timeZoneStr = timeZoneArr.get(getItem(jsonObject.getString("LanguageZone").split(",")[1],timeZoneStrs));
					
					// Moves both wheels to the received values; getItem recovers the positions
					// from the display strings.
					wv_language.setCurrentItem(getItem(languageStr, languageArr));
					wv_time_zone.setCurrentItem(getItem(timeZoneStr, timeZoneArr));
				}
				else
				{
					MToast.makeText(jsonObject.getString("Message")).show();
				}
			}
		}
		catch (JSONException e)
		{
			// Unparsable replies and missing keys are only logged; the screen stays as it is.
			e.printStackTrace();
		}
	}

	/**
	 * Wheel adapter over a string list. It draws each item with the dialog_wheelview_item layout,
	 * puts the text in the tempValue view, and passes currentItem, maxsize and minsize to the base
	 * class.
	 */
	private class TextAdapter extends AbstractWheelTextAdapter
	{
		ArrayList<String> list;

		protected TextAdapter(Context context, ArrayList<String> list, int currentItem, int maxsize, int minsize)
		{
			super(context, R.layout.dialog_wheelview_item, 0, currentItem, maxsize, minsize);
			this.list = list;
			setItemTextResource(R.id.tempValue);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent)
		{
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount()
		{
			return list.size();
		}

		@Override
		protected CharSequence getItemText(int index)
		{
			// Concatenating "" turns the entry into a String, so a null entry shows as "null".
			return list.get(index) + "";
		}
	}
}
