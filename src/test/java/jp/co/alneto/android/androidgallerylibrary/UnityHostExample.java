/*
 * Issues every list and count call once against MediaStoreProvider and discards their seventeen
 * replies. It then lists images and videos, and uses that reply's ids, paths and types to ask for
 * each file's rotation, then the thumbnails, then the first file's pixels. Nothing is asserted;
 * the only output is the printed replies and values.
 */
package jp.co.alneto.android.androidgallerylibrary;

import android.app.Activity;
import android.provider.MediaStore;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import mediastore.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The start: plays Unity's part over the folder that -Dmedia.root names, under Robolectric, with
 * the media store stand-in scanning that folder. Each reply is printed by the UnityPlayer
 * stand-in as it arrives; each returned value is printed here.
 *
 *     mvn -q test -Dtest=UnityHostExample -Dmedia.root=/path/to/folder
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	private static final String EXTERNAL = "external";

	@Test
	public void playUnitysPart() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, AndroidGalleryBridge.AUTHORITY);
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// Used only as the folder filter of the getFiles calls; MediaStoreProvider reads the same
		// property itself.
		String root = System.getProperty("media.root");

		AndroidGalleryBridge.getAllFolders(EXTERNAL, null, new String[]{" DISTINCT parent"}, "_id", 0, 100);
		AndroidGalleryBridge.getAllFoldersMaxCount(EXTERNAL, null);
		AndroidGalleryBridge.getImageFiles(EXTERNAL, null, null, "_id", 0, 100);
		AndroidGalleryBridge.getImageFilesMaxCount(EXTERNAL, null);
		AndroidGalleryBridge.getVideoFiles(EXTERNAL, null, null, "_id", 0, 100);
		AndroidGalleryBridge.getVideoFilesMaxCount(EXTERNAL, null);
		AndroidGalleryBridge.getAudioFiles(EXTERNAL, null, null, "_id", 0, 100);
		AndroidGalleryBridge.getAudioFilesMaxCount(EXTERNAL, null);
		AndroidGalleryBridge.getPlaylistFiles(EXTERNAL, null, null, "_id", 0, 100);
		AndroidGalleryBridge.getPlaylistFilesMaxCount(EXTERNAL, null);
		AndroidGalleryBridge.getOtherFiles(EXTERNAL, null, null, "_id", 0, 100);
		AndroidGalleryBridge.getOtherFilesMaxCount(EXTERNAL, null);
		// Images and videos under the root, sorted by _id, starting at offset 1 with at most 2
		// rows.
		AndroidGalleryBridge.getFiles(EXTERNAL, root, new int[]{1, 3}, null, "_id", 1, 2);
		AndroidGalleryBridge.getFilesMaxCount(EXTERNAL, root, new int[]{1, 3});
		AndroidGalleryBridge.getFiles(EXTERNAL, null, new int[]{1, 3}, new String[]{"'image/jpeg'", "'video/mp4'"}, null, "_id", 0, 100);
		AndroidGalleryBridge.getFilesMaxCount(EXTERNAL, null, new int[]{1, 3}, new String[]{"'image/jpeg'", "'video/mp4'"});
		AndroidGalleryBridge.getImageAndVideoFilesMaxCount(EXTERNAL, null);
		// There is one reply per call above, seventeen in all. They are dropped so that the next
		// message taken is the listing below.
		for (int i = 0; i < 17; i++) {
			UnityPlayer.takeMessage(10000);
		}
		AndroidGalleryBridge.getImageAndVideoFiles(EXTERNAL, null, new String[]{"_id", "_data", "media_type"}, "_id", 0, 100);
		String[] message = UnityPlayer.takeMessage(10000);
		// A timeout or an empty listing leaves no records, and the thumbnail calls are then
		// skipped.
		String[] records = message == null || message[2].isEmpty() ? new String[0] : message[2].split("&arr\\.;");
		int[] positions = new int[records.length];
		int[] ids = new int[records.length];
		int[] types = new int[records.length];
		for (int i = 0; i < records.length; i++) {
			// With projection _id, _data, media_type the fields run _count, _id, _data,
			// is_directory, media_type, which is why indexes 1, 2 and 4 are read.
			String[] fields = records[i].split("&sep\\.;");
			// Positions are just indexes into this listing.
			positions[i] = i;
			ids[i] = Integer.parseInt(fields[1].split("&div\\.;")[1]);
			String path = new String(Base64.decode(fields[2].split("&div\\.;")[1], Base64.DEFAULT));
			types[i] = Integer.parseInt(fields[4].split("&div\\.;")[1]);
			System.out.println("getFileRotation " + path + ": " + AndroidGalleryBridge.getFileRotation(EXTERNAL, ids[i], path, types[i]));
		}
		if (records.length > 0) {
			AndroidGalleryBridge.getThumbnailPath(positions, ids, types, MediaStore.Images.Thumbnails.MICRO_KIND);
			// UnityPlayer prints the reply itself; this call only waits up to a minute for it.
			UnityPlayer.takeMessage(60000);
			System.out.println("getThumbnail " + ids[0] + ": " + AndroidGalleryBridge.getThumbnail(ids[0], types[0], MediaStore.Images.Thumbnails.MICRO_KIND).length + " bytes");
		}
		System.out.println("getDeciceInfo: " + Arrays.toString(AndroidGalleryBridge.getDeciceInfo()));
	}
}
