/*
 * Screen for editing a signature: confirming with text returns it under the "sign" extra through
 * setResult and finishes, an empty field only shows a prompt, and cancel finishes without a
 * result, so the caller receives RESULT_CANCELED.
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

public class ChangeSignActivity extends Activity {

	EditText et1 = null;
	Button bt1 = null;
	Button bt2 = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Placed before setContentView, since requesting a window feature afterwards throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_sign);
		
		et1 = (EditText)findViewById(R.id.editText1);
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
			String text = et1.getText().toString();
			// Only an empty field is rejected; whitespace-only text is accepted as a signature.
			if(text.isEmpty()){
				showMsg("请输入完整");
			} else {
				// Serves only as the result intent; SelfActivity is not started from here.
				Intent intent = new Intent(ChangeSignActivity.this,SelfActivity.class);
				intent.putExtra("sign", text);
				ChangeSignActivity.this.setResult(RESULT_OK, intent);
				ChangeSignActivity.this.finish();
			}
		}
		
	}
	
	class ButtonClick2 implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {
			ChangeSignActivity.this.finish();
		}
		
	}
	
	public void showMsg(String msg_in){
		Toast.makeText(ChangeSignActivity.this, msg_in, Toast.LENGTH_SHORT).show();
	}
	
}
