/*
 * Runs downloads one request at a time on the IntentService worker thread and reports each stage
 * as a local broadcast: DOWNLOADING before the transfer, PROGRESS from the callback, then
 * DOWNLOADED, CANCELLED or ERROR. onHandleIntent reads the request extras and hands them to
 * downloadFile, which holds a Wi-Fi lock while DownloadUtil writes the target file. A CANCEL
 * intent is acted on at once in onStartCommand on the main thread by setting the cancelled flags
 * that the worker and the running DownloadCallback read. Every broadcast carries the request's own
 * extras so receivers can tell downloads apart.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	LocalBroadcastManager broadcastManager;
	/**
	 * Written on both the main thread (onStartCommand, onDestroy) and the worker thread, hence
	 * volatile; fromUri and timestamp describe the current request so a CANCEL can be matched
	 * against it.
	 */
	private volatile boolean cancelled;
	private volatile long timestamp;
	private volatile String fromUri;
	DownloadCallback callback;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file, or null when either argument is null or the transfer throws
	 * IOException.
	 */
	private File downloadFile(String fromUri, String toPath, String accept, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if (fromUri != null && toPath != null) {
			File toFile = new File(toPath);
			// For a directory target the name is guessed from the URI alone, since no content
			// disposition or MIME type is passed.
			if (toFile.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				toFile = new File(toFile, filename);
			}

			// With overwrite off, an existing file is returned as is, with no DOWNLOADING
			// broadcast, and onHandleIntent then reports it as DOWNLOADED.
			if (!overwrite && toFile.exists()) {
				return toFile;
			}
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
				if (wLock != null) {
					// Not reference counted, so the single release in finally frees it; a failed
					// acquire is only logged and the download still goes ahead.
					wLock.setReferenceCounted(false);
					try {
						wLock.acquire();
					} catch (UnsupportedOperationException ex) {
						ex.printStackTrace();
					}
				}
				try {
					String absolutePath = toFile.getAbsolutePath();
					Intent localIntent = new Intent();
					localIntent.setAction("com.solnezo.Mp3.Ani.Carera.Offline.FileDownloader.broadcast.DOWNLOADING");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null)
						localIntent.putExtras(intent.getExtras());
					localIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI", fromUri);
					localIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TO_PATH", absolutePath);
					broadcastManager.sendBroadcast(localIntent);

					// A new callback for each request, kept in the field so a cancel or onDestroy
					// can flag the transfer in progress.
					callback = new DownloadCallback(fromUri, new Intent(intent));
					DownloadUtil.download(fromUri, toFile, accept, unacceptableMimeTypes, callback);
					return toFile;
				} catch (IOException e) {
					e.printStackTrace();
					broadcastError(fromUri, e.getMessage(), intent);
				}
			} finally {
				if (wLock != null && wLock.isHeld()) {
					wLock.release();
				}
			}
		}
		return null;
	}

	private void broadcastCancelled(String fromUri, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.solnezo.Mp3.Ani.Carera.Offline.FileDownloader.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			localIntent.putExtras(intent.getExtras());
		localIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI", fromUri);
		// Broadcasts the Intent to receivers in this application.
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.solnezo.Mp3.Ani.Carera.Offline.FileDownloader.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			localIntent.putExtras(intent.getExtras());
		localIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.ERROR_MESSAGE", errorMessage);
		// Broadcasts the Intent to receivers in this application.
		broadcastManager.sendBroadcast(localIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Sets both flags so a transfer still running sees a cancel when the service is torn down.
		cancelled = true;
		if (callback != null)
			callback.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; its queued copy carries no request.
		if ("com.solnezo.Mp3.Ani.Carera.Offline.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Cleared for each request so a cancel aimed at an earlier download does not stop this
		// one.
		cancelled = false;
		fromUri = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TIMESTAMP", 0L);
		String toPath = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TO_PATH");
		String accept = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.OVERWRITE", true);

		if (this.fromUri != null && toPath != null) { // Check is valid parameters
			File file = downloadFile(this.fromUri, toPath, accept, unacceptableMimeTypes, overwrite, intent);
			// Checked before the file so a cancelled request is reported as CANCELLED even when
			// downloadFile returned a file.
			if (cancelled) {
				broadcastCancelled(this.fromUri, intent);
			} else if (file != null) {
				String fromUri = this.fromUri;
				String absolutePath = file.getAbsolutePath();
				Intent localIntent = new Intent();
				localIntent.setAction("com.solnezo.Mp3.Ani.Carera.Offline.FileDownloader.broadcast.DOWNLOADED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					localIntent.putExtras(intent.getExtras());
				localIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI", fromUri);
				localIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TO_PATH", absolutePath);
				// Broadcasts the Intent to receivers in this application.
				broadcastManager.sendBroadcast(localIntent);
			}
		} else {
			broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.solnezo.Mp3.Ani.Carera.Offline.FileDownloader.action.CANCEL")) {
					String fromUri = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI");
					long timestamp = intent.getLongExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TIMESTAMP", 0L);
					// A cancel stamped earlier than the current request is stale: with the
					// download stamped 1000, a cancel stamped 900 is ignored, one stamped 1000 or
					// later applies, and 0 on either side skips the check.
					boolean timestampIsOk = timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp;

					// A cancel without FROM_URI stops whatever is downloading; one with an empty
					// URI, another URI or a stale timestamp is only passed on to the queue, where
					// onHandleIntent drops it.
					if (fromUri != null && (fromUri.length() == 0 || !fromUri.equals(this.fromUri) || !timestampIsOk))
						return super.onStartCommand(intent, flags, startId);

					// The worker reports CANCELLED when the transfer stops; queued requests go on.
					cancelled = true;
					if (callback != null)
						callback.cancelled = true;
					return super.onStartCommand(intent, flags, startId);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private final class DownloadCallback implements DownloadUtil.ProgressListener {
		private String fromUri;
		private Intent intent;
		private long totalBytes;
		volatile boolean cancelled;

		DownloadCallback(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		/**
		 * Sends a PROGRESS broadcast unless cancelled, with TOTAL_BYTES as last given to
		 * setTotalBytes, and returns the cancel flag to DownloadUtil.
		 */
		@Override
		public final boolean onProgress(long progressBytes) {
			if (!this.cancelled) {
				String fromUri = this.fromUri;
				long totalBytes = this.totalBytes;
				Intent intent = this.intent;
				Intent localIntent = new Intent();
				localIntent.setAction("com.solnezo.Mp3.Ani.Carera.Offline.FileDownloader.broadcast.PROGRESS");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					localIntent.putExtras(intent.getExtras());
				localIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI", fromUri);
				localIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.PROGRESS_BYTES", progressBytes);
				localIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TOTAL_BYTES", totalBytes);
				// Broadcasts the Intent to receivers in this application.
				broadcastManager.sendBroadcast(localIntent);
			}
			return this.cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		// Progress is reported every 5% of the total size, but no more often than every 2 MiB.
		@Override
		public final int getNotifyInterval() {
			// With a 100 MiB total, 5% is 5242880 bytes, above the floor; with 10 MiB, 5% is
			// 524288, so 2097152 is used; a total of 0 also gives 2097152.
			return Math.max((int) (this.totalBytes * 0.05), 2097152);
		}
	}
}
