/*
 * Receives intents sent back by WeChat and hands each one to WeixinSDK.handleIntent. It shows a
 * toast if the intent is rejected and finishes at once, without setting any content of its own.
 */
package com.melrolor.plugin.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class WXBaseEntryActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!WeixinSDK.getInstance().handleIntent(getApplicationContext(), getIntent())) {
			showToast("传入微信的参数不合法");
		}
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in line with the newest intent delivered to this reused
		// instance.
		setIntent(intent);
		if (!WeixinSDK.getInstance().handleIntent(getApplicationContext(), intent)) {
			showToast("传入微信的参数不合法");
		}
		finish();
	}

	private void showToast(String s) {
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
