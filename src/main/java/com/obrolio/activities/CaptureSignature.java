/*
 * Builds its screen in code: a signature pad taking the full height above a row of two equal-width
 * buttons. Cancel finishes with a cancelled result. OK runs saveSignature, which ends the activity
 * on every path, either cancelled or with a new file's absolute path in the result intent.
 */
package com.obrolio.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obrolio.storage2.AppFiles;
import com.obrolio.widgets.GnCaptureSignatureEmbedded;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Lets the user sign on a pad. OK writes the signature as a PNG into the signature folder and
 * returns its path as SIGNATURE_DATA; Cancel, or OK on an empty pad, returns no result.
 */
public class CaptureSignature extends Activity {

	private GnCaptureSignatureEmbedded signaturePad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		signaturePad = new GnCaptureSignatureEmbedded(this);
		// A height of 0 with weight 1 gives the pad all the height the buttons leave free.
		layout.addView(signaturePad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		LinearLayout buttons = new LinearLayout(this);
		Button btnCancel = new Button(this);
		btnCancel.setText(android.R.string.cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button btnOk = new Button(this);
		btnOk.setText(android.R.string.ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSignature();
			}
		});
		buttons.addView(btnCancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		buttons.addView(btnOk, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		layout.addView(buttons);
		setContentView(layout);
	}

	private void saveSignature() {
		if (signaturePad.isEmpty()) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		File folder = AppFiles.INSTANCE.getSignatureFolder();
		// An existing folder is fine here. If the folder cannot be made, opening the stream below
		// throws and the catch ends with a cancelled result.
		folder.mkdirs();
		// The millisecond time in the name gives each save its own file.
		File file = new File(folder, "signature_" + System.currentTimeMillis() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the compressor ignores the quality of 100; try-with-resources
			// closes the stream.
			signaturePad.getSignatureBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Intent result = new Intent();
		result.putExtra("SIGNATURE_DATA", file.getAbsolutePath());
		setResult(RESULT_OK, result);
		finish();
	}
}
