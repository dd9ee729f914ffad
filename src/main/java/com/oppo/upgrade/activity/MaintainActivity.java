/*
 * Shows a maintenance screen whose message comes from the launching intent's maintain_msg extra;
 * when that extra is absent the text view is left unchanged. Pressing back first invokes the
 * static cancelCallBack, if the caller set one.
 */
package com.oppo.upgrade.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.oppo.upgrade.model.ForceUpgradeCancelCallBack;
import com.oppo.upgrade.util.GetResource;

public class MaintainActivity extends Activity {
	
	/*
	 * 强制退出回调
	 */
	public static ForceUpgradeCancelCallBack cancelCallBack;
	Context ctx;  
	TextView maintainMsg;   

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		ctx = this;  
	    setContentView(GetResource.getLayoutResource(ctx, "upgrade_maintain"));
	    maintainMsg = (TextView) findViewById(GetResource.getIdResource(ctx, "upgrade_tv_maintain_msg"));
	    
	    Intent intent = getIntent();  
	    String maintain_msg = intent.getStringExtra("maintain_msg");
	    if(maintain_msg != null){
	    	maintainMsg.setText(maintain_msg);
	    }
	    
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			if(cancelCallBack != null) {
				cancelCallBack.OnForceUpgradeCancel();
			}
		}
		// The key, back included, still goes to the default handling.
		return super.onKeyDown(keyCode, event);
	}
	

}
