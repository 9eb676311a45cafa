/*
 * Funnels every media store query through one callback: query starts it on AsyncQueryHandler's
 * worker thread, and onQueryComplete passes the finished cursor straight on.
 */
package jp.co.alneto.android.androidgallerylibrary;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Runs a media store query off the caller's thread and hands the cursor, or null when the query
 * fails, to the callback on the caller's looper.
 */
public class AndroidGalleryQueryHandler extends AsyncQueryHandler {
	public interface QueryCallback {
		void onQueryComplete(Cursor cursor);
	}

	private final QueryCallback mCallback;

	public AndroidGalleryQueryHandler(ContentResolver resolver, QueryCallback callback) {
		super(resolver);
		mCallback = callback;
	}

	public void query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Every call uses token 0 and a null cookie, so the callback cannot tell several pending
		// queries apart.
		startQuery(0, null, uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// The cursor is not closed here; the callback owns it.
		mCallback.onQueryComplete(cursor);
	}
}
