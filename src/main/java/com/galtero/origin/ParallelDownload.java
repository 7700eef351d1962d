/*
 * Runs a worker thread that takes a Group from a shared blocking queue, pulls that group's next
 * URL and puts the group back at the tail, so the group's remaining URLs are served in turn with
 * other queued groups. Each URL is served from the file cache when a usable entry exists.
 * Otherwise it is fetched over HTTP with the group's cookie and streamed either into a cache file
 * or into a byte array. The outcome is posted to the parent downloader's handler as a message
 * carrying a DownloadStreamInfo or DownloadMemoryInfo. checkGroupAndCancel, called from another
 * thread, sets a volatile flag that the connect and read steps poll to abandon the current URL,
 * while a missing SD card, short storage or a failed write end the thread.
 */
package com.galtero.origin;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.db.LocalPreferences;
import com.cydador.landscapearchitectbusiness.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 
 * Thread class which do the downloading itself by downloading a list of items and then firing a message to the handler
 */
class ParallelDownload extends Thread
{
	/**
	 * Size of the single read buffer reused for every URL; reads fill it up to this size before it
	 * is flushed, so each full flush writes exactly 65536 bytes.
	 */
	private static final int HTTPREADBUFFERSIZE = 65536;

	private final String LOG_TAG = getClass().getName().toString();

	// Queue to take requests from
	private LinkedBlockingQueue<Group> mGroups;
	/**
	 * Parent downloader's handler, taken once in the constructor; every result and error code is
	 * posted here, so it is handled on that handler's thread.
	 */
	private Handler mParentHandler;
	/**
	 * Group being served, volatile because checkGroupAndCancel reads it from another thread; it is
	 * set by take() and cleared to null after a result is posted.
	 */
	private volatile Group mCurGroup;
	private byte[] mHttpReadBuffer;
	private ParallelDownloader mParent;
	/**
	 * Polled between steps rather than interrupting the thread, so a blocking connect or read
	 * completes before a cancel takes effect.
	 */
	private volatile boolean mCancelCurrentUrl = false;
	/**
	 * Two slots of URLs whose cache file gets an ".html" suffix while urlsComparable is true.
	 */
	private String[] urlToCompare = new String[2];
	/**
	 * The first file download whose URL matches neither slot clears this, so it must be set again
	 * for later matches.
	 */
	private boolean urlsComparable = false;

	public ParallelDownload (ParallelDownloader parent, LinkedBlockingQueue<Group> groupList) {
		mGroups = groupList;
		mParentHandler = parent.getLocalHandler ();
		mParent = parent;
		mCurGroup = null;
		mHttpReadBuffer = new byte[HTTPREADBUFFERSIZE];

	}

	/* package */void setAdditionalInformation (String url) {
		// Slots fill in order: the first call fills [0], the second fills [1], and a call with [1]
		// already set restarts at [0] and clears [1]. Example: a, b, c leaves [c, null]; a further
		// d gives [c, d].
		if (urlToCompare [1] != null) {
			urlToCompare [0] = url;
			urlToCompare [1] = null;
		} else {
			if (urlToCompare [0] == null){
				urlToCompare [0] = url;
			} else {
				urlToCompare [1] = url;
			}
		}
	}

	/* package */void setUrlsComparable (boolean value) {
		urlsComparable = value;
	}

	/**
	 * Cancels only when the id matches the group now being served. mCurGroup is read once into a
	 * local so a concurrent reset to null cannot matter, and the group's id is read under its
	 * monitor.
	 */
	public void checkGroupAndCancel (int groupId) {
		Group group = mCurGroup;
		if (group != null) {
			synchronized (group) {
				if (group.getId () == groupId) {
					mCancelCurrentUrl = true;
				}
			}
		}
	}

