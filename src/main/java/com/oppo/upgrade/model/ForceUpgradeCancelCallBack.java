/*
 * Single-method callback interface; OnlineUpgradeTask keeps a static field of this type.
 */
package com.oppo.upgrade.model;

public interface ForceUpgradeCancelCallBack {
	
	void OnForceUpgradeCancel();
}
