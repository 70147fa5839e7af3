/*
 * Edits one value in a single text field. onCreate reads the login, index and value extras. One
 * button finishes with no result; the other returns the edited text with RESULT_OK and the same
 * index.
 */
package com.ralrenia.limitimadvance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * 简历资料修改: 收到 index/value，改好后以 RESULT_OK 带回 index/value (SelfInfoActivity 读取)
 */
public class SelfEditActivity extends Activity {

	View bt1 = null;
	View bt2 = null;
	EditText et1 = null;
	LoginBean lb = null;
	int index = 1;
	String value = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_self_edit);

		// The launching intent must carry extras. index defaults to 1, and a missing value becomes
		// an empty string.
		Bundle b = this.getIntent().getExtras();
		lb = (LoginBean) b.getSerializable("login");
		index = b.getInt("index", 1);
		value = b.getString("value");
		if (value == null)
			value = "";

		bt1 = this.findViewById(R.id.button1);
		bt2 = this.findViewById(R.id.button2);
		et1 = (EditText) this.findViewById(R.id.editText1);
		et1.setText(value);
		bt1.setOnClickListener(new ButtonClick1());
		bt2.setOnClickListener(new ButtonClick2());
	}

	class ButtonClick1 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			SelfEditActivity.this.finish();
		}
	}

	class ButtonClick2 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String text = et1.getText().toString();
			// The class named here does not route the result; setResult hands it back to whichever
			// activity called startActivityForResult.
			Intent intent = new Intent(SelfEditActivity.this,
					SelfInfoActivity.class);
			intent.putExtra("index", index);
			intent.putExtra("value", text);
			SelfEditActivity.this.setResult(RESULT_OK, intent);
			SelfEditActivity.this.finish();
		}
	}

}
