/*
 * The camera opens when the preview surface is created and is released when the surface is
 * destroyed, so the Camera object exists only while the surface does. The shutter disables itself
 * and requests a JPEG. The callback stamps and re-encodes it into picData and fileName and shows
 * the preview panel. Retake clears picData and restarts the preview. Done writes the file and
 * returns only if the write succeeds. Flash and camera switching act on whichever camera is open.
 */
package my.RalsaLia.com;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.mobile.utils.C;

/**
 * The camera screen of a check-in: shows the camera preview, takes a picture stamped with the
 * user's name, the address and the time, and on "done" saves it under C.PCI_STORE_PATH and
 * returns result code 10 with "fileName" and the JPEG bytes as "picData".
 */
public class TakePictureActivity extends Activity implements SurfaceHolder.Callback {

	public static final int RESULT_PICTURE = 10;

	private static final int MAX_SIDE = 800;

	private Camera camera;
	/**
	 * Index of the device camera in use; switching cycles it, and stamp reads this camera's facing
	 * and orientation.
	 */
	private int cameraId = 0;
	private boolean flashOn = false;
	private SurfaceHolder holder;
	private View previewLyt;
	private ImageView previewImg;
	private Button flashBtn;
	private String address;
	private String userName;
	private byte[] picData;
	private String fileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.take_picture_layout);
		address = getIntent().getStringExtra("address");
		userName = getIntent().getStringExtra("userName");

		holder = ((SurfaceView) findViewById(R.id.take_pic_surfaceView)).getHolder();
		holder.addCallback(this);
		previewLyt = findViewById(R.id.take_pci_prev);
		previewImg = (ImageView) findViewById(R.id.take_pci_prev_show_id);
		flashBtn = (Button) findViewById(R.id.flashlight_switch_btn);

		((ImageButton) findViewById(R.id.take_pic_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (camera != null) {
					// Stays disabled until retake, so a second press can't start another
					// takePicture while one is pending.
					v.setEnabled(false);
					camera.takePicture(null, null, jpegCallback);
				}
			}
		});
		flashBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				flashOn = !flashOn;
				applyFlash();
			}
		});
		((ImageButton) findViewById(R.id.take_pic_switch_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Camera.getNumberOfCameras() > 1) {
					// With two cameras the index goes 0, 1, 0; the old camera is released before
					// the next one is opened.
					cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
					closeCamera();
					openCamera();
				}
			}
		});
		((Button) findViewById(R.id.take_pci_retake_id)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With picData null, done ignores presses until a new picture is taken.
				picData = null;
				previewLyt.setVisibility(View.GONE);
				findViewById(R.id.take_pic_btn).setEnabled(true);
				if (camera != null) {
					camera.startPreview();
				}
			}
		});
		((Button) findViewById(R.id.take_pci_done_id)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The file is written first, so the result is sent only once it exists under
				// C.PCI_STORE_PATH; when the write fails the screen stays open.
				if (picData != null && savePicture()) {
					Intent data = new Intent();
					data.putExtra("fileName", fileName);
					data.putExtra("picData", picData);
					setResult(RESULT_PICTURE, data);
					finish();
				}
			}
		});
	}

	private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera cam) {
			if (data == null) {
				return;
			}
			Bitmap stamped = stamp(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Re-encodes at JPEG quality 80, so picData holds the stamped, scaled picture rather
			// than the camera's own bytes.
			stamped.compress(Bitmap.CompressFormat.JPEG, 80, out);
			picData = out.toByteArray();
			fileName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".jpg";
			previewImg.setImageBitmap(stamped);
			previewLyt.setVisibility(View.VISIBLE);
		}
	};

	/** The picture turned upright, at most MAX_SIDE pixels on its longer side, with name, address and time written at its foot. */
	private Bitmap stamp(byte[] jpeg) {
		Bitmap src = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// Only ever shrinks: a 3264x2448 picture gets 800/3264 ≈ 0.245, which gives about 800x600,
		// while a picture already within 800 keeps scale 1.
		float scale = Math.min(1f, (float) MAX_SIDE / Math.max(src.getWidth(), src.getHeight()));
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		// A front camera's orientation is mirrored, so 270 rotates by (360-270)%360 = 90; a back
		// camera at 90 also rotates by 90.
		m.postRotate(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - info.orientation) % 360 : info.orientation);
		// The copy is a mutable ARGB_8888 bitmap, which the Canvas below needs in order to draw on
		// it.
		Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true).copy(Bitmap.Config.ARGB_8888, true);

		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Text size grows with the width but never falls below 14: a width of 600 gives 20.
		paint.setTextSize(Math.max(14, bmp.getWidth() / 30));
		paint.setColor(Color.YELLOW);
		paint.setShadowLayer(2, 1, 1, Color.BLACK);
		String[] lines = { userName, address, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) };
		float y = bmp.getHeight() - paint.getTextSize() * 0.5f;
		// Draws bottom up, starting with the time, and moves up only after a drawn line, so a null
		// or empty name or address leaves no gap.
		for (int i = lines.length - 1; i >= 0; i--) {
			if (lines[i] != null && lines[i].length() > 0) {
				canvas.drawText(lines[i], paint.getTextSize() * 0.5f, y, paint);
				y -= paint.getTextSize() * 1.3f;
			}
		}
		return bmp;
	}

	private boolean savePicture() {
		File dir = new File(C.PCI_STORE_PATH);
		// The result of mkdirs is not checked; a folder that still doesn't exist surfaces as the
		// IOException below.
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			try {
				out.write(picData);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	private void openCamera() {
		try {
			camera = Camera.open(cameraId);
			// Turns only the on-screen preview for portrait; the picture data is not rotated by
			// this, which is why stamp rotates it.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			applyFlash();
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			// After any failure while opening, camera is null, so the shutter does nothing and
			// flash changes only its label.
			closeCamera();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void applyFlash() {
		// The label is set before the null check so it tracks flashOn without a camera; the mode
		// is applied only when the camera lists it.
		flashBtn.setText(flashOn ? R.string.flash_mode_on : R.string.flash_mode_off);
		if (camera == null) {
			return;
		}
		Camera.Parameters params = camera.getParameters();
		String mode = flashOn ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
		if (params.getSupportedFlashModes() != null && params.getSupportedFlashModes().contains(mode)) {
			params.setFlashMode(mode);
			camera.setParameters(params);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		openCamera();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}
}
