/*
 * Downloads a file from a URL to a local path in a background IntentService and reports each stage
 * through local broadcasts. Cancel requests are acted on at once in onStartCommand, on the main
 * thread. Download requests queue for onHandleIntent on the worker thread, which calls
 * downloadFile under a Wi-Fi lock and hands a ProgressReporter to FileTransfer.transfer. The
 * fromUri, timestamp and cancelled fields are shared between those two threads, hence volatile,
 * and a cancel reaches the running transfer through the reporter's own cancelled flag. Each
 * broadcast carries the request's extras so receivers can match it to their request.
 */
package com.sydeZa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
	/**
	 * URI and timestamp of the request being handled; the worker thread writes them and
	 * onStartCommand reads them to decide whether a cancel request applies.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set by an accepted cancel request or by onDestroy; onHandleIntent checks it after the
	 * transfer to report a cancel instead of a download.
	 */
	private volatile boolean cancelled;

	LocalBroadcastManager broadcastManager;
	/**
	 * Reporter of the transfer in progress, kept here so a cancel on the main thread can set its
	 * flag while the worker thread is inside FileTransfer.transfer.
	 */
	ProgressReporter progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags both the service and the current reporter, so a transfer still running returns
		// true from its next onProgress call.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.sydeZa.FileDownloader.action.CANCEL")) {
					// A null URI cancels whatever is current; otherwise the URI must be non-empty
					// and equal the one being downloaded.
					String fromUri = intent.getStringExtra("com.sydeZa.extra.FROM_URI");
					// a cancel request older than the current download is ignored
					boolean timestampOK = true;
					long timestamp = intent.getLongExtra("com.sydeZa.extra.TIMESTAMP", 0);
					// The age check runs only when both timestamps are non-zero: with a current
					// download stamped 500, a cancel stamped 400 is ignored, while one stamped
					// 500, 600 or 0 passes.
					if (timestamp != 0 && this.timestamp != 0) {
						timestampOK = (timestamp >= this.timestamp);
					}
					if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOK)) {
						cancelled = true;
						if (progressListener != null) {
							progressListener.cancelled = true;
						}
						// Reports the URI of the current download, not the one in the cancel
						// request.
						broadcastCancelled(this.fromUri,intent);
						stopSelf();
					}
				}
			}
		}
		// Every intent, cancel ones included, is still passed on to the queue, where cancel ones
		// are skipped.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents were already handled in onStartCommand, so here they only need skipping.
		if ("com.sydeZa.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		fromUri = intent.getStringExtra("com.sydeZa.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.sydeZa.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.sydeZa.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.sydeZa.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.sydeZa.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.sydeZa.extra.OVERWRITE", true);
		// Without a source or target there is nothing to download, so an error is broadcast
		// instead.
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Cancellation is checked before the result, so a cancel is reported even when a file was
		// returned.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		// Null means downloadFile has already broadcast an error.
		if (outputFile != null) {
			broadcastDownloaded(fromUri, outputFile.getAbsolutePath(), intent);
		}
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri != null && toPath != null) {
			File outputFile = new File(toPath);
			if (outputFile.isDirectory()) {
				// When toPath is a directory, the file name is guessed from the URL; the
				// exception thrown below is not caught here.
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName != null) {
					outputFile = new File(outputFile, fileName);
				} else {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}
			// With overwrite off, an existing file is returned untouched, so onHandleIntent
			// reports it as downloaded with no transfer or progress broadcasts.
			if (!overwrite && outputFile.exists()) {
				return outputFile;
			}

			WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
				if (wifiLock != null) {
					// Not reference-counted, so the one release in the finally block frees it.
					wifiLock.setReferenceCounted(false);
					try {
						// If acquiring is unsupported, the error is printed and the download
						// continues without the lock.
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				broadcastDownloading(fromUri, outputFile.getAbsolutePath(), originalIntent);
				// The reporter gets its own copy of the request intent, and it is stored in the
				// field so a cancel can reach it.
				progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
				FileTransfer.transfer(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, progressListener);
				return outputFile;
			} catch (IOException e) {
				e.printStackTrace();
				// On an I/O failure the error message is broadcast and null is returned.
				broadcastError(fromUri, e.getMessage(), originalIntent);
			} finally {
				// Released only if held, since acquiring may have failed or been skipped.
				if(wifiLock != null && wifiLock.isHeld()){
					wifiLock.release();
				}
			}
		}
		return null;
	}

	/**
	 * Receives callbacks from FileTransfer.transfer and turns them into progress broadcasts until
	 * a cancel is flagged.
	 */
	final class ProgressReporter implements FileTransfer.TransferListener {
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getChunkSize() {
			// Five percent of the total, but never under 2 MiB. For a 100 MiB file that is 5 MiB.
			// For a 10 MiB file, 5% is 512 KiB, so 2 MiB is used. Before setTotalBytes is called
			// the total is 0, giving 2 MiB.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			}
			// Once cancelled, no more progress is broadcast, and the return value tells the caller
			// a cancel was requested.
			return cancelled;
		}
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.sydeZa.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			// The request's extras go in first, so the FROM_URI and TO_PATH put afterwards replace
			// any values of the same name.
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.sydeZa.extra.FROM_URI", fromUri);
		intent.putExtra("com.sydeZa.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.sydeZa.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.sydeZa.extra.FROM_URI", fromUri);
		intent.putExtra("com.sydeZa.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.sydeZa.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras are copied only when the request has some.
		if (originalIntent != null && originalIntent.getExtras() != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.sydeZa.extra.FROM_URI", fromUri);
		intent.putExtra("com.sydeZa.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.sydeZa.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.sydeZa.extra.FROM_URI", fromUri);
		intent.putExtra("com.sydeZa.extra.PROGRESS_BYTES", progressBytes);
		// The total is whatever setTotalBytes last received, 0 if it was never called.
		intent.putExtra("com.sydeZa.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.sydeZa.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null && originalIntent.getExtras() != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.sydeZa.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}
}
