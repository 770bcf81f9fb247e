/*
 * Sends a byte array as the body of an image/jpeg POST on a worker thread and moves a progress bar
 * as each block is written. Afterwards, on the dialog's handler thread, it closes the dialog,
 * shows a toast and reports through UploadDone. The result is 0 only when the reply is HTTP 200,
 * and -1 on any other reply or on an IOException.
 */
package my.RalsaLia.com.widget;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import my.RalsaLia.com.R;

/**
 * Posts a check-in photo (JPEG bytes) to the service's UploadPic.aspx, showing the progress, and
 * then tells UploadDone the outcome for that file: 0 when the service took it, -1 otherwise.
 */
public class UploadProcessDialog extends Dialog {

	public interface UploadDone {
		void onDone(int success, String fileName, boolean isRedo);
	}

	private final UploadDone done;

	/**
	 * Bound to the thread that constructs the dialog; showProgress and finish post to it, so the
	 * views are only touched there.
	 */
	private final Handler handler = new Handler();

	private ProgressBar progressBar;

	private TextView percentTxt;

	public UploadProcessDialog(Context context, UploadDone done) {
		super(context);
		this.done = done;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upload_dialog_layout);
		setCancelable(false);
		progressBar = (ProgressBar) findViewById(R.id.upload_file_progress_id);
		percentTxt = (TextView) findViewById(R.id.upload_file_percent_id);
	}

	public void startUpload(final String url, final String fileName, final byte[] data, final boolean isRedo) {
		new Thread(new Runnable() {
			public void run() {
				int success = -1;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "image/jpeg");
					// The body length is declared up front, so the bytes stream out instead of
					// being buffered whole first.
					conn.setFixedLengthStreamingMode(data.length);
					OutputStream out = conn.getOutputStream();
					int sent = 0;
					while (sent < data.length) {
						int n = Math.min(8192, data.length - sent);
						out.write(data, sent, n);
						sent += n;
						// Blocks are 8192 bytes, so a 20000-byte photo shows 40, 81 and then 100
						// percent; with no bytes the loop never runs, so there is no division by
						// zero.
						showProgress(sent * 100 / data.length);
					}
					out.close();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						success = 0;
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				// Reached after a reply or an IOException alike, so a failed upload still closes
				// the dialog and reaches UploadDone.
				finish(success, fileName, isRedo);
			}
		}).start();
	}

	private void showProgress(final int percent) {
		handler.post(new Runnable() {
			public void run() {
				progressBar.setProgress(percent);
				percentTxt.setText(percent + "%");
			}
		});
	}

	private void finish(final int success, final String fileName, final boolean isRedo) {
		handler.post(new Runnable() {
			public void run() {
				if (isShowing()) {
					dismiss();
				}
				Toast.makeText(getContext(), success == 0 ? R.string.uploading_pic_succ_str : R.string.uploading_pic_fail_str,
						Toast.LENGTH_SHORT).show();
				done.onDone(success, fileName, isRedo);
			}
		});
	}
}
