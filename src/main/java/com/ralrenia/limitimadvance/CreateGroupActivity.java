/*
 * Asks for a group name and returns it to the caller as the "gname" extra with RESULT_OK. The
 * cancel button closes the screen without setting a result, so the caller receives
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

public class CreateGroupActivity extends Activity {
	EditText et1=null;
    Button bt1=null,bt2=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_create_group);
		et1=(EditText)findViewById(R.id.editText1);
		bt1=(Button)findViewById(R.id.button1);
		bt2=(Button)findViewById(R.id.button2);
		bt1.setOnClickListener(new ButtonClick1());
		bt2.setOnClickListener(new ButtonClick2());
	}
	
	//-------------------------------------------------------普通方法
		/*
		 * 弹出信息
		 *     */
		public void showMsg(String msg){
	    	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	        
	    }
		//------------------------------------------------------BUTTON点击
		class ButtonClick1 implements View.OnClickListener {//添加

			@Override
			public void onClick(View arg0) {
				String gname=et1.getText().toString();
				// Only an empty string is rejected; a name made only of spaces passes and is
				// returned unchanged.
				if(gname.isEmpty()){
					showMsg("请输入完整");
				}else{
					// The result goes back to whichever activity started this one for a result;
					// the class named here does not route it.
					Intent back=new Intent(CreateGroupActivity.this,SelfActivity.class);
					back.putExtra("gname", gname);		
					setResult(Activity.RESULT_OK, back);
					finish();	
				}
				
				
			}
	    };
	    
	    class ButtonClick2 implements View.OnClickListener {//取消

			@Override
			public void onClick(View arg0) {
              CreateGroupActivity.this.finish();
		
			}
	    };
}
