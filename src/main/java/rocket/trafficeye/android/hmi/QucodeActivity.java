/*
 * Shows a fixed layout with the QR code image and finishes, returning no result, when its back
 * button is tapped.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The WeChat page: the QR code to scan; back closes it.
 */
public class QucodeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qucode_layout);
		findViewById(R.id.qucode_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
