/*
 * Answers gallery requests from a Unity scene object named AndroidGalleryManager by querying
 * Android's MediaStore and posting the results back as text through UnityPlayer.UnitySendMessage.
 * List methods build an SQL selection from media types, MIME types and a path prefix, run it
 * through AndroidGalleryQueryHandler, and flatten rows into fields joined by "&sep.;" with
 * "&div.;" between key and value. Records are then joined by "&arr.;". Counts return through
 * MediaNativeMaxCountCallback and thumbnail details through ThumbNativeCallback, which is built on
 * a shared static thread pool. Overloads without a Context take one from
 * UnityPlayer.currentActivity, which must be set before they are called.
 */
package jp.co.alneto.android.androidgallerylibrary;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static entry points; the shared mutable state is the static thread pools and their
 * work queues.
 */
public class AndroidGalleryBridge {
	private static final String TAG = "AndroidGalleryBridge";
	/**
	 * Column names used by queryMiniThumbnail to match a video thumbnail row by source id and
	 * thumbnail kind.
	 */
	public static final String VIDEO_ID = "video_id";
	public static final String KIND = "kind";
	public static final String DATA = "_data";
	public static final String AUTHORITY = "media";
	/**
	 * This is a compile-time constant, so it is already in place when getContentUri runs during
	 * the static initialisation of EXTERNAL_CONTENT_URI below.
	 */
	private static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";
	public static final Uri EXTERNAL_CONTENT_URI = getContentUri("external");

	/**
	 * Core and maximum sizes are equal, so the pool holds at most 8 threads. Because the work
	 * queue is unbounded, further thumbnail batches wait in the queue and are not rejected.
	 */
	private static final int CORE_POOL_SIZE = 8;
	private static final int MAXIMUM_POOL_SIZE = 8;
	/**
	 * Keep-alive applies only to threads above the core size; with core and maximum both 8, idle
	 * threads stay alive.
	 */
	private static final int KEEP_ALIVE_TIME = 1;
	// Sets the Time Unit to seconds
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

	private final Uri videoSourceUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	private final Uri imageSourceUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	/**
	 * Created on the first thumbnail request by getThumbnailPath and reused afterwards; it takes
	 * its tasks from mDownloadWorkQueue.
	 */
	private static ThreadPoolExecutor mDownloadThreadPool = null;
	// A queue of Runnables for the thumbnail lookups
	private static final BlockingQueue<Runnable> mDownloadWorkQueue = new LinkedBlockingQueue<Runnable>();

	private static ThreadPoolExecutor mQueryThreadPool = null;
	// A queue of Runnables for queries
	private static final BlockingQueue<Runnable> mQueryWorkQueue = new LinkedBlockingQueue<Runnable>();

	/**
	 * Joins the records with "&arr.;" and sends them to AndroidGalleryManager.MediaNativeCallback,
	 * so {"a","b"} becomes "a&arr.;b". A null array sends an empty string, and a null element is
	 * appended as the text "null".
	 */
	public static void MediaNativeCallback(String[] sArray) {
		final StringBuilder sb = new StringBuilder();
		if (sArray != null) {
			for (int i = 0, len = sArray.length; i < len; i++) {
				sb.append(sArray[i]);
				if (i + 1 < len) {
					sb.append("&arr.;");
				}
			}
		}
		UnityPlayer.UnitySendMessage("AndroidGalleryManager", "MediaNativeCallback", sb.toString());
	}

	/**
	 * Sends a count, already turned into decimal text by the callers, to
	 * AndroidGalleryManager.MediaNativeMaxCountCallback.
	 */
	public static void MediaNativeMaxCountCallback(String value) {
		UnityPlayer.UnitySendMessage("AndroidGalleryManager", "MediaNativeMaxCountCallback", value);
	}

	/**
	 * Uses the same "&arr.;" join as MediaNativeCallback but delivers to ThumbNativeCallback. It
	 * is called from a pool thread, not the thread that made the request.
	 */
	public static void ThumbNativeCallback(String[] sArray) {
		final StringBuilder sb = new StringBuilder();
		if (sArray != null) {
			for (int i = 0, len = sArray.length; i < len; i++) {
				sb.append(sArray[i]);
				if (i + 1 < len) {
					sb.append("&arr.;");
				}
			}
		}
		UnityPlayer.UnitySendMessage("AndroidGalleryManager", "ThumbNativeCallback", sb.toString());
	}

	/**
	 * Maps the three pure rotation values of the EXIF orientation tag to degrees. Every other
	 * value, including ORIENTATION_NORMAL and the mirrored ones, gives 0.
	 */
	private static int exifToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	/**
	 * Base64 output holds only letters, digits, "+", "/", "=" and line breaks, so the "&"-based
	 * delimiters of the record format cannot appear inside an encoded value. Bytes come from the
	 * platform default charset, and Base64.DEFAULT wraps lines, so "ab" becomes "YWI=" followed by
	 * a line break. A null input returns null.
	 */
	public static String get64Str(String content) {
		if (content == null) {
			return null;
		}
		byte[] getByte = Base64.encode(content.getBytes(), Base64.DEFAULT);
		if (getByte != null) {
			try {
				return new String(getByte, "UTF-8");
			} catch (UnsupportedEncodingException uex) {
				return content;
			}
		}

		return content;
	}

