/*
 * Starts with the SSID field set to the current network's name when the system reports it in
 * quotes. On Generate it builds the WIFI: text from the two fields, escapes the special
 * characters, encodes it with ZXing and draws each module as a black or white pixel.
 */
package com.jaldezo.monitor.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jaldezo.avseye.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * Turns a Wi-Fi network's name and password into a QR code (the common "WIFI:" text) that a camera
 * reads to join that network.
 */
public class WifiConfigActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The width and height asked of QRCodeWriter; the image is built from the matrix it returns,
	 * not from this value.
	 */
	private static final int QR_SIZE = 400;
	EditText wifi_ssid_edittext;
	EditText wifi_password_edittext;
	ImageView wifi_qr_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.wifi_qr);
		setContentView(R.layout.wifi_config_activity);
		wifi_ssid_edittext = (EditText) findViewById(R.id.wifi_ssid_edittext);
		wifi_password_edittext = (EditText) findViewById(R.id.wifi_password_edittext);
		wifi_qr_image = (ImageView) findViewById(R.id.wifi_qr_image);
		findViewById(R.id.wifi_generate_button).setOnClickListener(this);

		// The current network's name, when the system gives it (in quotes; otherwise it is unknown).
		WifiInfo info = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		// length > 1 keeps the substring valid: a bare pair of quotes gives an empty field, and an
		// unquoted or unknown name leaves the field as it was.
		if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			wifi_ssid_edittext.setText(ssid.substring(1, ssid.length() - 1));
		}
	}

	@Override
	public void onClick(View v) {
		String ssid = wifi_ssid_edittext.getText().toString();
		if (ssid.length() == 0) {
			Toast.makeText(this, R.string.wifi_ssid_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		String password = wifi_password_edittext.getText().toString();
		// Example: SSID My;Net with no password gives WIFI:T:nopass;S:My\;Net;P:;; while any
		// password sets T:WPA.
		String text = "WIFI:T:" + (password.length() == 0 ? "nopass" : "WPA") + ";S:" + escape(ssid)
				+ ";P:" + escape(password) + ";;";
		try {
			wifi_qr_image.setImageBitmap(qrCode(text));
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	private static String escape(String s) {
		// Puts a backslash before each backslash, semicolon, comma, colon or double quote, so a
		// name like a:b becomes a\:b and no field ends early.
		return s.replaceAll("([\\\\;,:\"])", "\\\\$1");
	}

	private static Bitmap qrCode(String text) throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// UTF-8 is asked for so that names outside ASCII are encoded as such.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// Row-major: pixel (x, y) sits at y * width + x, the layout createBitmap expects for a
		// stride of width.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
