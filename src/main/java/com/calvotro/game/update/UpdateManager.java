/*
 * The notice dialog leads to a non-cancelable progress dialog, and the download then runs on a
 * worker thread into update.apk in the app's external files directory. Progress updates and the
 * final dismissal are posted back to the UI thread. Installation starts only when the loop was
 * neither cancelled nor failed. mCancelled is the one flag shared by the Cancel button, the worker
 * and the completion step.
 */
package com.calvotro.game.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.calbefen.wsmz.mi.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 客户端更新：提示新版本，下载安装包并安装
public class UpdateManager {
	private final Activity mActivity;
	private final String mUrl;
	/**
	 * Expected size in bytes, used only for the notice text; it is 0 with the two-argument
	 * constructor.
	 */
	private final int mLength;
	private ProgressBar mProgressBar;
	private TextView mProgressText;
	private AlertDialog mDownloadDialog;
	/**
	 * Written by the Cancel button on the UI thread and by the worker on failure, and read by
	 * both, hence volatile.
	 */
	private volatile boolean mCancelled;

	public UpdateManager(Activity activity, String url) {
		this(activity, url, 0);
	}

	public UpdateManager(Activity activity, String url, int length) {
		mActivity = activity;
		mUrl = url;
		mLength = length;
	}

	public void showNoticeDialog() {
		// Example: a length of 3145728 shows 3.00 MB (3145728 / 1048576), and a length of 0 shows
		// 0.00 MB.
		new AlertDialog.Builder(mActivity).setTitle("发现新版本")
				.setMessage(String.format("新版本大小 %.2f MB，是否现在更新？", mLength / 1048576f))
				.setCancelable(false)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDownloadDialog();
					}
				})
				.setNegativeButton("以后再说", null).create().show();
	}

	public void showDownloadDialog() {
		// The views are kept in fields because showProgress updates them from the UI thread while
		// the worker runs.
		View view = LayoutInflater.from(mActivity).inflate(R.layout.csly_update_process, null);
		mProgressBar = (ProgressBar) view.findViewById(R.id.csly_update_progressbar);
		mProgressText = (TextView) view.findViewById(R.id.csly_update_text);
		mDownloadDialog = new AlertDialog.Builder(mActivity).setTitle("正在下载新版本").setView(view)
				.setCancelable(false)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only stops the loop before its next read, and the button's click also
						// closes the dialog.
						mCancelled = true;
					}
				}).create();
		mDownloadDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}).start();
	}

	private void download() {
		// Fixed name, so each download overwrites the previous file.
		final File apk = new File(mActivity.getExternalFilesDir(null), "update.apk");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			// -1 when the server sends no length, in which case progress stays at 0%.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			// shown starts at -1 so that the first chunk is always reported, even at 0%.
			int count, done = 0, shown = -1;
			while (!mCancelled && (count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
				done += count;
				// Multiplying as long avoids int overflow past about 21 MB; for example, 25000 of
				// 50000 bytes gives 50.
				int percent = total > 0 ? (int) (done * 100L / total) : 0;
				// Only changed values are posted, so the UI gets at most one update per percent
				// step instead of one per chunk.
				if (percent != shown)
					showProgress(shown = percent);
			}
			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Reuses the cancel flag, so the completion step below skips installing after an
			// error.
			mCancelled = true;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mActivity, "下载失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
				}
			});
		}
		// Runs after success, cancel and failure alike, so the progress dialog always closes.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDownloadDialog.dismiss();
				// After a cancel or failure, the partial file stays on disk and is not installed.
				if (!mCancelled)
					install(apk);
			}
		});
	}

	private void showProgress(final int percent) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setProgress(percent);
				mProgressText.setText(percent + "%");
			}
		});
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Data and type are set in one call because Intent.setType clears previously set data.
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mActivity.startActivity(intent);
	}
}
