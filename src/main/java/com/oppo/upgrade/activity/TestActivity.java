/*
 * Provides a test screen with one button that starts a self-upgrade check through CheckUpgrade. It
 * passes a fixed product code, the QUALCOMM system type, the external storage root as the path
 * argument, and a cancel callback that does nothing.
 */
package com.oppo.upgrade.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.oppo.upgrade.main.CheckUpgrade;
import com.oppo.upgrade.model.ForceUpgradeCancelCallBack;
import com.oppo.upgrade.model.SystemType;

/**
 * <p>
 * 版本更新测试页面
 * </p>
 * 
 */
public class TestActivity extends Activity {
	  @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);
			setTitle("更新维护 ");
			findViewById(R.id.bt_check_upgrade).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					checkUpgrade();
				}
			});
		}
	 
	/* 版本更新 */
	private void checkUpgrade() {          
		String productCode = "1001";

		CheckUpgrade checkUpgrade = new CheckUpgrade(this);

		checkUpgrade.setProductCode(productCode);

		checkUpgrade.checkUpgrade(CheckUpgrade.CHECK_UPGRADE_SELF, SystemType.QUALCOMM, Environment.getExternalStorageDirectory().getAbsolutePath(),
				new ForceUpgradeCancelCallBack() {
					@Override
					public void OnForceUpgradeCancel() {
					}
				});

	}
	 // 点击back 进行系统退出
	   @Override
		    public void onBackPressed() {
		        super.onBackPressed();
		        finish();
		        // Ends the whole process after the activity finishes, so nothing of the app keeps
		        // running once back is pressed.
		        System.exit(0);
	    }
	  
}