	/**
	 * Lists folders in two stages. The outer query returns file rows that match the media types.
	 * For each of those rows, the callback runs a second, blocking query for the first file with
	 * the same parent and uses that file to describe the folder. The projection must include the
	 * parent column and sortOrder must be non-null, because both feed the per-row sub-query.
	 */
	public static void getAllFolders(final Context context, final String storage, String path, final int[] mediaTypes, final String[] projection, final String sortOrder, final int offset, final int limit) {
		StringBuilder sb = new StringBuilder();
		String selection = null;
		int arrayLength = mediaTypes.length;
		// Each type becomes one OR term, so {1, 3} gives "media_type=1 OR media_type=3". An empty
		// array falls back to images or videos.
		if (arrayLength > 0) {
			for (int i = 0; i < arrayLength; i++) {
				sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
				sb.append("=");
				sb.append(mediaTypes[i]);
				if (i + 1 < arrayLength) {
					sb.append(" OR ");
				}
			}
			selection = sb.toString();
		} else {
			selection = String.format("%s=%d OR %s=%d", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}

		final ContentResolver resolver = context.getContentResolver();
		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				String[] temp = null;
				if (cursor != null) {

					// getColumnIndex returns -1 if parent is not in the projection, and the getInt
					// below would then fail.
					int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT);
					Uri uri = MediaStore.Files.getContentUri(storage);
					temp = new String[cursor.getCount()];
					int i = 0;
					while(cursor.moveToNext()){
						String where = MediaStore.Files.FileColumns.PARENT+"="+cursor.getInt(columnIndex);
						// Appending " LIMIT 1" to the sort clause cuts the sub-query to the
						// folder's first file in that order. With a null sortOrder the clause
						// would read "null LIMIT 1".
						CursorLoader cursorLoader = new CursorLoader(context ,uri, null, where, null, sortOrder + " LIMIT 1");
						Cursor results = null;
						try {
							// Runs synchronously on the callback's thread. A SecurityException
							// leaves results null, and this slot of temp stays empty.
							results = cursorLoader.loadInBackground();
						} catch (SecurityException e) {
							results = null;
						}
						if (results != null) {
							if (results.moveToFirst()) {
								String data = results.getString(results.getColumnIndexOrThrow("_data"));
								String segments[] = data.split("/");
								// The folder name is the second-to-last path segment, so
								// /storage/emulated/0/DCIM/Camera/a.jpg gives Camera. A path with
								// no slash would make the index -1 and throw.
								String folderName = segments[segments.length-2];
								// Builds a folder record from these fields: the _id of the first
								// file, and _count taken from the one-row sub-query, so it is 1.
								// Then come the Base64 path, media_type fixed at 0, and the folder
								// name as both display name and title. Last is whether that path
								// is a directory.
								temp[i] = "_id&div.;"+results.getString(results.getColumnIndex("_id"))+"&sep.;_count&div.;"+results.getCount()+"&sep.;_data&div.;"+get64Str(data)+"&sep.;media_type&div.;"+0+"&sep.;_display_name&div.;"+get64Str(folderName)+"&sep.;title&div.;"+get64Str(folderName)+"&sep.;is_directory&div.;"+isDirectory(data);
							}
							results.close();
						}
						// The index advances even when no row was found, so a missing folder stays
						// null and reaches Unity as the text "null".
						i++;
					}
					cursor.close();
				}

				// A null outer cursor leaves temp null, which sends an empty string.
				MediaNativeCallback(temp);
			}
		});

		// Paging travels as an encoded limit query parameter on the chosen volume's files URI;
		// offset 20 and limit 10 give limit=20,10.
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build();
		queryHandler.query(context, uri, projection, selection, null, sortOrder);
	}

	/**
	 * Does the same folder listing as the overload above, with the media-type clause ANDed with a
	 * MIME-type clause.
	 */
	public static void getAllFolders(final Context context, final String storage, String path, final int[] mediaTypes, final String[] mimeTypes, final String[] projection, final String sortOrder, final int offset, final int limit) {
		StringBuilder sb = new StringBuilder();
		String tmp1 = null;
		String tmp2 = null;
		int arrayLength = mediaTypes.length;
		if (arrayLength > 0) {
			for (int i = 0; i < arrayLength; i++) {
				sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
				sb.append("=");
				sb.append(mediaTypes[i]);
				if (i + 1 < arrayLength) {
					sb.append(" OR ");
				}
			}
			tmp1 = sb.toString();
		} else {
			tmp1 = String.format("%s=%d OR %s=%d", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}
		// Clears the builder so the MIME clause does not start with the media-type text it already
		// holds.
		sb.setLength(0);
		arrayLength = mimeTypes.length;
		if (arrayLength > 0) {
			for (int i = 0; i < arrayLength; i++) {
				sb.append(MediaStore.Files.FileColumns.MIME_TYPE);
				sb.append("=");
				// MIME values are inserted verbatim, so callers must pass quoted SQL literals such
				// as 'image/png'.
				sb.append(mimeTypes[i]);
				if (i + 1 < arrayLength) {
					sb.append(" OR ");
				}
			}
			tmp2 = sb.toString();
		} else {
			// With no MIME types given, the filter defaults to the two PDF MIME types.
			tmp2 = String.format("%s='%s' OR %s='%s'", MediaStore.Files.FileColumns.MIME_TYPE, "application/pdf", MediaStore.Files.FileColumns.MIME_TYPE, "application/x-pdf");
		}
		// The parentheses matter because AND binds tighter than OR. Without them, "media_type=1 OR
		// media_type=3 AND mime_type=..." would apply the MIME test to the second type only.
		final String selection = "(" + tmp1 + ") AND " + "(" + tmp2 + ")";

		final ContentResolver resolver = context.getContentResolver();
		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				String[] temp = null;
				if (cursor != null) {

					int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT);
					Uri uri = MediaStore.Files.getContentUri(storage);
					temp = new String[cursor.getCount()];
					int i = 0;
					while(cursor.moveToNext()){
						String where = MediaStore.Files.FileColumns.PARENT+"="+cursor.getInt(columnIndex);
						CursorLoader cursorLoader = new CursorLoader(context ,uri, null, where, null, sortOrder + " LIMIT 1");
						Cursor results = null;
						try {
							results = cursorLoader.loadInBackground();
						} catch (SecurityException e) {
							results = null;
						}
						if (results != null) {
							if (results.moveToFirst()) {
								String data = results.getString(results.getColumnIndexOrThrow("_data"));
								String segments[] = data.split("/");
								String folderName = segments[segments.length-2];
								temp[i] = "_id&div.;"+results.getString(results.getColumnIndex("_id"))+"&sep.;_count&div.;"+results.getCount()+"&sep.;_data&div.;"+get64Str(data)+"&sep.;media_type&div.;"+0+"&sep.;_display_name&div.;"+get64Str(folderName)+"&sep.;title&div.;"+get64Str(folderName)+"&sep.;is_directory&div.;"+isDirectory(data);
							}
							results.close();
						}
						i++;
					}
					cursor.close();
				}

				MediaNativeCallback(temp);
			}
		});

		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build();
		queryHandler.query(context, uri, projection, selection, null, sortOrder);
	}

	/**
	 * Fixes the media types to images and videos and delegates.
	 */
	public static void getAllFolders(final Context context, final String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		getAllFolders(context, storage, path, new int[]{MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}, projection, sortOrder, offset, limit); 
	}

	/**
	 * Uses the application context of the current Unity activity.
	 */
	public static void getAllFolders(String storage, String path, final int[] mediaTypes, final String[] projection, final String sortOrder, final int offset, final int limit) {
		getAllFolders(getApplicationContext(), storage, path, mediaTypes, projection, sortOrder, offset, limit); 
	}

	public static void getAllFolders(String storage, String path, final int[] mediaTypes, final String[] mimeTypes, final String[] projection, final String sortOrder, final int offset, final int limit) {
		getAllFolders(getApplicationContext(), storage, path, mediaTypes, mimeTypes, projection, sortOrder, offset, limit); 
	}

	public static void getAllFolders(String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		getAllFolders(getApplicationContext(), storage, path, projection, sortOrder, offset, limit); 
	}

	/**
	 * Counts distinct folders. The projection " DISTINCT parent" is placed into the SELECT list,
	 * so the provider returns one row per parent and the row count is the folder count. No paging
	 * is applied here.
	 */
	public static void getAllFoldersMaxCount(final Context context, String storage, String path, final int[] mediaTypes) {
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String[] projection = {" DISTINCT " + MediaStore.Files.FileColumns.PARENT};
		StringBuilder sb = new StringBuilder();
		String selection = null;
		int arrayLength = mediaTypes.length;
		if (arrayLength > 0) {
			for (int i = 0; i < arrayLength; i++) {
				sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
				sb.append("=");
				sb.append(mediaTypes[i]);
				if (i + 1 < arrayLength) {
					sb.append(" OR ");
				}
			}
			selection = sb.toString();
		} else {
			selection = String.format("%s=%d OR %s=%d", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}
		final ContentResolver resolver = context.getContentResolver();

		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int maxCount = 0;
				if (cursor != null) {
					// The row count equals the number of distinct parent ids; a null cursor
					// reports 0.
					maxCount = cursor.getCount();
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(maxCount));
			}
		});

		queryHandler.query(context, uri, projection, selection, null, null);
	}

	/**
	 * Counts distinct folders using the same combined media and MIME selection as the matching
	 * getAllFolders overload.
	 */
	public static void getAllFoldersMaxCount(final Context context, String storage, String path, final int[] mediaTypes, final String[] mimeTypes) {
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String[] projection = {" DISTINCT " + MediaStore.Files.FileColumns.PARENT};
		StringBuilder sb = new StringBuilder();
		String tmp1 = null;
		String tmp2 = null;
		int arrayLength = mediaTypes.length;
		if (arrayLength > 0) {
			for (int i = 0; i < arrayLength; i++) {
				sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
				sb.append("=");
				sb.append(mediaTypes[i]);
				if (i + 1 < arrayLength) {
					sb.append(" OR ");
				}
			}
			tmp1 = sb.toString();
		} else {
			tmp1 = String.format("%s=%d OR %s=%d", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}
		sb.setLength(0);
		arrayLength = mimeTypes.length;
		if (arrayLength > 0) {
			for (int i = 0; i < arrayLength; i++) {
				sb.append(MediaStore.Files.FileColumns.MIME_TYPE);
				sb.append("=");
				sb.append(mimeTypes[i]);
				if (i + 1 < arrayLength) {
					sb.append(" OR ");
				}
			}
			tmp2 = sb.toString();
		} else {
			tmp2 = String.format("%s='%s' OR %s='%s'", MediaStore.Files.FileColumns.MIME_TYPE, "application/pdf", MediaStore.Files.FileColumns.MIME_TYPE, "application/x-pdf");
		}
		String selection = "(" + tmp1 + ") AND " + "(" + tmp2 + ")";

		final ContentResolver resolver = context.getContentResolver();

		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int maxCount = 0;
				if (cursor != null) {
					maxCount = cursor.getCount();
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(maxCount));
			}
		});

		queryHandler.query(context, uri, projection, selection, null, null);
	}

	/**
	 * These count overloads pass the activity itself as the Context, while the list overloads pass
	 * its application context.
	 */
	public static void getAllFoldersMaxCount(String storage, String path) {
		getAllFoldersMaxCount(getCurrentActivity(), storage, path, new int[]{MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}); 
	}

	public static void getAllFoldersMaxCount(String storage, String path, final int[] mediaTypes) {
		getAllFoldersMaxCount(getCurrentActivity(), storage, path, mediaTypes); 
	}

	public static void getAllFoldersMaxCount(String storage, String path, final int[] mediaTypes, final String[] mimeTypes) {
		getAllFoldersMaxCount(getCurrentActivity(), storage, path, mediaTypes, mimeTypes); 
	}

	/**
	 * Throws NullPointerException if UnityPlayer.currentActivity has not been set.
	 */
	public static Context getApplicationContext(){
		return getCurrentActivity().getApplicationContext();
	}

	/**
	 * Lists audio files, optionally under a path prefix, and sends them through
	 * MediaNativeCallback after query() flattens the cursor.
	 */
	public static void getAudioFiles(final Context context, final String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		String selection = null;
		if (path != null && !TextUtils.isEmpty(path)) {
			// Single quotes are doubled for SQL and %% becomes a literal %, so the path
			// /sdcard/It's yields "_data like '/sdcard/It''s%'", a prefix match.
			selection = String.format("(%s=%s) AND (" + MediaStore.Files.FileColumns.DATA + " like '%s%%')", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, path.replace("'", "''"));
		} else {
			selection = String.format("%s=%s", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
		}

		final ContentResolver resolver = context.getContentResolver();
		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				String[] temp = query(context, storage, cursor, offset, limit); 

				MediaNativeCallback(temp);
			}
		});

		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build();
		queryHandler.query(context, uri, projection, selection, null, sortOrder);
	}

	public static void getAudioFiles(String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		getAudioFiles(getApplicationContext(), storage, path, projection, sortOrder, offset, limit); 
	}

	/**
	 * Counts audio files with a count(*) projection instead of fetching the rows.
	 */
	public static void getAudioFilesMaxCount(final Context context, String storage, String path) {
		String selection = null;
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String[] projection = {"count(*) AS count"};
		if (path != null && !TextUtils.isEmpty(path)) {
			selection = String.format("(%s=%s) AND (" + MediaStore.Files.FileColumns.DATA + " like '%s%%')", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, path.replace("'", "''"));
		} else {
			selection = String.format("%s=%s", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
		}

		final ContentResolver resolver = context.getContentResolver();
		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int maxCount = 0;
				if (cursor != null) {
					// count(*) yields exactly one row, so the value is column 0 of the first row.
					cursor.moveToFirst();
					maxCount = cursor.getInt(0);
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(maxCount));
			}
		});

		queryHandler.query(context, uri, projection, selection, null, null);
	}

	public static void getAudioFilesMaxCount(String storage, String path) {
		getAudioFilesMaxCount(getCurrentActivity(), storage, path); 
	}

	public static Uri getContentUri(String volumeName) {
		return Uri.parse(CONTENT_AUTHORITY_SLASH + volumeName + "/video/thumbnails");
	}

	public static Activity getCurrentActivity() {
		return UnityPlayer.currentActivity;
	}

	/**
	 * Returns two entries: model, brand and device joined by "&sep.;", then the app's version
	 * name.
	 */
	public static String[] getDeciceInfo() {
		return new String[]{Build.MODEL + "&sep.;" + Build.BRAND + "&sep.;" + Build.DEVICE, getVersion()};
	}

	/**
	 * For image rows, the orientation comes from MediaStore, looked up by id on the external or
	 * internal images table. Every other type reads the rotation tag from the file at path. Any
	 * volume name other than "external" selects the internal table, and a null volume name throws.
	 */
	public static int getFileRotation(Context context, String volumeName, int imageID, String path, int type) throws IOException {
		if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == type) {
			Uri uri = volumeName.equals("external")
			? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
			: MediaStore.Images.Media.INTERNAL_CONTENT_URI;
			return getRotationFromMediaStore(context, ContentUris.withAppendedId(uri, imageID));
		} else {
			return getRotationFromMediaMetadataRetriever(path);
		}

	}

	public static int getFileRotation(String volumeName, int imageID, String path, int type) throws IOException {
		return getFileRotation(getApplicationContext(), volumeName, imageID, path, type);
	}

	/**
	 * Lists files of the given media types, optionally restricted to a path prefix, with paging
	 * carried in the URI.
	 */
	public static void getFiles(final Context context, final String storage, String path, final int[] mediaTypes, final String[] projection, final String sortOrder, final int offset, final int limit) {
		StringBuilder sb = new StringBuilder();
		String tmp1 = null;
		String tmp2 = null;
		int arrayLength = mediaTypes.length;
		if (arrayLength > 0) {
			for (int i = 0; i < arrayLength; i++) {
				sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
				sb.append("=");
				sb.append(mediaTypes[i]);
				if (i + 1 < arrayLength) {
					sb.append(" OR ");
				}
			}
			tmp1 = sb.toString();
		} else {
			tmp1 = String.format("%s=%d OR %s=%d", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}
		if (path != null && !TextUtils.isEmpty(path)) {
			tmp2 = String.format("(" + MediaStore.Files.FileColumns.DATA + " like '%s%%')", path.replace("'", "''"));
		}
		// With types {1} and path /sdcard/DCIM, the selection is "(media_type=1) AND (_data like
		// '/sdcard/DCIM%')". With no path, the type clause stands alone.
		String selection = tmp2 != null ? "(" + tmp1 + ") AND " + tmp2 : tmp1;

		final ContentResolver resolver = context.getContentResolver();
		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				String[] temp = query(context, storage, cursor, offset, limit); 

				MediaNativeCallback(temp);
			}
		});

		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build();
		queryHandler.query(context, uri, projection, selection, null, sortOrder);
	}

	/**
	 * Adds a MIME clause to getFiles. Values must be quoted SQL literals, and an empty array
	 * defaults to the PDF types.
	 */
	public static void getFiles(final Context context, final String storage, String path, final int[] mediaTypes, final String[] mimeTypes, final String[] projection, final String sortOrder, final int offset, final int limit) {
		StringBuilder sb = new StringBuilder();
		String tmp1 = null;
		String tmp2 = null;
		String tmp3 = null;
		int arrayLength = mediaTypes.length;
		if (arrayLength > 0) {
			for (int i = 0; i < arrayLength; i++) {
				sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
				sb.append("=");
				sb.append(mediaTypes[i]);
				if (i + 1 < arrayLength) {
					sb.append(" OR ");
				}
			}
			tmp1 = sb.toString();
		} else {
			tmp1 = String.format("%s=%d OR %s=%d", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}
		sb.setLength(0);
		arrayLength = mimeTypes.length;
		if (arrayLength > 0) {
			for (int i = 0; i < arrayLength; i++) {
				sb.append(MediaStore.Files.FileColumns.MIME_TYPE);
				sb.append("=");
				sb.append(mimeTypes[i]);
				if (i + 1 < arrayLength) {
					sb.append(" OR ");
				}
			}
			tmp2 = sb.toString();
		} else {
			tmp2 = String.format("%s='%s' OR %s='%s'", MediaStore.Files.FileColumns.MIME_TYPE, "application/pdf", MediaStore.Files.FileColumns.MIME_TYPE, "application/x-pdf");
		}
		if (path != null && !TextUtils.isEmpty(path)) {
			tmp3 = String.format("(" + MediaStore.Files.FileColumns.DATA + " like '%s%%')", path.replace("'", "''"));
		}
		// All parts are ANDed, each OR group in its own parentheses so operator precedence cannot
		// mix the groups.
		String selection = tmp3 != null ? "(" + tmp1 + ") AND " + "(" + tmp2 + ")" + " AND " + tmp3 : "(" + tmp1 + ") AND " + "(" + tmp2 + ")";

		final ContentResolver resolver = context.getContentResolver();
		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				String[] temp = query(context, storage, cursor, offset, limit); 

				MediaNativeCallback(temp);
			}
		});

		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build();
		queryHandler.query(context, uri, projection, selection, null, sortOrder);
	}

	public static void getFiles(String storage, String path, final int[] mediaTypes, final String[] projection, final String sortOrder, final int offset, final int limit) {
		getFiles(getApplicationContext(), storage, path, mediaTypes, projection, sortOrder, offset, limit); 
	}

	public static void getFiles(String storage, String path, final int[] mediaTypes, final String[] mimeTypes, final String[] projection, final String sortOrder, final int offset, final int limit) {
		getFiles(getApplicationContext(), storage, path, mediaTypes, mimeTypes, projection, sortOrder, offset, limit); 
	}

	/**
	 * Count counterpart of getFiles. It uses count(*) with the same selection and applies no
	 * paging.
	 */
	public static void getFilesMaxCount(final Context context, String storage, String path, final int[] mediaTypes) {
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String[] projection = {"count(*) AS count"};
		StringBuilder sb = new StringBuilder();
		String tmp1 = null;
		String tmp2 = null;
		int arrayLength = mediaTypes.length;
		if (arrayLength > 0) {
			for (int i = 0; i < arrayLength; i++) {
				sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
				sb.append("=");
				sb.append(mediaTypes[i]);
				if (i + 1 < arrayLength) {
					sb.append(" OR ");
				}
			}
			tmp1 = sb.toString();
		} else {
			tmp1 = String.format("%s=%d OR %s=%d", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}
		if (path != null && !TextUtils.isEmpty(path)) {
			tmp2 = String.format("(" + MediaStore.Files.FileColumns.DATA + " like '%s%%')", path.replace("'", "''"));
		}
		String selection = tmp2 != null ? "(" + tmp1 + ") AND " + tmp2 : tmp1;
		final ContentResolver resolver = context.getContentResolver();

		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int maxCount = 0;
				if (cursor != null) {
					cursor.moveToFirst();
					maxCount = cursor.getInt(0);
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(maxCount));
			}
		});

		queryHandler.query(context, uri, projection, selection, null, null);
	}

	/**
	 * Count counterpart of the MIME-filtered getFiles overload.
	 */
	public static void getFilesMaxCount(final Context context, String storage, String path, final int[] mediaTypes, final String[] mimeTypes) {
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String[] projection = {"count(*) AS count"};
		StringBuilder sb = new StringBuilder();
		String tmp1 = null;
		String tmp2 = null;
		String tmp3 = null;
		int arrayLength = mediaTypes.length;
		if (arrayLength > 0) {
			for (int i = 0; i < arrayLength; i++) {
				sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
				sb.append("=");
				sb.append(mediaTypes[i]);
				if (i + 1 < arrayLength) {
					sb.append(" OR ");
				}
			}
			tmp1 = sb.toString();
		} else {
			tmp1 = String.format("%s=%d OR %s=%d", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}
		sb.setLength(0);
		arrayLength = mimeTypes.length;
		if (arrayLength > 0) {
			for (int i = 0; i < arrayLength; i++) {
				sb.append(MediaStore.Files.FileColumns.MIME_TYPE);
				sb.append("=");
				sb.append(mimeTypes[i]);
				if (i + 1 < arrayLength) {
					sb.append(" OR ");
				}
			}
			tmp2 = sb.toString();
		} else {
			tmp2 = String.format("%s='%s' OR %s='%s'", MediaStore.Files.FileColumns.MIME_TYPE, "application/pdf", MediaStore.Files.FileColumns.MIME_TYPE, "application/x-pdf");
		}
		if (path != null && !TextUtils.isEmpty(path)) {
			tmp3 = String.format("(" + MediaStore.Files.FileColumns.DATA + " like '%s%%')", path.replace("'", "''"));
		}
		String selection = tmp3 != null ? "(" + tmp1 + ") AND " + "(" + tmp2 + ")" + " AND " + tmp3 : "(" + tmp1 + ") AND " + "(" + tmp2 + ")";
		final ContentResolver resolver = context.getContentResolver();

		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int maxCount = 0;
				if (cursor != null) {
					cursor.moveToFirst();
					maxCount = cursor.getInt(0);
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(maxCount));
			}
		});

		queryHandler.query(context, uri, projection, selection, null, null);
	}

	public static void getFilesMaxCount(String storage, String path, final int[] mediaTypes) {
		getFilesMaxCount(getCurrentActivity(), storage, path, mediaTypes); 
	}

	public static void getFilesMaxCount(String storage, String path, final int[] mediaTypes, final String[] mimeTypes) {
		getFilesMaxCount(getCurrentActivity(), storage, path, mediaTypes, mimeTypes); 
	}

	/**
	 * Lists images and videos, with the path prefix ANDed after the parenthesised pair of type
	 * tests.
	 */
	public static void getImageAndVideoFiles(final Context context, final String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		String selection = null;
		if (path != null && !TextUtils.isEmpty(path)) {
			selection = String.format("(%s=%s OR %s=%s) AND (" + MediaStore.Files.FileColumns.DATA + " like '%s%%')", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, path.replace("'", "''"));
		} else {
			selection = String.format("%s=%s OR %s=%s", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}

		final ContentResolver resolver = context.getContentResolver();
		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				String[] temp = query(context, storage, cursor, offset, limit); 

				MediaNativeCallback(temp);
			}
		});

		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build();
		queryHandler.query(context, uri, projection, selection, null, sortOrder);
	}

	public static void getImageAndVideoFiles(String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		getImageAndVideoFiles(getApplicationContext(), storage, path, projection, sortOrder, offset, limit); 
	}

	/**
	 * Counts images and videos under the optional path prefix with a single count(*) row.
	 */
	public static void getImageAndVideoFilesMaxCount(final Context context, String storage, String path) {
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String[] projection = {"count(*) AS count"};
		String selection = null;
		if (path != null && !TextUtils.isEmpty(path)) {
			selection = String.format("(%s=%s OR %s=%s) AND (" + MediaStore.Files.FileColumns.DATA + " like '%s%%')", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, path.replace("'", "''"));
		} else {
			selection = String.format("%s=%s OR %s=%s", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}

		final ContentResolver resolver = context.getContentResolver();
		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int maxCount = 0;
				if (cursor != null) {
					cursor.moveToFirst();
					maxCount = cursor.getInt(0);
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(maxCount));
			}
		});

		queryHandler.query(context, uri, projection, selection, null, null);
	}

	public static void getImageAndVideoFilesMaxCount(String storage, String path) {
		getImageAndVideoFilesMaxCount(getCurrentActivity(), storage, path); 
	}

	/**
	 * Lists images only, with the optional path prefix and URI paging.
	 */
	public static void getImageFiles(final Context context, final String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		String selection = null;
		if (path != null && !TextUtils.isEmpty(path)) {
			selection = String.format("(%s=%s) AND (" + MediaStore.Files.FileColumns.DATA + " like '%s%%')", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, path.replace("'", "''"));
		} else {
			selection = String.format("%s=%s", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
		}

		final ContentResolver resolver = context.getContentResolver();
		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				String[] temp = query(context, storage, cursor, offset, limit); 

				MediaNativeCallback(temp);
			}
		});

		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build();
		queryHandler.query(context, uri, projection, selection, null, sortOrder);
	}

	public static void getImageFiles(String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		getImageFiles(getApplicationContext(), storage, path, projection, sortOrder, offset, limit); 
	}

	/**
	 * Counts images only, under the optional path prefix.
	 */
	public static void getImageFilesMaxCount(final Context context, String storage, String path) {
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String[] projection = {"count(*) AS count"};
		String selection = null;
		if (path != null && !TextUtils.isEmpty(path)) {
			selection = String.format("(%s=%s) AND (" + MediaStore.Files.FileColumns.DATA + " like '%s%%')", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, path.replace("'", "''"));
		} else {
			selection = String.format("%s=%s", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
		}

		final ContentResolver resolver = context.getContentResolver();
		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int maxCount = 0;
				if (cursor != null) {
					cursor.moveToFirst();
					maxCount = cursor.getInt(0);
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(maxCount));
			}
		});

		queryHandler.query(context, uri, projection, selection, null, null);
	}

	public static void getImageFilesMaxCount(String storage, String path) {
		getImageFilesMaxCount(getCurrentActivity(), storage, path); 
	}

	/**
	 * Reads the EXIF orientation from the file at the URI's path component. When the tag is
	 * absent, it falls back to the MediaStore orientation for the same URI, so the URI must also
	 * work as a content query. An unreadable file gives 0.
	 */
	public static int getImageRotation(Context context, Uri uri) {
		int degrees = 0;

		try {
			ExifInterface exifInterface = new ExifInterface(uri.getPath());
			int orientation =
				exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			if (ExifInterface.ORIENTATION_UNDEFINED == orientation) {
				degrees = getRotationFromMediaStore(context, uri);
			} else {
				degrees = exifToDegrees(orientation);
			}
		} catch (IOException e) {
			degrees = 0;
		}

		return degrees;
	}

	/**
	 * Lists rows whose media type is MEDIA_TYPE_NONE, meaning files MediaStore has not classed as
	 * image, audio, video or playlist.
	 */
	public static void getOtherFiles(final Context context, final String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		String selection = null;
		if (path != null && !TextUtils.isEmpty(path)) {
			selection = String.format("(%s=%s) AND (" + MediaStore.Files.FileColumns.DATA + " like '%s%%')", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, path.replace("'", "''"));
		} else {
			selection = String.format("%s=%s", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
		}

		final ContentResolver resolver = context.getContentResolver();
		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				String[] temp = query(context, storage, cursor, offset, limit); 

				MediaNativeCallback(temp);
			}
		});

		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build();
		queryHandler.query(context, uri, projection, selection, null, sortOrder);
	}

	public static void getOtherFiles(String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		getOtherFiles(getApplicationContext(), storage, path, projection, sortOrder, offset, limit); 
	}

	/**
	 * Counts MEDIA_TYPE_NONE rows under the optional path prefix.
	 */
	public static void getOtherFilesMaxCount(final Context context, String storage, String path) {
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String[] projection = {"count(*) AS count"};
		String selection = null;
		if (path != null && !TextUtils.isEmpty(path)) {
			selection = String.format("(%s=%s) AND (" + MediaStore.Files.FileColumns.DATA + " like '%s%%')", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, path.replace("'", "''"));
		} else {
			selection = String.format("%s=%s", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
		}

		final ContentResolver resolver = context.getContentResolver();
		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int maxCount = 0;
				if (cursor != null) {
					cursor.moveToFirst();
					maxCount = cursor.getInt(0);
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(maxCount));
			}
		});

		queryHandler.query(context, uri, projection, selection, null, null);
	}

	public static void getOtherFilesMaxCount(String storage, String path) {
		getOtherFilesMaxCount(getCurrentActivity(), storage, path); 
	}

	/**
	 * Lists playlist rows, with the optional path prefix and URI paging.
	 */
	public static void getPlaylistFiles(final Context context, final String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		String selection = null;
		if (path != null && !TextUtils.isEmpty(path)) {
			selection = String.format("(%s=%s) AND (" + MediaStore.Files.FileColumns.DATA + " like '%s%%')", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST, path.replace("'", "''"));
		} else {
			selection = String.format("%s=%s", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST);
		}

		final ContentResolver resolver = context.getContentResolver();
		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				String[] temp = query(context, storage, cursor, offset, limit); 

				MediaNativeCallback(temp);
			}
		});

		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build();
		queryHandler.query(context, uri, projection, selection, null, sortOrder);
	}

	public static void getPlaylistFiles(String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		getPlaylistFiles(getApplicationContext(), storage, path, projection, sortOrder, offset, limit); 
	}

	/**
	 * Counts playlist rows under the optional path prefix.
	 */
	public static void getPlaylistFilesMaxCount(final Context context, String storage, String path) {
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String[] projection = {"count(*) AS count"};
		String selection = null;
		if (path != null && !TextUtils.isEmpty(path)) {
			selection = String.format("(%s=%s) AND (" + MediaStore.Files.FileColumns.DATA + " like '%s%%')", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST, path.replace("'", "''"));
		} else {
			selection = String.format("%s=%s", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST);
		}

		final ContentResolver resolver = context.getContentResolver();
		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int maxCount = 0;
				if (cursor != null) {
					cursor.moveToFirst();
					maxCount = cursor.getInt(0);
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(maxCount));
			}
		});

		queryHandler.query(context, uri, projection, selection, null, null);
	}

	public static void getPlaylistFilesMaxCount(String storage, String path) {
		getPlaylistFilesMaxCount(getCurrentActivity(), storage, path); 
	}

	public static int getRotationFromMediaMetadataRetriever(String path) throws IOException {
		int rotation = 0;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Exceptions from setDataSource reach the caller, after the retriever is released. Missing
		// or non-numeric rotation metadata gives 0.
		try {
			retriever.setDataSource(path);
		} catch (RuntimeException e) {
			retriever.release();
			throw e;
		}
		try {
			rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
		} catch (Exception e) {
			rotation = 0;
		}
		retriever.release();
		return rotation;
	}

	public static int getRotationFromMediaStore(Context context, Uri uri) {
		String[] projection = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION};

		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		// A null or empty cursor means no row could be read, and the result is reported as 0
		// degrees.
		if (cursor == null) {
			return 0;
		}

		if (!cursor.moveToFirst()) {
			cursor.close();
			return 0;
		}

		// Only the orientation column is read, and its value is returned as stored, in degrees.
		int rotation = cursor.getInt(cursor.getColumnIndex(projection[1]));
		cursor.close();
		return rotation;
	}

	public static byte[] getThumbnail(int id, int type, int kind) {
		return getThumbnail(getApplicationContext(), id, type, kind);
	}

	/**
	 * Returns the thumbnail's raw pixels, not an encoded image, so the caller must already know
	 * the width, height and pixel format to use them. Returns null when MediaStore gives no
	 * bitmap.
	 */
	public static byte[] getThumbnail(Context context, int id, int type, int kind) {
		byte[] thumbnail = null;
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		ContentResolver resolver = context.getContentResolver();

		if (MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type) {
			bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, id, kind, options);
		} else {
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, kind, options);
		}

		if (bitmap != null) {
			// The size is bytes per pixel times pixel count, so a 96x96 ARGB_8888 bitmap gives
			// 36864 bytes.
			ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
			bitmap.copyPixelsToBuffer(buffer);
			thumbnail = buffer.array();
			// The bitmap can be recycled after the copy because the returned array is the heap
			// buffer's own backing array.
			bitmap.recycle();
		}

		return thumbnail;
	}

	public static void getThumbnailPath(int position, int id, int type, int kind) {
		getThumbnailPath(getApplicationContext(), position, id, type, kind); 
	}

	/**
	 * Wraps a single request into one-element arrays so the batch path handles it.
	 */
	public static void getThumbnailPath(Context context, int position, int id, int type, int kind) {
		int[] positions = {position};
		int[] ids = {id};
		int[] types = {type};
		getThumbnailPath(context, positions, ids, types, kind);
	}

	/**
	 * Queues one task per batch on the shared pool and returns at once. Results arrive later in a
	 * single ThumbNativeCallback message. ids and type must each be at least as long as positions.
	 */
	public static void getThumbnailPath(final Context context, final int[] positions, final int[] ids, final int[] type, final int kind) {
		if (mDownloadThreadPool == null) {
			mDownloadThreadPool = new ThreadPoolExecutor(
			CORE_POOL_SIZE,
			MAXIMUM_POOL_SIZE,
			KEEP_ALIVE_TIME,
			KEEP_ALIVE_TIME_UNIT,
			mDownloadWorkQueue);
		}
		Runnable runnable = new Runnable() {
			public void run() {
				String[] temp = new String[positions.length];
				for (int i = 0, len = positions.length; i < len; i++) {
					String[] results = getThumbnailPathInternal(context, positions[i], ids[i], type[i], kind);
					// A missing row or path means MediaStore has no thumbnail yet. makeThumbnail
					// asks for one to be created, and the lookup is then repeated once.
					if (results == null || results[0] == null) {
						makeThumbnail(context, ids[i], type[i], kind);
						results = getThumbnailPathInternal(context, positions[i], ids[i], type[i], kind);
					}
					// A record looks like position&div.;3&sep.;_id&div.;42. When a row was found,
					// _data, width, height and orientation fields follow.
					StringBuilder sb = new StringBuilder();
					sb.append("position");
					sb.append("&div.;");
					sb.append(positions[i]);
					sb.append("&sep.;");
					sb.append(MediaStore.Images.ImageColumns._ID);
					sb.append("&div.;");
					sb.append(ids[i]);
					// If there is still no thumbnail row after the retry, the record carries only
					// position and _id.
					if (results != null) {
						sb.append("&sep.;");
						sb.append(MediaStore.Images.ImageColumns.DATA);
						sb.append("&div.;");
						sb.append(get64Str(results[0]));
						sb.append("&sep.;");
						sb.append(MediaStore.Images.ImageColumns.WIDTH);
						sb.append("&div.;");
						sb.append(results[1]);
						sb.append("&sep.;");
						sb.append(MediaStore.Images.ImageColumns.HEIGHT);
						sb.append("&div.;");
						sb.append(results[2]);
						sb.append("&sep.;");
						sb.append(MediaStore.Images.ImageColumns.ORIENTATION);
						sb.append("&div.;");
						sb.append(results[3]);
					}
					temp[i] = sb.toString();
				}

				ThumbNativeCallback(temp);
			}
		};
		// execute does not block, because the work queue has no capacity limit.
		mDownloadThreadPool.execute(runnable);
	}

	public static void getThumbnailPath(int[] positions, int[] ids, int[] types, int kind) {
		getThumbnailPath(getApplicationContext(), positions, ids, types, kind); 
	}

	/**
	 * Returns {path, width, height, rotation} from the first matching thumbnail row, or null when
	 * there is none. The cursor is closed on both the found and empty branches.
	 */
	public static String[] getThumbnailPathInternal(Context context, int position, int id, int type, int kind) {
		String[] temp = null;
		if (MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type) {
			// Video thumbnails are looked up on the external volume through queryMiniThumbnail.
			Cursor cursor = queryMiniThumbnail(context.getContentResolver(), id, kind, null);
			if (cursor != null && cursor.getCount() > 0) {
				temp = new String[4];
				cursor.moveToFirst();
				temp[0] = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
				temp[1] = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.WIDTH));
				temp[2] = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.HEIGHT));
				// Video thumbnails always report rotation 0.
				temp[3] = String.valueOf(0);
				cursor.close();
			} else if (cursor != null) {
				cursor.close();
			}
		} else {
			Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), id, kind, null);
			if (cursor != null && cursor.getCount() > 0) {
				temp = new String[4];
				cursor.moveToFirst();
				temp[0] = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
				temp[1] = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.WIDTH));
				temp[2] = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.HEIGHT));
				// Image rotation comes from the source image's MediaStore row on the external
				// volume, not from the thumbnail row.
				Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
				temp[3] = String.valueOf(getRotationFromMediaStore(context, uri));
				cursor.close();
			} else if (cursor != null) {
				cursor.close();
			}
		}

		return temp;
	}

	/**
	 * Returns the version name of the app package, read through the current activity.
	 */
	public static String getVersion() {
		return getVersionName(getCurrentActivity().getApplicationContext());
	}

	/**
	 * Returns 0 if the package cannot be found; the exception is only printed.
	 */
	public static int getVersionCode(Context ctx) {
		int v = 0;
		PackageManager manager = ctx.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			v = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Returns an empty string if the package cannot be found, after logging the error.
	 */
	public static String getVersionName(Context ctx) {
		String v = "";
		PackageManager manager = ctx.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			v = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e + "");
		}
		return v;
	}

	/**
	 * Lists videos only, with the optional path prefix and URI paging.
	 */
	public static void getVideoFiles(final Context context, final String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		String selection = null;
		if (path != null && !TextUtils.isEmpty(path)) {
			selection = String.format("(%s=%s) AND (" + MediaStore.Files.FileColumns.DATA + " like '%s%%')", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, path.replace("'", "''"));
		} else {
			selection = String.format("%s=%s", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}

		final ContentResolver resolver = context.getContentResolver();
		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				String[] temp = query(context, storage, cursor, offset, limit); 

				MediaNativeCallback(temp);
			}
		});

		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().encodedQuery("limit=" + offset + "," + limit).build();
		queryHandler.query(context, uri, projection, selection, null, sortOrder);
	}

	public static void getVideoFiles(String storage, String path, final String[] projection, final String sortOrder, final int offset, final int limit) {
		getVideoFiles(getApplicationContext(), storage, path, projection, sortOrder, offset, limit); 
	}

	/**
	 * Counts videos only, under the optional path prefix.
	 */
	public static void getVideoFilesMaxCount(final Context context, String storage, String path) {
		Uri uri = MediaStore.Files.getContentUri(storage).buildUpon().build();
		String[] projection = {"count(*) AS count"};
		String selection = null;
		if (path != null && !TextUtils.isEmpty(path)) {
			selection = String.format("(%s=%s) AND (" + MediaStore.Files.FileColumns.DATA + " like '%s%%')", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, path.replace("'", "''"));
		} else {
			selection = String.format("%s=%s", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}

		final ContentResolver resolver = context.getContentResolver();
		AndroidGalleryQueryHandler queryHandler = new AndroidGalleryQueryHandler(resolver, new AndroidGalleryQueryHandler.QueryCallback() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				int maxCount = 0;
				if (cursor != null) {
					cursor.moveToFirst();
					maxCount = cursor.getInt(0);
					cursor.close();
				}

				MediaNativeMaxCountCallback(String.valueOf(maxCount));
			}
		});

		queryHandler.query(context, uri, projection, selection, null, null);
	}

	public static void getVideoFilesMaxCount(String storage, String path) {
		getVideoFilesMaxCount(getCurrentActivity(), storage, path); 
	}

	/**
	 * True only when the path exists and is a directory. A missing file gives false, and a null
	 * path throws from the File constructor.
	 */
	private static boolean isDirectory(String filePath)
	{
		File file = new File(filePath);
		if (file.isDirectory()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Calls MediaStore's getThumbnail so that the platform creates the thumbnail entry when it is
	 * missing. The returned bitmap is recycled at once. getThumbnailPath relies on this before its
	 * second lookup.
	 */
	public static void makeThumbnail(Context context, int id, int type, int kind) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		ContentResolver resolver = context.getContentResolver();

		if (MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type) {
			bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, id, kind, options);
		} else {
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, kind, options);
		}

		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	/**
	 * Flattens every cursor row into one record and closes the cursor; a null cursor gives null.
	 * Each record starts with _count, the total row count. One column&div.;value pair per column
	 * follows, pairs joined by "&sep.;".
	 */
	private static String[] query(Context context, String storage, Cursor cursor, int offset, int limit) {
		String[] temp = null;
		if (cursor != null) {
			int columnCount = cursor.getColumnCount();
			int count = cursor.getCount();
			temp = new String[count];
			int i = 0;
			while (cursor.moveToNext()) {
				StringBuilder sb = new StringBuilder();
				sb.append("_count");
				sb.append("&div.;");
				sb.append(cursor.getCount());
				sb.append("&sep.;");
				for (int j = 0; j < columnCount; j++) {
					String column = cursor.getColumnName(j);
					sb.append(column);
					sb.append("&div.;");
					if (column.equals("orientation")) {
						// Orientation is always reported as 0
						sb.append(0);
					} else if (column.equals("datetaken")) {
						// datetaken is stored in milliseconds and is converted to seconds by
						// integer division, so 1234567 becomes 1234.
						long time = cursor.getLong(j);
						time /= 1000;
						sb.append(time);
					} else if (column.equals("date_added") || column.equals("date_modified")) {
						long time = cursor.getLong(j);
						sb.append(time);
					} else {
						// Path, display name and title are Base64-encoded with get64Str. Other
						// columns go out as their string values, with null appearing as "null".
						sb.append(column.equals(MediaStore.Files.FileColumns.DATA) || column.equals(MediaStore.Files.FileColumns.DISPLAY_NAME) || column.equals(MediaStore.Files.FileColumns.TITLE) ? get64Str(cursor.getString(j)) : cursor.getString(j));
						// An extra is_directory field follows _data, so a record has one more
						// field than the cursor has columns.
						if (column.equals(MediaStore.Files.FileColumns.DATA))
						{
							sb.append("&sep.;");
							sb.append("is_directory");
							sb.append("&div.;");
							sb.append(isDirectory(cursor.getString(j)));
						}
					}
					if (j + 1 < columnCount) {
						sb.append("&sep.;");
					}
				}
				temp[i] = sb.toString();
				// Stops once count records are written, so the array index stays in range.
				if (++i >= count) {
					break;
				}
			}
			cursor.close();
		}
		return temp;
	}

	/**
	 * Synchronous path that loads the cursor on the calling thread with queryInternal and then
	 * flattens it.
	 */
	private static String[] query(Context context, String storage, String[] projection, String tmp, final String[] selectionArgs, final String sortOrder, int offset, int limit) {
		return query(context, storage, queryInternal(context, storage, projection, tmp, selectionArgs, sortOrder, offset, limit), offset, limit);
	}

	private static String[] query(String storage, String[] projection, String tmp, final String[] selectionArgs, final String sortOrder, int offset, int limit) {
		return query(getApplicationContext(), storage, projection, tmp, selectionArgs, sortOrder, offset, limit);
	}

	/**
	 * Loads the files table of the volume with CursorLoader.loadInBackground, which runs on the
	 * calling thread. A SecurityException is logged and yields null.
	 */
	private static Cursor queryInternal(Context context, String storage, String[] projection, String selection, final String[] selectionArgs, final String sortOrder, int offset, int limit)
	{
		Cursor cursor = null;
		Uri uri = MediaStore.Files.getContentUri(storage);
		CursorLoader cursorLoader = new CursorLoader(context ,uri, projection, selection, selectionArgs, sortOrder);
		try {
			cursor = cursorLoader.loadInBackground();
		} catch (SecurityException e) {
			Log.e(TAG, e + "");
			cursor = null;
		}

		return cursor;
	}

	private static Cursor queryInternal(String storage, String[] projection, String tmp, final String[] selectionArgs, final String sortOrder, int offset, int limit) {
		return queryInternal(getApplicationContext(), storage, projection, tmp, selectionArgs, sortOrder, offset, limit);
	}

	/**
	 * Matches a video thumbnail row by source id and kind; origId 42 and kind 1 give "video_id =
	 * 42 AND kind = 1". The query always runs on the external video thumbnail table.
	 */
	public static final Cursor queryMiniThumbnail(ContentResolver cr, long origId, int kind, String[] projection) {
		return cr.query(EXTERNAL_CONTENT_URI, projection, VIDEO_ID + " = " + origId + " AND " + KIND + " = " + kind, null, null);
	}
}
