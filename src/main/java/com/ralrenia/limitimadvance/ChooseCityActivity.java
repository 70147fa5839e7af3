/*
 * Lets the user pick a city and returns the choice to the activity that started it. onCreate reads
 * the serializable "login" extra, fills thirteen letter-grouped grids from fixed name/value
 * arrays, then starts CityListTask. That task posts the login name and password to the server; if
 * the reply has a non-empty "rows" array, it fills cityNames/cityValues and binds gridView1 from
 * them. Tapping a cell in any grid returns its name as "city" and its paired value as "cityValue"
 * with RESULT_OK and closes the activity; the back button closes it without setting a result.
 */
package com.ralrenia.limitimadvance;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ralrenia.util.HttpTool;
import com.ralrenia.util.SakConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseCityActivity extends Activity {
	/**
	 * Set from the "login" extra in onCreate and read by queryCity on the background thread, so it
	 * must be set before queryCityList runs.
	 */
	LoginBean loginBean = null;
	/**
	 * These two arrays are filled only by CityListTask.onPostExecute from the server reply and
	 * stay null until then.
	 */
	String[] cityNames = null;
	String[] cityValues =null;
	/**
	 * Each letter group is a pair of parallel arrays: the name at index i goes with the value at
	 * the same index, so both must keep the same length and order, e.g. "大理" pairs with "4" and
	 * "迪庆" with "16".
	 */
	String[] cityNamesB ={"保山"};
	String[] cityValuesB =new String[]{"14"};
	String[] cityNamesC ={"楚雄"};
	String[] cityValuesC =new String[]{"9"};
	String[] cityNamesD ={"大理","德宏","迪庆"};
	String[] cityValuesD =new String[]{"4","12","16"};
	String[] cityNamesH ={"红河"};
	String[] cityValuesH =new String[]{"5"};
	String[] cityNamesK ={"昆明"};
	String[] cityValuesK =new String[]{"2"};
	String[] cityNamesL ={"丽江","临沧"};
	String[] cityValuesL =new String[]{"7","15"};
	String[] cityNamesN ={"怒江"};
	String[] cityValuesN =new String[]{"17"};
	String[] cityNamesP ={"普洱"};
	String[] cityValuesP =new String[]{"13"};
	String[] cityNamesQ ={"曲靖"};
	String[] cityValuesQ =new String[]{"3"};
	String[] cityNamesW ={"文山"};
	String[] cityValuesW =new String[]{"8"};
	String[] cityNamesX ={"西双版纳"};
	String[] cityValuesX =new String[]{"10"};
	String[] cityNamesY ={"玉溪"};
	String[] cityValuesY =new String[]{"6"};
	String[] cityNamesZ ={"昭通"};
	String[] cityValuesZ =new String[]{"11"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {//----------------------------------------OnCreate
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose_city);
		View backButton = this.findViewById(R.id.button1);
		backButton.setOnClickListener(new ButtonClick1());
		Bundle bundle = this.getIntent().getExtras();		
		// getExtras() returns null when the intent carries no extras, so the caller must always
		// pass "login" or this line throws.
		loginBean = (LoginBean)bundle.getSerializable("login");
		
		// Each call binds one layout grid to a fixed letter group, so these cells work before the
		// server list arrives.
		itemInit(R.id.gridViewB,cityNamesB,cityValuesB);
		itemInit(R.id.gridViewC,cityNamesC,cityValuesC);
		itemInit(R.id.gridViewD,cityNamesD,cityValuesD);
		itemInit(R.id.gridViewH,cityNamesH,cityValuesH);
		itemInit(R.id.gridViewK,cityNamesK,cityValuesK);
		itemInit(R.id.gridViewL,cityNamesL,cityValuesL);
		itemInit(R.id.gridViewN,cityNamesN,cityValuesN);
		itemInit(R.id.gridViewP,cityNamesP,cityValuesP);
		itemInit(R.id.gridViewQ,cityNamesQ,cityValuesQ);
		itemInit(R.id.gridViewW,cityNamesW,cityValuesW);
		itemInit(R.id.gridViewX,cityNamesX,cityValuesX);
		itemInit(R.id.gridViewY,cityNamesY,cityValuesY);
		itemInit(R.id.gridViewZ,cityNamesZ,cityValuesZ);
	
		// Runs asynchronously, so the fixed grids above are already clickable while the request is
		// in flight.
		queryCityList();
	}//----------------------------------------OnCreate
	/*
	 * 加载
	 *     
	 */
	public void itemInit( int  gridviewid, final String [] names,final String [] values){
		 // The listener captures names and values, so position indexes both arrays directly;
		 // tapping position 1 in gridViewL returns city "临沧" with cityValue "15".
		 GridView menuGridTemp = (GridView)findViewById(gridviewid);
		 menuGridTemp.setAdapter(getMenuAdapter(names,values));
		 menuGridTemp.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			Intent back=new Intent(ChooseCityActivity.this,MainActivity.class);
			back.putExtra("city", names[position]);	
			back.putExtra("cityValue", values[position]);	
			// The result goes back to whichever activity started this one for a result; the class
			// named in the intent does not route it.
			setResult(Activity.RESULT_OK, back);
			finish();	
		}
		
	});
	  
	}
	
	/*
	 * 加载
	 *     
	 */
	public void itemInit(){
		 // Unlike the overload above, the click handler reads the cityNames/cityValues fields at
		 // click time, so this must only run after both are filled.
		 GridView menuGrid = (GridView)findViewById(R.id.gridView1);
		 menuGrid.setAdapter(getMenuAdapter(cityNames,cityValues));
		 menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			Intent back=new Intent(ChooseCityActivity.this,MainActivity.class);
			back.putExtra("city", cityNames[position]);	
			back.putExtra("cityValue", cityValues[position]);	
			setResult(Activity.RESULT_OK, back);
			finish();	
		}
		
	});
	  
	}
	
	private SimpleAdapter getMenuAdapter(String [] menuNameArray,String [] menuValueArray) 					{ 
        // Builds one map per name with keys "text" and "value", which SimpleAdapter copies into
        // R.id.city and R.id.textview1 of each city_item cell. The loop runs over the names array,
        // so a shorter values array throws ArrayIndexOutOfBoundsException.
        ArrayList<HashMap<String, Object>>  data=new ArrayList<HashMap<String, Object>>();
        for(int i=0;i<menuNameArray.length;i++){
        	HashMap<String, Object> temp=new HashMap<String,Object>();
        	temp.put("text",menuNameArray[i]);
        	temp.put("value", menuValueArray[i]);
        	data.add(temp);
        }
	 return new SimpleAdapter(this,
		data,
		R.layout.city_item,
		new String[]{"text","value"},
		new int[]{R.id.city,R.id.textview1}
	  );
	        
	} 
	//-------------------------------------------------------普通方法
	/*
	 * 弹出信息
	 *     */
	public void showMsg(String msg){
    	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();   
    }
	/*
	 * 获取城市列表
	 *     */
	public void queryCityList(){
		CityListTask clt=new CityListTask();
		clt.execute(0);
	}
	/*
	 * 获取城市列表
	 *     */
	public String queryCity(){
		// Returns the raw response body, or the literal "error" if anything throws; onPostExecute
		// treats exactly that string as failure.
		String result="";
		try{
			ArrayList<String[]> query=new ArrayList<String[]>();
			// The credentials go to executePost as the pairs "k" (login name) and "v" (password).
			query.add(new String[]{"k",loginBean.getLoginName()});
			query.add(new String[]{"v",loginBean.getPassword()});
			
			HttpTool ht=new HttpTool();
			// The endpoint is built from SakConfig.IP and API_PORT at each call.
			result=ht.executePost("http://"+SakConfig.IP+":"+
						SakConfig.API_PORT+"/jmxClient/GetRMCity", query);

		}catch(Exception e){
			e.printStackTrace();
			result="error";
		}
		return result;
	}
	//------------------------------------------------------BUTTON点击
	class ButtonClick1 implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			ChooseCityActivity.this.finish();
            
		}
    };
	//------------------------------------------------------BUTTON点击
    class CityListTask extends AsyncTask<Integer,Integer,String>{
    	@Override
    	protected String doInBackground(Integer... arg0) {
    		publishProgress(0);
    		String result="";
    		try{
    			publishProgress(10);
    			// queryCity catches its own exceptions and returns "error", so this catch only
    			// covers failures outside that call.
    			result=queryCity();
    			publishProgress(100);
    		}catch(Exception e){
    			e.printStackTrace();
    			result="error";
    		}
    		return result;
    	}
    	@Override
    	protected void onPostExecute(String res){
    		// An "error" result is shown as a toast. Any other result is parsed as a JSON object
    		// whose "rows" array holds objects with "name" and "value".
    		if(!res.equals("error")){
    			try{
    				JSONObject job=new JSONObject(res);
    				JSONArray jsonArray=job.getJSONArray("rows");
    				// An empty "rows" array leaves gridView1 unbound. A malformed reply, or a row
    				// missing "name" or "value", lands in the catch and shows "error"; the arrays
    				// may then be only partly filled, but the grid is not rebound.
    				if(jsonArray.length()>0){
    					 cityNames =new String[jsonArray.length()]
    	    					 ;cityValues =new String[jsonArray.length()];
    	    			for (int i = 0; i < jsonArray.length(); i++) {
    						JSONObject jobTemp = (JSONObject) jsonArray.get(i);
    						String name = jobTemp.getString("name");
    						String value = jobTemp.getString("value");
    						cityNames[i] = name;
    						cityValues[i] = value;
    					}
    					// Called only after both arrays are complete, so the click handler's
    					// indexes line up.
    					itemInit();
    				}
    				
    			}catch(Exception e){
    				e.printStackTrace();
    				showMsg("error");
    			}
    		}else{
    			showMsg(res);  		
    		}
    	}	
    } 
}
