/*
 * Scans a code from the camera preview. Once the preview surface exists, the activity opens the
 * camera and registers itself for frames. Each frame is decoded; the first success closes the
 * camera, beeps, vibrates and returns the text. closeCamera is shared by onPause, surfaceDestroyed
 * and the success path, and it does nothing once camera is null, so repeated calls are harmless.
 */
package com.qrcode.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zalratec.documentreader.R;

/**
 * 扫描二维码：相机预览的每一帧交给zxing识别，识别成功后响铃、振动，以"result"返回文字
 */
public class QrCodeCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera = null;
	/**
	 * One reader serves every frame; the reset in finally clears its state between frames.
	 */
	private MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcodescanview);
		findViewById(R.id.qrcode_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// A failure here is only printed, and then no frames arrive.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before stopping, so no frame reaches onPreviewFrame after
			// release.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * 预览帧为NV21，前width*height字节是亮度
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The crop covers the whole frame, from offset 0,0 at full size, and is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// A ReaderException means no code was found in this frame; the next frame tries again.
			return;
		} finally {
			reader.reset();
		}
		// Closed before anything else, so later frames are not decoded; the camera parameter hides
		// the field, and closeCamera works on the field.
		closeCamera();
		MediaPlayer beep = MediaPlayer.create(this, R.raw.beep);
		// MediaPlayer.create returns null when the sound cannot be prepared.
		if (beep != null)
			beep.start();
		((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
		// When the user leaves with the back button instead, the result stays at the default
		// RESULT_CANCELED.
		setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
		finish();
	}
}
