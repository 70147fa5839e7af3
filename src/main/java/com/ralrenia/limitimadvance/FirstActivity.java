/*
 * Shows a single screen whose text view closes it when tapped. finish is overridden so each
 * finish() call fades out instead of using the default transition. showLog writes to the verbose
 * log under the tag "!", and showMsg shows a short toast.
 */
package com.ralrenia.limitimadvance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class FirstActivity extends Activity {
    TextView tv1=null;
    
    /*
     * 加载按钮
     *     */
    public void buttonInit(){
    	tv1=(TextView)findViewById(R.id.textView1);
    	tv1.setOnClickListener(new ButtonClick1());
    }

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first);
		buttonInit();
		
	}
	

	
	@Override
	public void finish() {
		super.finish();
		 // Must come after super.finish() so the fade replaces the default exit animation; it
		 // applies to every finish() call on this activity.
		 overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}



	//-------------------------------------------------------普通方法
	/*
	 * 查看日志
	 *     */        
    public void showLog(String str){
    	// Null or empty input is replaced by "error" before logging.
    	if(str==null||str.isEmpty())
    		str="error";
		Log.v("!",str);	
	}
	   
    /*
     * 弹出信息
     *     */
    public void showMsg(String msg){
    	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        
    }
   
    
     
    //------------------------------------------------------BUTTON点击
    class ButtonClick1 implements View.OnClickListener {//淡出

		@Override
		public void onClick(View arg0) {
          FirstActivity.this.finish();
		}
    };
   
    class ButtonClick2 implements View.OnClickListener {//自己
		@Override
		public void onClick(View arg0) {
			Intent back=new Intent(FirstActivity.this,SelfActivity.class);
			setResult(Activity.RESULT_OK, back);
			finish();
		}
     
  };

}
