/*
 * Bridges static calls from Unity scripts to the payment screen in PSDKActivity and reports the
 * outcome back to Unity. onCreate must run first, because it sets the static activity and the
 * shared intent that every static method uses. setIsBeta and setParameter add extras to that
 * intent, and StartPayment then launches it with request code 9999. onActivityResult sends
 * PayCompleted or PayCancel to the Unity object that StartPayment recorded.
 */
package tw.com.beltetia.paymentsdk.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import tw.com.beltetia.paymentsdk.PSDKActivity;

public class MyCardSDK extends UnityPlayerActivity {
	/**
	 * Created once in onCreate and reused for every launch, so extras from earlier calls stay on
	 * later payments unless overwritten.
	 */
	private static Intent intent;
    /**
     * Name of the Unity object that receives the result messages; onActivityResult reads it.
     */
    private static String GameObject;
    static Activity act;
    
    //測試用WebView
    public static void CreateWebViewTest(){
    	Log.e("Unity", "MyCardSDK java- CreateWebViewTest()");
        // Runs on the UI thread because views must be created there; the WebView is built and then
        // dropped.
        act.runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
        		WebView m_webview  = new WebView(act);
        	}
        });            
    }
    
    //測試用AlertDialog
    public static void ShowDialog(final String apiName, final String message){
    	Log.e("Unity", "MyCardSDK java- ShowDialog Call");
        act.runOnUiThread(new Runnable() {
            public void run() {
            	AlertDialog.Builder builder = new AlertDialog.Builder(act);
            	builder.setMessage(message);
            	builder.setTitle("Server API:" + apiName);
            	builder.setNegativeButton("確定", 
            		new DialogInterface.OnClickListener() {
            			// Left empty, because the button's default action already closes the
            			// dialog.
            			public void onClick(DialogInterface dialog, int which) {
            		}
            	});
            	builder.create().show();
            }
        });            
    }
    
    //呼叫支付SDK
    public static void StartPayment(String gameObject, boolean isTest, String authCode) {    	
    	Log.e("Unity", "MyCardSDK java- StartPayment()");
    	// Stored before launching so the result callback knows which Unity object to notify.
    	GameObject = gameObject;   
    	Log.e("Unity", "MyCardSDK GameObject："+ GameObject);	
		// 呼叫內部Activity畫面，內含SDK    	
		intent.putExtra("AuthCode", authCode);
		intent.putExtra("isTest", isTest);
		Log.e("Unity", "MyCardSDK startActivityForResult start");
		// The code 9999 is matched in onActivityResult to recognise this payment's result.
		act.startActivityForResult(intent, 9999);
		Log.e("Unity", "MyCardSDK startActivityForResult End");		
    }
    
    //支援beta transaction id
    //若要測試beta環境使用true,若不想測試beta使用false
    public static void setIsBeta(boolean isBeta) {
    	Log.e("Unity", "setIsBeta()" + "aaaaaaaaaaa");
    	intent.putExtra("isBeta", isBeta);
    	  	Log.e("Unity", "setIsBeta()" + "bbbbbbbbbbb");
    }
   
    public static void setParameter(String ...Unitydata) {
    	Log.e("Unity", "MyCardSDK java- setParameter()");
    	if(Unitydata == null){
    		return;
    	}
    	
    	// Count tells the receiver how many ParamN keys to read: ("a","b") gives Count=2,
    	// Param0="a", Param1="b".
    	intent.putExtra("Count", Unitydata.length);
    	for(int i =0; i<Unitydata.length ; i++){
            intent.putExtra("Param"+i, Unitydata[i]);           
        }   	
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		Log.e("Unity", "MyCardSDK java- onActivityResult Call");
		Log.e("Unity", "requestCode = " + requestCode); 
		Log.e("Unity", "resultCode = " + resultCode); 
        if (requestCode == 9999) { 
        	// Any result other than RESULT_OK, including RESULT_CANCELED from a back press, goes
        	// to the PayCancel branch.
        	if (resultCode == RESULT_OK) {
            Log.e("Unity", "PaySdkResult = " + data.getStringExtra("PaySdkResult"));  
            UnityPlayer.UnitySendMessage(GameObject, "PayCompleted", data.getStringExtra("PaySdkResult"));
        	}else{ 
        	       	Log.e("Unity", "取消交易等... ");
        	UnityPlayer.UnitySendMessage(GameObject, "PayCancel","Pay Cancel");
        }     
        	 
           }       
	}
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		act = this;
		// Explicit intent targeting PSDKActivity; the static methods fill in its extras later.
		intent = new Intent(MyCardSDK.this, PSDKActivity.class);
	    Log.e("Unity", "MyCardSDK java- onCreate");			
	}
	  
	@Override
    public void onDestroy() {
		super.onDestroy();		
    }	
	  
	@Override
	public void onStart() {
		super.onStart();
		Log.e("Unity", "MyCardSDK java- onStart()");
	}	
}
