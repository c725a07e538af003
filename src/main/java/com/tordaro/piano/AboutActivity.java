/*
 * Shows the about screen: the installed version name after its label, and a button that opens
 * MainActivity.PRO_VERSION_URL with ACTION_VIEW. The button is hidden when MainActivity.IS_FULL is
 * set.
 */
package com.tordaro.piano;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends Activity implements View.OnClickListener {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// If the package lookup fails, this stays empty, so the label is followed by a lone space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version) + " " + version);

		View proButton = findViewById(R.id.get_pro_version_button);
		proButton.setOnClickListener(this);
		if (MainActivity.IS_FULL) {
			proButton.setVisibility(View.GONE);
		}
	}

	public void onClick(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.PRO_VERSION_URL)));
	}
}
