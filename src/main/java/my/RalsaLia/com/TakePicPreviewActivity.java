/*
 * Shows one picture named by the intent's "pic_url" extra under its "title_txt" title, lets the
 * user touch-manipulate it, and saves what is on screen to the device gallery. onCreate points the
 * AQuery cache at a folder on external storage before any load, then initData shows a cached copy
 * or downloads and caches the URL. The drawing cache turned on in initView supplies the bitmap
 * that the save button hands to SavePicture, which inserts it through MediaStore on a background
 * thread and turns the drawing cache off when done.
 */
package my.RalsaLia.com;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import java.io.File;

import my.RalsaLia.com.widget.MulitPointTouchListener;

public class TakePicPreviewActivity extends Activity {

	private ImageView imgControl = null;

	private TextView titleTxt;

	private Button saveBtn;

	private AQuery aq;

	private String title;

	private String picUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		aq = new AQuery(this);
		File ext = Environment.getExternalStorageDirectory();
		File cacheDir = new File(ext, "my.RalsaLia.com/images/");
		// Set before initData so both the cached-file lookup and new downloads use this folder.
		AQUtility.setCacheDir(cacheDir);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.show_check_pic_layout);
		initView();
		initData();
		initListener();
	}

	private void initView() {
		imgControl = (ImageView) this.findViewById(R.id.show_pic_show_view);
		// Without this, getDrawingCache in the save handler would have no rendered bitmap to
		// return.
		imgControl.setDrawingCacheEnabled(true);
		titleTxt = (TextView) this.findViewById(R.id.show_pic_title_txt);
		saveBtn = (Button) this.findViewById(R.id.show_pic_save_btn);
	}

	private void initData() {
		Intent mIntent = getIntent();
		title = mIntent.getStringExtra("title_txt");
		picUrl = mIntent.getStringExtra("pic_url");
		titleTxt.setText(title);
		System.out.println("picUrl=" + picUrl);
		// 60*60*24*30*6 = 15,552,000 seconds, six 30-day months.
		int expire_sec = 60 * 60 * 24 * 30 * 6;
		File file = aq.getCachedFile(picUrl);
		if (file != null) {
			// A cached file is shown directly at a target width of 300 without touching the
			// network.
			aq.id(imgControl).image(file, 300);
		} else {
			aq.id(imgControl).cache(picUrl, expire_sec);
			// Downloads with memory and file caching on, width 300, no fallback image, ratio
			// Float.MAX_VALUE so the aspect ratio is kept, while the R.id.progress_bimage view
			// shows progress.
			aq.id(imgControl).progress(R.id.progress_bimage).image(picUrl, true, true, 300, 0, null, 0, Float.MAX_VALUE);
		}

	}

	private void initListener() {
		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Current time in milliseconds, so each save gets a distinct gallery title.
				String fileName = String.valueOf(System.currentTimeMillis());
				if (picUrl != null && picUrl.length() > 8) {
					picUrl.substring(picUrl.indexOf("upfiles/") + 8);
				}
				// Null when nothing has been drawn yet, for example while the download is still
				// running; the user then gets a toast instead.
				Bitmap b = imgControl.getDrawingCache();
				if (b != null) {
					new SavePicture(TakePicPreviewActivity.this, b, fileName).execute();
				} else {
					Toast.makeText(TakePicPreviewActivity.this, getString(R.string.pic_show_null_pic), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		imgControl.setOnTouchListener(new MulitPointTouchListener());//多点触摸

	}

	/**
	 * Shows a progress dialog on the UI thread, inserts the bitmap in the background, then
	 * dismisses the dialog and reports success.
	 */
	private final class SavePicture extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog prog = null;

		private Context mContext;

		private Bitmap bmp;

		private String fileName;

		public SavePicture(Context mContext, Bitmap bmp, String fileName) {
			this.mContext = mContext;
			this.bmp = bmp;
			this.fileName = fileName;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			prog = new ProgressDialog(TakePicPreviewActivity.this);
			prog.setMessage(getString(R.string.pic_saving_pic));
			prog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return saveToLocalAlbum(mContext, bmp, fileName);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (prog != null) {
				prog.dismiss();
			}

			imgControl.setDrawingCacheEnabled(false);
			// Only success is reported; a failed save just closes the dialog.
			if (result) {
				Toast.makeText(TakePicPreviewActivity.this, getString(R.string.pic_show_succ_pic), Toast.LENGTH_SHORT).show();
			}
		}

		private boolean saveToLocalAlbum(Context mContext, Bitmap bmp, String fileName) {
			boolean flag = false;

			// A null context or bitmap skips the insert and returns false.
			if (null != mContext && null != bmp) {
				try {
					String url = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), bmp, fileName, "");
					// insertImage returns the new content URI as a string, or null when the insert
					// fails, so null means not saved.
					flag = url != null;
					System.out.println("url=" + url);
					// 通知相册更新
					mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return flag;
		}

	}
}
