/*
 * Screen for changing a password: it takes the old password, the new one and a repeat of the new
 * one, validates them in a fixed order, and returns old and new under "oPass" and "nPass" through
 * setResult before finishing. Cancel finishes without a result, so the caller sees
 * RESULT_CANCELED.
 */
package com.ralrenia.limitimadvance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ChangePassActivity extends Activity {

	EditText et1 = null;
	EditText et2 = null;
	EditText et3 = null;
	Button bt1 = null;
	Button bt2 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, or requesting the feature throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_pass);
		
		et1 = (EditText)findViewById(R.id.editText1);
		et2 = (EditText)findViewById(R.id.editText2);
		et3 = (EditText)findViewById(R.id.editText3);
		bt1 = (Button)findViewById(R.id.button1);
		bt2 = (Button)findViewById(R.id.button2);
		
		bt1.setOnClickListener(new ButtonClick1()
		);
		bt2.setOnClickListener(new ButtonClick2()
		);
		
	}
	
	
	class ButtonClick1 implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {
			String text1 = et1.getText().toString();
			String text2 = et2.getText().toString();
			String text3 = et3.getText().toString();
			// The repeat field is not checked here, so an empty repeat with a filled new password
			// reaches the mismatch message rather than the incomplete one.
			if(text1.isEmpty() || text2.isEmpty()){
				showMsg("请输入完整");
			} else if(!text2.equals(text3)){
				showMsg("两次输入不相同");
			} else if(!text2.matches("[0-9a-zA-Z]{6,15}")){
				showMsg("只允许6-15位的英文和数字组合");
			} else {
				Intent intent = new Intent(ChangePassActivity.this,SelfActivity.class);
				// Both passwords are returned exactly as typed; the old one is not checked
				// locally.
				intent.putExtra("oPass", text1);
				intent.putExtra("nPass", text2);
				ChangePassActivity.this.setResult(RESULT_OK, intent);
				ChangePassActivity.this.finish();
			}
		}
		
	}
	
	class ButtonClick2 implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {
			ChangePassActivity.this.finish();
		}
		
	}

	public void showMsg(String msg_in){
		Toast.makeText(ChangePassActivity.this, msg_in, Toast.LENGTH_SHORT).show();
	}
	
}
