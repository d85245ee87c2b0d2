/*
 * Checks that the scanner decodes a QR code from a camera preview frame and hands it back to the
 * device form. frame builds an NV21 buffer, blank or with a code drawn into it. The test starts
 * the scan from the form's button, feeds a blank frame and then a coded one, and returns the
 * scanner's result to the form.
 */
package com.jaldezo.monitor.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jaldezo.avseye.R;
import com.jaldezo.monitor.activity.EquipmentInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** A preview frame holding a QR code fills the device number. */
@RunWith(RobolectricTestRunner.class)
public class ScanQRCodeActivityTest {

	/** A 640x480 NV21 preview frame (the stand-in camera's size) showing text as a QR code, or blank. */
	private static byte[] frame(String text) throws Exception {
		// NV21 is a full-size luminance plane followed by a half-size chroma plane, so 640*480*3/2
		// = 460800 bytes.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		// All white gives a blank frame with no code.
		Arrays.fill(nv21, (byte) 255);
		if (text != null) {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			for (int y = 0; y < 300; y++)
				for (int x = 0; x < 300; x++)
					nv21[(y + 90) * 640 + x + 170] = code.get(x, y) ? 0 : (byte) 255;
		}
		return nv21;
	}

	private ScanQRCodeActivity scanner(android.content.Intent intent) {
		// Camera permission is granted first so the scanner can open the camera without asking.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		return Robolectric.buildActivity(ScanQRCodeActivity.class, intent).setup().get();
	}

	@Test
	public void theFirstCodeReadFillsTheDeviceNumber() throws Exception {
		EquipmentInfoActivity form = Robolectric.buildActivity(EquipmentInfoActivity.class).setup().get();
		form.findViewById(R.id.device_barcode_btn).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
		// The form asks for a result under this request code, which must come back with the reply.
		assertEquals(EquipmentInfoActivity.REQUEST_CODE_ERWEIMA, asked.requestCode);

		ScanQRCodeActivity scan = scanner(asked.intent);
		// A blank frame decodes to nothing, so the scanner keeps running.
		scan.onPreviewFrame(frame(null), Camera.open());
		assertFalse(scan.isFinishing());
		scan.onPreviewFrame(frame("AVS0000002"), Camera.open());
		// The first frame that decodes ends the scan with RESULT_OK.
		assertTrue(scan.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		// Robolectric does not pass results between activities, so the scanner's result intent is
		// handed to the form by hand.
		shadowOf(form).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
		assertEquals("AVS0000002", ((TextView) form.findViewById(R.id.deviceedit_uid_editview)).getText().toString());
	}
}