	/**
	 * Per-URL state is declared once outside the loop and reset at the start of each URL, so every
	 * value read later in an iteration comes from that iteration or from the group.
	 */
	@Override
	public void run () {
		String url;
		String tlocal;
		String local;
		StringBuilder debugLog = new StringBuilder ();
		String threadName = getName ();
		HttpGet httpGet;
		HttpClient httpclient;
		InputStream httpStream = null;
		int totalRead;
		int bytesInBuffer;
		int bytesRead;
		int length;
		boolean isHTTPReadSuccessful;
		File oFile;
		boolean isConnectionSuccessful;
		boolean errorLoadingFile;
		boolean storeToTemporaryThenRename;
		boolean storeFile;
		FileCache cache = GalteRoApplication.getInstance ().getFileCacheInstance ();
		boolean outputError;
		FileCache.CachedFileInfo cacheInfo;
		ParallelDownloader.DownloadStreamInfo dsi;
		ParallelDownloader.DownloadMemoryInfo dmi;
		FileOutputStream os1 = null;
		ByteArrayOutputStream os2;
		LocalPreferences prefs = LocalPreferences.getInstance ();
		// Read once at thread start, so a later change of the storage preference is not seen by a
		// running worker.
		boolean storeOnSD = prefs.isSDCardUsed ();
		String cookieStr;
		byte [] memoryData = (byte [])null;

		while (!isInterrupted ()) {
			try {
				// Blocks until a group is queued; an interrupt while waiting ends the thread.
				mCurGroup = mGroups.take ();
			} catch (InterruptedException e) {
				break;
			}
			mCancelCurrentUrl = false;
			// A group with no URLs left yields null and is not put back, which is how exhausted
			// groups leave the queue.
			url = mCurGroup.getNextUrl ();
			mCurGroup.getListSize ();
			cookieStr = mCurGroup.getCookieString ();
			if (url == null){
				continue;
			}
			try {
				// Re-queued before this URL is downloaded, so another worker can take the group's
				// next URL at the same time, and the group stays queued even if this URL fails.
				mGroups.put (mCurGroup);
			} catch (InterruptedException e) {
				break;
			}

			// When SD storage is chosen but no card is mounted, the thread sends MSG_ERROR_NOSDCARD, calls
			// finishAll(-1) and exits.
			if (!isExternalStoragePresent () && storeOnSD) {
				if (mParentHandler != null) {
					mParentHandler.obtainMessage (ParallelDownloader.MSG_ERROR_NOSDCARD, 0, 0, null).sendToTarget ();
				}
				GalteRoApplication.getInstance ().finishAll (-1);
				break;
			}

			cacheInfo = null;
			// Memory downloads never consult the file cache.
			if (!mCurGroup.isLoadToMemory ()) {
				cacheInfo = cache.checkFile (url);
			}

			isConnectionSuccessful = false;
			isHTTPReadSuccessful = true;
			outputError = false;
			local = null;
			errorLoadingFile = false;
			storeFile = false;
			storeToTemporaryThenRename = false;
			tlocal = null;
			totalRead = 0;
			length = -1;
			os1 = null;

			debugLog.setLength (0);
			debugLog.append ("URL '" + url + "'\n");
			debugLog.append ("Cache info " + (cacheInfo != null ? "exists, file in " + (cacheInfo.getPersistentCacheFlag () ? "persistent" : "temporary") + " cache" : "not exists") + "\n");
			// A temporary-cache hit is discarded and refetched when the group wants a cacheable,
			// non-temporary copy; a persistent hit is always reused.
			if (cacheInfo != null && !cacheInfo.getPersistentCacheFlag () && mCurGroup.isCacheable () && !mCurGroup.isTemporaryCached ()) {
				cache.drop (cacheInfo);
				cacheInfo = null;
			}

			// On a cache hit there is no network access and the cached file name is reported as
			// the result.
			if (cacheInfo != null) {
				local = cacheInfo.getFileName ();
			} else {
				// When offline, the fetch is skipped and reported as an error, unless the integer
				// resource equals 1, in which case the request is still attempted.
				boolean connected = mParent.getConnectivityMonitor ().isConnected ();
				if (!connected) {
					WifiManager wifiManager = (WifiManager) mParent.getParentContext ().getSystemService (Context.WIFI_SERVICE);
					Log.v (LOG_TAG, " wifiManager.getWifiState() = " + wifiManager.getWifiState ());
					if (mParent.getParentContext ().getResources ().getInteger (R.integer.znook_compatibility) != 1) {
						errorLoadingFile = true;
					}
				}
				if (!errorLoadingFile) {
					try {
						httpGet = new HttpGet (url);
						if (cookieStr != null) {
							httpGet.setHeader ("Cookie", cookieStr);
						}
						httpclient = new DefaultHttpClient ();
						HttpResponse response = httpclient.execute (httpGet);
						// The content length is cast to int and is -1 when the server sends none;
						// later checks treat any negative value as unknown.
						length = (int) response.getEntity ().getContentLength ();
						httpStream = response.getEntity ().getContent ();
						isConnectionSuccessful = true;
					} catch (IllegalArgumentException exeption) {
						// HttpGet parses the string as a URI, which fails on unescaped spaces; the
						// retry replaces them with '+' and sends no cookie. The rewritten url is
						// also the one reported in the result message.
						url = url.replaceAll (" ", "+");
						try {
							httpGet = new HttpGet (url);
							httpclient = new DefaultHttpClient ();
							HttpResponse response = httpclient.execute (httpGet);
							length = (int) response.getEntity ().getContentLength ();
							httpStream = response.getEntity ().getContent ();
							isConnectionSuccessful = true;
						} catch (Exception e) {
							e.printStackTrace ();
						}
					} catch (Exception e) {
						e.printStackTrace ();
					}
					// No answer (e.g. refused): an error, not a read of the previous URL's stream.
					errorLoadingFile = !isConnectionSuccessful;
				}
				// A cancel detected here closes the stream and moves on to the next group without
				// posting any message for this URL.
				if (mCancelCurrentUrl) {
					mCancelCurrentUrl = false;
					debugLog.append ("Cancel detected while connecting\n");
					try {
						if (httpStream != null) {
							httpStream.close ();
						}
					} catch (IOException e) {
						e.printStackTrace ();
					}
					continue;
				}

				// The space check only runs when Content-Length is known. On failure the thread
				// sends MSG_INSUFFICIENTSTORAGE and stops.
				if (length > 0 && !cache.isFreeSpaceOnStorage (length, !mCurGroup.isTemporaryCached ())) {
					try {
						httpStream.close ();
					} catch (IOException e) {
						e.printStackTrace ();
					}
					mParentHandler.obtainMessage (ParallelDownloader.MSG_INSUFFICIENTSTORAGE).sendToTarget ();
					break; // Not enough space
				}

				if (mCancelCurrentUrl) {
					mCancelCurrentUrl = false;
					try {
						if (httpStream != null) {
							httpStream.close ();
						}
					} catch (IOException e) {
						e.printStackTrace ();
					}
					debugLog.append ("Cancel detected while response code reading\n");
					continue;
				}

				// Content is stored only when the connection succeeded.
				if (!errorLoadingFile) {
					storeFile = true;
				}
				debugLog.append ("storeFile==" + storeFile + "\n");
				if (storeFile) {

					if (!mCurGroup.isLoadToMemory ()) {
						String htmlSuffix = null;
						if (urlsComparable) {
							if (urlToCompare [0] != null){
								Log.v (LOG_TAG, "urlToCompare[0] = " + urlToCompare[0]);
							} else {
								Log.v (LOG_TAG, "urlToCompare[0] = null");
							}
							if (urlToCompare [1] != null){
								Log.v (LOG_TAG, "urlToCompare[1] = " + urlToCompare[1]);
							} else {
								Log.v (LOG_TAG, "urlToCompare[1] = null");
							}
						}
						// The cache file gets an ".html" suffix only when comparison is enabled
						// and the URL equals one of the two recorded slots.
						if (urlsComparable && ((urlToCompare [0] != null && urlToCompare [0].equals (url)) || (urlToCompare [1] != null && urlToCompare [1].equals (url)))) {
							Log.v (LOG_TAG, "URL is : " + url + "  !!!!!!!!!!!!!!!!!!!");
							htmlSuffix = new String(".html");
						} else {
							urlsComparable = false;
						}
						// The local path is derived from the issue id, persistence, URL, suffix,
						// path fragment and UUID flag; its file name is where the body is written.
						cacheInfo = cache.new CachedFileInfo (mCurGroup.getIssueId (), !mCurGroup.isTemporaryCached (), url, htmlSuffix,
								mCurGroup.getLocalPathFragment (), mCurGroup.isUUID ());
						local = cacheInfo.getFileName ();
						debugLog.append ("Local: " + local + "\n");
						if (storeToTemporaryThenRename) {
							tlocal = local.concat ("_tmp");
							oFile = new File (tlocal);
						} else {
							oFile = new File (local);
						}

						// Any existing file at the target is removed first, so the new body is
						// never appended to or mixed with an old one.
						if (oFile.exists ()) {
							oFile.delete ();
						}

						try {
							os1 = new FileOutputStream (oFile);
						} catch (FileNotFoundException e2) {
							e2.printStackTrace ();
							Log.v (LOG_TAG, " FileNotFoundException");
							errorLoadingFile = true;
							outputError = true;
							Log.v (LOG_TAG, "ERROR WITH URL " + url + "  lllllllllllllllllllllllll with local = " + local);
							e2.printStackTrace ();
						}

						bytesInBuffer = 0;
						// Fills the buffer from offset bytesInBuffer, flushes it only when full,
						// and writes the partial remainder at end of stream. Example: a
						// 100000-byte body is written as one full 65536-byte flush, then 34464
						// bytes at end of stream.
						while (!errorLoadingFile && !isInterrupted () && !mCancelCurrentUrl) {
							bytesRead = -1;
							try {
								bytesRead = httpStream.read (mHttpReadBuffer, bytesInBuffer, HTTPREADBUFFERSIZE - bytesInBuffer);
							} catch (IOException e) {
								// bytesRead stays -1 after a failed read, so the loop flushes what
								// it holds and exits; isHTTPReadSuccessful records the failure for
								// the length check below.
								e.printStackTrace ();
								if (bytesInBuffer > 0) {
									bytesRead = -1;
								}
								isHTTPReadSuccessful = false;
							}
							if (bytesRead < 0 || isInterrupted ()) {
								if (bytesInBuffer > 0) {
									try {
										os1.write (mHttpReadBuffer, 0, bytesInBuffer);
									} catch (IOException e) {
										Log.v (LOG_TAG, " exception writting os1");
										e.printStackTrace ();
										errorLoadingFile = true;
										outputError = true;
									}
								}
								break;
							} else {
								bytesInBuffer += bytesRead;
								totalRead += bytesRead;
								if (bytesInBuffer == HTTPREADBUFFERSIZE) {
									try {
										os1.write (mHttpReadBuffer);
										bytesInBuffer = 0;
									} catch (IOException e) {
										Log.v (LOG_TAG, " exception writting os2");
										e.printStackTrace ();
										errorLoadingFile = true;
										outputError = true;
										break;
									}
								}
							}
						}
						if (mCancelCurrentUrl) {
							debugLog.append ("Cancel flag set, Content-Length==" + length + ", currently read " + totalRead + " bytes\n");
						}
						if (os1 != null) {
							try {
								os1.close ();
							} catch (Exception e) {
								Log.v (LOG_TAG, " closing os");
								e.printStackTrace ();
								errorLoadingFile = true;
								outputError = true;
							}
						}

						// The download counts as complete only if it was not cancelled and, when
						// Content-Length is known, exactly that many bytes arrived. With an
						// unknown length, any byte count is accepted if no read failed.
						if ((length >= 0 && length != totalRead) || mCancelCurrentUrl || !isHTTPReadSuccessful) {
							isHTTPReadSuccessful = false;
							errorLoadingFile = true;
							Log.v (LOG_TAG, " errorLoadingFile = true++++++++++++++++++++++++++++++++");
						}
						// Example: a Content-Length of 5000 with 4000 bytes read reaches the else
						// branch and the partial file is deleted.
						if (!errorLoadingFile) {
							if (storeToTemporaryThenRename) {
								if (!oFile.renameTo (new File (local))) {
									Log.e (threadName, "Error renaming files:");
									Log.e (threadName, tlocal);
									Log.e (threadName, local);
								}
							}
							// The written size is recorded before the entry is passed to the
							// cache, and only cacheable groups are passed at all; for other groups
							// the file simply stays on disk.
							cacheInfo.updateFileSize ();
							if (!mCurGroup.isTemporaryCached ()) {
								cacheInfo.setIssueId (mCurGroup.getIssueId ());
							}
							if (mCurGroup.isCacheable ()) {
								cache.storeFileInCache (cacheInfo);
							}
						} else {
							if (!storeToTemporaryThenRename && oFile.exists ()) {
								oFile.delete ();
							}
						}
					} else {
						debugLog.append ("Content will be placed into RAM\n");

						// The memory buffer is pre-sized to Content-Length when it is positive; an
						// unknown or zero length uses the default size and grows as needed.
						os2 = length <= 0 ? new ByteArrayOutputStream () : new ByteArrayOutputStream (length);

						bytesInBuffer = 0;
						while (!errorLoadingFile && !isInterrupted () && !mCancelCurrentUrl) {
							bytesRead = -1;
							try {
								bytesRead = httpStream.read (mHttpReadBuffer, bytesInBuffer, HTTPREADBUFFERSIZE - bytesInBuffer);
							} catch (IOException e) {
								if (bytesInBuffer > 0) {
									bytesRead = -1;
								}
								isHTTPReadSuccessful = false;
								errorLoadingFile = true;
							} catch (NullPointerException e) {
							}
							if (bytesRead < 0 || isInterrupted ()) {
								if (bytesInBuffer > 0) {
									// ByteArrayOutputStream's ranged write declares no
									// IOException, so this flush needs no handler.
									os2.write (mHttpReadBuffer, 0, bytesInBuffer);
								}
								break;
							} else {
								bytesInBuffer += bytesRead;
								totalRead += bytesRead;
								if (bytesInBuffer == HTTPREADBUFFERSIZE) {
									try {
										os2.write (mHttpReadBuffer);
										bytesInBuffer = 0;
									} catch (IOException e1) {
										Log.v (LOG_TAG, " exeption writting to memory Out stream ");
										e1.printStackTrace ();
										errorLoadingFile = true;
										break;
									}
								}
							}
						}

						if (mCancelCurrentUrl) {
							debugLog.append ("Cancel flag set, Content-Length==" + length + ", currently read " + totalRead + " bytes\n");
						}
						// On this path no Content-Length comparison is made, so only a read
						// exception or a failed flush marks the memory download as failed.
						if (!errorLoadingFile) {
							memoryData = os2.toByteArray ();
						} else {
							memoryData = null;
						}
						try {
							os2.close ();
						} catch (IOException e1) {
						}
					}
				}

				if (isInterrupted ()) {
					debugLog.append ("Interrupted on read operation\n");
				}

				if (isHTTPReadSuccessful) {
					debugLog.append ("Read OK, length " + (length >= 0 ? length : totalRead) + " bytes\n");
				} else {
					debugLog.append ("Read fail, length on server " + length + " bytes, arrived " + totalRead + " bytes\n");
				}

				// The stream is closed only when a connection was made; the cancel and storage
				// branches above close it themselves.
				if (isConnectionSuccessful && httpStream != null) {
					try {
						httpStream.close ();
					} catch (IOException e) {
					}
				}

				// A failed download is still reported as a success when a file already exists
				// under the cache entry's name, and that file becomes the result.
				if (errorLoadingFile) {
					if (cacheInfo != null && new File (cacheInfo.getFileName ()).exists ()) {
						local = cacheInfo.getFileName ();
						errorLoadingFile = false;
					}
				}
			}

			if (outputError) {
				debugLog.append ("Write to output file fails.\n");
			}

			Log.i (threadName, debugLog.toString ());

			// Results go to the handler as MSG_DOWNLOADCOMPLETED / MSG_ERROR_DOWNLOAD for file
			// downloads and MSG_DOWNLOADTOMEMORYCOMPLETED / MSG_DOWNLOADTOMEMORYFAILED for memory downloads.
			// Failures carry arg1 = 1.
			if (!outputError) {
				// A cancelled URL posts nothing, so the handler hears only about completed or
				// failed URLs.
				if (mParentHandler != null) {
					if (!mCancelCurrentUrl) {
						if (!mCurGroup.isLoadToMemory ()) {
							dsi = new ParallelDownloader.DownloadStreamInfo ();
							dsi.url = url;
							dsi.groupId = mCurGroup.getId ();
							dsi.user = mCurGroup.getUserObject ();
							if (!errorLoadingFile) {
								dsi.local = local;
								mParentHandler.obtainMessage (ParallelDownloader.MSG_DOWNLOADCOMPLETED, 0, 0, dsi).sendToTarget ();
							} else {
								dsi.local = null;
								mParentHandler.obtainMessage (ParallelDownloader.MSG_ERROR_DOWNLOAD, 1, 0, dsi).sendToTarget ();
							}
						} else {
							dmi = new ParallelDownloader.DownloadMemoryInfo ();
							dmi.url = url;
							dmi.groupId = mCurGroup.getId ();
							dmi.user = mCurGroup.getUserObject ();
							if (!errorLoadingFile) {
								dmi.data = memoryData;
								mParentHandler.obtainMessage (ParallelDownloader.MSG_DOWNLOADTOMEMORYCOMPLETED, 0, 0, dmi).sendToTarget ();
							} else {
								Log.v (LOG_TAG, "send message MSG_DOWNLOADTOMEMORYFAILED");
								dmi.data = null;
								mParentHandler.obtainMessage (ParallelDownloader.MSG_DOWNLOADTOMEMORYFAILED, 1, 0, dmi).sendToTarget ();
							}
						}
					}
				}
				if (mCancelCurrentUrl) {
					Log.i (threadName, "URL cancelled: " + url);
				}
				// Clearing the current group makes checkGroupAndCancel a no-op until the next
				// take, so a late cancel cannot hit the next URL.
				mCurGroup = null;
				mCancelCurrentUrl = false;
			} else {
				// A write failure stops this thread. It reports MSG_INSUFFICIENTSTORAGE when storage is short
				// for the known length, otherwise MSG_UNKNOWNIOERROR.
				if (length > 0 && !cache.isFreeSpaceOnStorage (length, !mCurGroup.isTemporaryCached ())) {
					mParentHandler.obtainMessage (ParallelDownloader.MSG_INSUFFICIENTSTORAGE).sendToTarget ();
				} else {
					mParentHandler.obtainMessage (ParallelDownloader.MSG_UNKNOWNIOERROR).sendToTarget ();
				}
				break;
			}
		}
		// The buffer is released when the loop ends, so a finished worker cannot be run again
		// usefully.
		mHttpReadBuffer = null;
	}

	/**
	 * Only the MEDIA_MOUNTED state counts as present; a read-only or missing card counts as
	 * absent.
	 */
	private boolean isExternalStoragePresent() {
		String state = Environment.getExternalStorageState();
		return  Environment.MEDIA_MOUNTED.equals(state);
	}
}
