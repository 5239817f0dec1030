/*
 * Lets the user pick a relationship from a fixed list of string resources or type one in. The
 * choice goes back to the caller in the "relation" extra with RESULT_OK. The back button finishes
 * without setting a result.
 */
package com.yw.deest;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

public class BabyRelationEdit extends BaseActivity implements View.OnClickListener {
	private EditText et_relation;
	private String[] relations;
	private int[] relationID = {R.string.father, R.string.mother,
			R.string.grandfather, R.string.grandmother, R.string.uncle,
			R.string.aunt};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.baby_relation_edit);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_finish).setOnClickListener(this);
		et_relation = (EditText) findViewById(R.id.et_relation);
		// Strings are resolved in relationID order, so a list position indexes both arrays alike.
		relations = new String[relationID.length];
		for (int i = 0; i < relationID.length; i++) {
			relations[i] = getResources().getString(relationID[i]);
		}
		ListView lv = (ListView) findViewById(R.id.lv);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, relations));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A list pick returns at once, ignoring whatever is typed in the field.
				back(relations[position]);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_finish:
			String relation = et_relation.getText().toString().trim();
			// Typed text is trimmed, and empty input leaves the screen open.
			if (!TextUtils.isEmpty(relation)) {
				back(relation);
			}
			break;
		}
	}

	private void back(String relation) {
		Intent intent = new Intent();
		intent.putExtra("relation", relation);
		// The result is set before finish() so the caller receives it.
		setResult(RESULT_OK, intent);
		finish();
	}
}
