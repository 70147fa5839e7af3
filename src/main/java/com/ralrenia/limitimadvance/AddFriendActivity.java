/*
 * Screen for adding a friend by one of two identifiers: it reads two text fields and returns the
 * chosen one to the calling activity through setResult, with extra "f" telling which field was
 * used ("0" for the first, "1" for the second). The cancel button finishes without setting a
 * result, so the caller sees RESULT_CANCELED.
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

public class AddFriendActivity extends Activity {
	
	
	EditText et1 = null;
	EditText et2 = null;
	Button bt1 = null;
	Button bt2 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, which is why it comes first; requesting a window feature
		// after the content is set throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_friend);
		
		et1 = (EditText)findViewById(R.id.editText1);
		et2 = (EditText)findViewById(R.id.editText2);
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
			// Only blank-versus-filled is checked; whitespace counts as input.
			if(text1.isEmpty() && text2.isEmpty()){
				showMsg("请输入完整");
			} else if (!text1.isEmpty()){
				// The intent is used only as result data for setResult, so SelfActivity is never
				// launched from here.
				Intent intent = new Intent(AddFriendActivity.this,SelfActivity.class);
				intent.putExtra("f", "0");
				intent.putExtra("fln", text1);
				intent.putExtra("fun", "");
				AddFriendActivity.this.setResult(RESULT_OK, intent);
				AddFriendActivity.this.finish();
			} else if (!text2.isEmpty()){
				Intent intent = new Intent(AddFriendActivity.this,SelfActivity.class);
				intent.putExtra("f", "1");
				intent.putExtra("fln", "");
				intent.putExtra("fun", text2);
				AddFriendActivity.this.setResult(RESULT_OK, intent);
				AddFriendActivity.this.finish();
			}
		}
		
	}
	
	class ButtonClick2 implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {
			AddFriendActivity.this.finish();
		}
		
	}

	public void showMsg(String msg_in){
		Toast.makeText(AddFriendActivity.this, msg_in, Toast.LENGTH_SHORT).show();
	}
	
}
