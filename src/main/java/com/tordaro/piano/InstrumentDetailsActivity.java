/*
 * Shows one instrument, found by the "instrument_name" extra, with its title and price, picture
 * and description, and tries to buy it through Store when Buy is tapped. A successful purchase
 * returns RESULT_OK with "purchased" and the instrument name, then finishes. A refused one shows
 * an error toast and leaves the screen open.
 */
package com.tordaro.piano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordaro.stubs.Store;

/**
 * Shows an instrument that is not purchased yet, with its Buy button.
 */
public class InstrumentDetailsActivity extends Activity implements View.OnClickListener {
	private Instrument instrument;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instrument_details);

		// getInstrument returns null for a name that is not in the last loaded catalogue, so
		// Instruments.show must have loaded it first.
		instrument = Instruments.getInstrument(getIntent().getStringExtra("instrument_name"));
		setTitle(instrument.title);
		((TextView) findViewById(R.id.instrument_title_text_view)).setText(instrument.title + " (" + instrument.price + ")");
		((ImageView) findViewById(R.id.instrument_image_view)).setImageBitmap(instrument.picture);
		((TextView) findViewById(R.id.instrument_description_text_view)).setText(instrument.description);
		findViewById(R.id.instrument_buy_button).setOnClickListener(this);
	}

	public void onClick(View v) {
		if (Store.purchase(instrument.name)) {
			Intent data = new Intent();
			data.putExtra("purchased", true);
			data.putExtra("instrument_name", instrument.name);
			setResult(RESULT_OK, data);
			finish();
		} else {
			Toast.makeText(getApplicationContext(), R.string.error_purchasing, Toast.LENGTH_LONG).show();
		}
	}
}
