/*
 * Stand-in for the device's media store, the "media" content provider, which Robolectric (the
 * Android host here) does not have. It is not the device's provider: when created it scans the
 * folder that the system property media.root names into an in-memory SQLite table of the
 * "external" volume, answers queries on it, and makes thumbnails when they are asked for. A video's
 * rotation is read from its track header and handed to Robolectric's MediaMetadataRetriever, which
 * stands in for the device's decoder. Used by the tests and the example only.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaFile;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.support.Matrix;
import org.mp4parser.tools.Path;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
	private SQLiteDatabase mDatabase;

	@Override
	public boolean onCreate() {
		mDatabase = SQLiteDatabase.create(null);
		mDatabase.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, volume_name TEXT, _data TEXT, parent INTEGER, media_type INTEGER, mime_type TEXT, _display_name TEXT, title TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER, orientation INTEGER)");
		for (String type : new String[]{"images", "video"}) {
			mDatabase.execSQL("CREATE TABLE " + type + "_thumbnails (_id INTEGER PRIMARY KEY, " + idColumn(type) + " INTEGER, kind INTEGER, _data TEXT, width INTEGER, height INTEGER)");
		}
		scan(new File(System.getProperty("media.root")), 0);
		return true;
	}

	/** Adds the file or folder and everything under it, as the device's media scanner would. */
	private void scan(File file, long parent) {
		String path = file.getAbsolutePath();
		String mimeType = null;
		int mediaType = FileColumns.MEDIA_TYPE_NONE;
		int orientation = 0;
		if (file.isFile()) {
			mimeType = MediaFile.getMimeTypeForFile(path);
			if (MediaFile.isPlayListMimeType(mimeType)) {
				mediaType = FileColumns.MEDIA_TYPE_PLAYLIST;
			} else if (MediaFile.isImageMimeType(mimeType)) {
				mediaType = FileColumns.MEDIA_TYPE_IMAGE;
				orientation = readOrientation(path);
			} else if (MediaFile.isVideoMimeType(mimeType)) {
				mediaType = FileColumns.MEDIA_TYPE_VIDEO;
				ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(readRotation(path)));
			} else if (MediaFile.isAudioMimeType(mimeType)) {
				mediaType = FileColumns.MEDIA_TYPE_AUDIO;
			}
		}
		ContentValues values = new ContentValues();
		values.put("volume_name", "external");
		values.put(FileColumns.DATA, path);
		values.put(FileColumns.PARENT, parent);
		values.put(FileColumns.MEDIA_TYPE, mediaType);
		values.put(FileColumns.MIME_TYPE, mimeType);
		values.put(FileColumns.DISPLAY_NAME, file.getName());
		values.put(FileColumns.TITLE, file.isDirectory() ? file.getName() : MediaFile.getFileTitle(path));
		long modified = file.lastModified();
		values.put(FileColumns.DATE_ADDED, modified / 1000);
		values.put(FileColumns.DATE_MODIFIED, modified / 1000);
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, modified);
		values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
		long id = mDatabase.insert("files", null, values);
		File[] children = file.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File child : children) {
				scan(child, id);
			}
		}
	}

	private static int readOrientation(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/** The rotation that the video track's header matrix gives, in degrees; 0 for a file it cannot read. */
	private static int readRotation(String path) {
		try (IsoFile isoFile = new IsoFile(path)) {
			for (TrackHeaderBox header : Path.<TrackHeaderBox>getPaths(isoFile, "moov/trak/tkhd")) {
				Matrix matrix = header.getMatrix();
				if (header.getWidth() > 0) {
					return Matrix.ROTATE_90.equals(matrix) ? 90 : Matrix.ROTATE_180.equals(matrix) ? 180 : Matrix.ROTATE_270.equals(matrix) ? 270 : 0;
				}
			}
		} catch (Exception e) {
			// Not an ISO media file: the retriever then reports no rotation.
		}
		return 0;
	}

	/**
	 * Answers content://media/VOLUME/file (with an optional "limit" parameter),
	 * VOLUME/images/media/ID, VOLUME/video/media/ID, VOLUME/images/thumbnails and
	 * VOLUME/video/thumbnails. Only "external" holds files.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> segments = uri.getPathSegments();
		String table = "files";
		if (segments.size() == 3) {
			table = segments.get(1) + "_thumbnails";
		} else {
			if (segments.size() == 4) {
				selection = DatabaseUtils.concatenateWhere(selection, "_id=? AND media_type=?");
				selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{segments.get(3), String.valueOf(mediaType(segments.get(1)))});
			}
			selection = DatabaseUtils.concatenateWhere(selection, "volume_name=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{segments.get(0)});
		}
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table);
		return builder.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder, uri.getQueryParameter("limit"));
	}

	/** The thumbnails table's column that names the image or video. */
	private static String idColumn(String type) {
		return "images".equals(type) ? "image_id" : "video_id";
	}

	private static int mediaType(String type) {
		return "video".equals(type) ? FileColumns.MEDIA_TYPE_VIDEO : FileColumns.MEDIA_TYPE_IMAGE;
	}

	/**
	 * Makes the thumbnail of VOLUME/images/media/ID or VOLUME/video/media/ID at the size that
	 * ContentResolver.EXTRA_SIZE asks for, records it in the thumbnails table under the kind of
	 * that size, and opens it. An image is scaled to fit; a video gets a plain frame, since the
	 * device's video decoder is not rebuilt.
	 */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal) throws FileNotFoundException {
		Point size = opts.getParcelable(ContentResolver.EXTRA_SIZE, Point.class);
		String type = uri.getPathSegments().get(1);
		long id = ContentUris.parseId(uri);
		String data = null;
		try (Cursor cursor = query(uri, new String[]{FileColumns.DATA}, null, null, null)) {
			if (cursor.moveToFirst()) {
				data = cursor.getString(0);
			}
		}
		if (data == null) {
			throw new FileNotFoundException("No file for " + uri);
		}
		Bitmap thumbnail;
		if (FileColumns.MEDIA_TYPE_VIDEO == mediaType(type)) {
			thumbnail = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
			thumbnail.eraseColor(Color.DKGRAY);
		} else {
			Bitmap image = BitmapFactory.decodeFile(data);
			float scale = Math.min((float) size.x / image.getWidth(), (float) size.y / image.getHeight());
			thumbnail = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)), Math.max(1, Math.round(image.getHeight() * scale)), true);
		}
		int kind = size.x == 96 ? MediaStore.Images.Thumbnails.MICRO_KIND : size.x == 512 ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.FULL_SCREEN_KIND;
		File file = new File(getContext().getCacheDir(), type + "_" + id + "_" + kind + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
		ContentValues values = new ContentValues();
		values.put(idColumn(type), id);
		values.put("kind", kind);
		values.put("_data", file.getAbsolutePath());
		values.put("width", thumbnail.getWidth());
		values.put("height", thumbnail.getHeight());
		mDatabase.insert(type + "_thumbnails", null, values);
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	/**
	 * Gives no MIME type for any URI, unlike the platform's media provider, which reports one for
	 * its file and item URIs.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Adds no row and returns null, whereas the platform's media provider inserts the row and
	 * returns its URI.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/**
	 * Deletes nothing and always returns 0, unlike the platform's media provider.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Changes nothing and always returns 0, unlike the platform's media provider.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
