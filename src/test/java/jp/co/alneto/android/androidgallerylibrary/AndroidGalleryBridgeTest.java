/*
 * Drives the bridge's static calls and reads each asynchronous result from UnityPlayer's message
 * queue as {game object, callback name, payload}. A payload is records joined by &arr.;, fields by
 * &sep.; and name and value by &div.;, with paths and names Base64-encoded; records, b64 and reply
 * undo that layout for the assertions. setUp rebuilds the folder, points MediaStoreProvider at it
 * and empties the queue before each test. Tests that make several calls rely on the replies
 * arriving in call order.
 */
package jp.co.alneto.android.androidgallerylibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import mediastore.MediaStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * Calls the bridge as Unity does, over a folder that the media store stand-in scans:
 * DCIM/a.jpg (red, EXIF orientation 6), DCIM/b.png, Movies/clip.mp4 (rotated 90), Music/song.mp3,
 * Music/list.m3u and it's.pdf.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidGalleryBridgeTest {
	private static final String EXTERNAL = "external";
	/**
	 * MediaStoreProvider files a thumbnail 96 pixels wide under this kind.
	 */
	private static final int MICRO = MediaStore.Images.Thumbnails.MICRO_KIND;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File root;
	private File jpeg;
	private File video;
	private Context context;

	@Before
	public void setUp() throws Exception {
		root = folder.getRoot();
		// EXIF orientation 6 is what later reads back as 90 degrees.
		jpeg = image(new File(root, "DCIM/a.jpg"), Color.RED, "6");
		image(new File(root, "DCIM/b.png"), Color.GREEN, null);
		video = new File(root, "Movies/clip.mp4");
		video.getParentFile().mkdirs();
		// This clip's track header carries the 90-degree matrix that MediaStoreProvider hands to
		// the metadata retriever.
		Files.copy(getClass().getResourceAsStream("/rotated90.mp4"), video.toPath());
		new File(root, "Music").mkdirs();
		Files.write(new File(root, "Music/song.mp3").toPath(), new byte[]{'I', 'D', '3', 4});
		Files.write(new File(root, "Music/list.m3u").toPath(), "#EXTM3U\n".getBytes());
		Files.write(new File(root, "it's.pdf").toPath(), "%PDF-1.4\n".getBytes());
		// Must be set before the provider is created, because its onCreate scans this folder.
		System.setProperty("media.root", root.getPath());
		// Creating the provider under the bridge's authority runs the scan and fills its tables.
		Robolectric.setupContentProvider(MediaStoreProvider.class, AndroidGalleryBridge.AUTHORITY);
		// Unity sets this field on a device, and it is set the same way here before any bridge
		// call.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		context = UnityPlayer.currentActivity;
		// The queue is static and outlives a test, so replies an earlier test left unread are
		// dropped here rather than read by this one.
		while (UnityPlayer.takeMessage(0) != null) {
		}
	}

	/**
	 * Writes a 32 by 32 image of one colour, as PNG or as JPEG at quality 100 depending on the
	 * extension, then adds the orientation tag if one is given. Calling it again on the same file
	 * overwrites both.
	 */
	private static File image(File file, int color, String orientation) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		}
		if (orientation != null) {
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
			exif.saveAttributes();
		}
		return file;
	}

	private static String reply(String callback) throws InterruptedException {
		// Waits up to 20 seconds. If no reply comes, message is null and the test stops at the
		// first check.
		String[] message = UnityPlayer.takeMessage(20000);
		assertEquals("AndroidGalleryManager", message[0]);
		assertEquals(callback, message[1]);
		return message[2];
	}

	private static String[] records(String reply) {
		// An empty reply means no records, because split alone would turn it into one empty
		// record.
		return reply.isEmpty() ? new String[0] : reply.split("&arr\\.;");
	}

	private static String b64(String text) {
		// DEFAULT flags are used, so expected values match only if the bridge encodes with the
		// same flags.
		return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
	}

	private int id(File file) {
		// Looks the row id up by path so that no expectation hard-codes an id. A path with no row
		// leaves the cursor empty, and getInt then throws.
		try (Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri(EXTERNAL), new String[]{"_id"}, "_data=?", new String[]{file.getPath()}, null)) {
			cursor.moveToFirst();
			return cursor.getInt(0);
		}
	}

	@Test
	public void listsFoldersOfImagesAndVideos() throws Exception {
		// Only DCIM and Movies hold images or videos, so two records come back. Each names the
		// folder but carries the _id and _data of a file inside it; for DCIM that file is a.jpg,
		// which the scan inserts before b.png.
		AndroidGalleryBridge.getAllFolders(EXTERNAL, null, new String[]{" DISTINCT parent"}, "_id", 0, 10);
		assertArrayEquals(new String[]{
			"_id&div.;" + id(jpeg) + "&sep.;_count&div.;1&sep.;_data&div.;" + b64(jpeg.getPath()) + "&sep.;media_type&div.;0&sep.;_display_name&div.;" + b64("DCIM") + "&sep.;title&div.;" + b64("DCIM") + "&sep.;is_directory&div.;false",
			"_id&div.;" + id(video) + "&sep.;_count&div.;1&sep.;_data&div.;" + b64(video.getPath()) + "&sep.;media_type&div.;0&sep.;_display_name&div.;" + b64("Movies") + "&sep.;title&div.;" + b64("Movies") + "&sep.;is_directory&div.;false"},
			records(reply("MediaNativeCallback")));
	}

	@Test
	public void countsFolders() throws Exception {
		AndroidGalleryBridge.getAllFoldersMaxCount(EXTERNAL, null);
		assertEquals("2", reply("MediaNativeMaxCountCallback"));
	}

	@Test
	public void listsAPageOfFilesAsRecords() throws Exception {
		// Sorted by _id with offset 0 and limit 1, the page holds a.jpg alone.
		AndroidGalleryBridge.getImageFiles(EXTERNAL, null, new String[]{"_id", "_data", "_display_name", "title", "date_added", "datetaken", "orientation"}, "_id", 0, 1);
		String[] records = records(reply("MediaNativeCallback"));
		assertEquals(1, records.length);
		// MediaStoreProvider stores date_added in seconds but datetaken in milliseconds, and the
		// reply is expected to carry both in seconds.
		long seconds = jpeg.lastModified() / 1000;
		assertEquals("_count&div.;1&sep.;_id&div.;" + id(jpeg) + "&sep.;_data&div.;" + b64(jpeg.getPath()) + "&sep.;is_directory&div.;false&sep.;_display_name&div.;" + b64("a.jpg") + "&sep.;title&div.;" + b64("a")
			+ "&sep.;date_added&div.;" + seconds + "&sep.;datetaken&div.;" + seconds + "&sep.;orientation&div.;0", records[0]);

		// Given the DCIM path, the reply is that folder's own row, flagged as a directory.
		AndroidGalleryBridge.getOtherFiles(context, EXTERNAL, new File(root, "DCIM").getPath(), new String[]{"_data"}, null, 0, 10);
		assertEquals("_count&div.;1&sep.;_data&div.;" + b64(new File(root, "DCIM").getPath()) + "&sep.;is_directory&div.;true", reply("MediaNativeCallback"));
	}

	@Test
	public void countsFilesOfEachKind() throws Exception {
		AndroidGalleryBridge.getImageFilesMaxCount(EXTERNAL, null);
		AndroidGalleryBridge.getVideoFilesMaxCount(EXTERNAL, null);
		AndroidGalleryBridge.getAudioFilesMaxCount(EXTERNAL, null);
		AndroidGalleryBridge.getPlaylistFilesMaxCount(EXTERNAL, null);
		AndroidGalleryBridge.getImageAndVideoFilesMaxCount(EXTERNAL, null);
		// The counts are expected in call order: a.jpg and b.png, then clip.mp4, then song.mp3,
		// then list.m3u, then the three images and videos together.
		for (String count : new String[]{"2", "1", "1", "1", "3"}) {
			assertEquals(count, reply("MediaNativeMaxCountCallback"));
		}
	}

	@Test
	public void makesMissingThumbnailsAndReportsTheirPaths() throws Exception {
		// Positions are echoed back. Types 1 and 3 are the media store's image and video types,
		// and 999 is expected to match no row.
		AndroidGalleryBridge.getThumbnailPath(new int[]{4, 5, 6}, new int[]{id(jpeg), id(video), 999}, new int[]{1, 3, 1}, MICRO);
		String[] records = records(reply("ThumbNativeCallback"));
		assertEquals(3, records.length);
		for (int i = 0; i < 2; i++) {
			String[] fields = records[i].split("&sep\\.;");
			assertEquals("position&div.;" + (4 + i), fields[0]);
			// Field 2 is the Base64 path of the thumbnail file, which must exist after the call.
			assertTrue(new File(new String(Base64.decode(fields[2].substring("_data&div.;".length()), Base64.DEFAULT))).isFile());
			// The 32-pixel image is scaled by min(96/32, 96/32) = 3, giving 96 by 96. The video
			// gets a plain 96 by 96 frame.
			assertEquals("width&div.;96", fields[3]);
			assertEquals("height&div.;96", fields[4]);
			// The image reports its EXIF rotation of 90, while the video's record carries 0.
			assertEquals(i == 0 ? "orientation&div.;90" : "orientation&div.;0", fields[5]);
		}
		// An id with no file yields a record holding only its position and id.
		assertEquals("position&div.;6&sep.;_id&div.;999", records[2]);
	}

	@Test
	public void returnsThumbnailPixels() {
		byte[] pixels = AndroidGalleryBridge.getThumbnail(id(jpeg), 1, MICRO);
		Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		// Raw ARGB_8888 pixels come back, one row of getRowBytes bytes per line, laid out as a 96
		// by 96 bitmap.
		assertEquals(bitmap.getRowBytes() * 96, pixels.length);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
		int pixel = bitmap.getPixel(48, 48);
		// JPEG is lossy, so the centre pixel is checked against a range rather than for exact red.
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
	}

	@Test
	public void readsRotationOfImagesAndVideos() throws Exception {
		assertEquals(90, AndroidGalleryBridge.getFileRotation(EXTERNAL, id(jpeg), jpeg.getPath(), 1));
		assertEquals(90, AndroidGalleryBridge.getFileRotation(EXTERNAL, id(video), video.getPath(), 3));
		// MediaStoreProvider keeps rows only under external, so asking for internal is expected to
		// give 0.
		assertEquals(0, AndroidGalleryBridge.getFileRotation("internal", id(jpeg), jpeg.getPath(), 1));
	}

	@Test
	public void reportsDeviceAndVersion() {
		String[] info = AndroidGalleryBridge.getDeciceInfo();
		assertEquals("robolectric&sep.;robolectric&sep.;robolectric", info[0]);
		assertEquals("1.0.0", info[1]);
		assertEquals(1, AndroidGalleryBridge.getVersionCode(context));
	}

	@Test
	public void buildsSelectionsFromTypesMimeTypesPathsAndPages() throws Exception {
		// With no types, the count is expected to equal the 3 images and videos.
		AndroidGalleryBridge.getFilesMaxCount(EXTERNAL, null, new int[0]);
		assertEquals("3", reply("MediaNativeMaxCountCallback"));
		// Mime types are passed as quoted SQL literals, and only b.png is image/png.
		AndroidGalleryBridge.getFiles(EXTERNAL, null, new int[0], new String[]{"'image/png'"}, new String[]{"_display_name"}, null, 0, 10);
		assertEquals("_count&div.;1&sep.;_display_name&div.;" + b64("b.png"), reply("MediaNativeCallback"));
		// Type 0 is the media store's type for other files, and it's.pdf is the only such file.
		AndroidGalleryBridge.getFilesMaxCount(EXTERNAL, null, new int[]{0}, new String[0]);
		assertEquals("1", reply("MediaNativeMaxCountCallback"));
		// Only the root folder holds a type-0 file.
		AndroidGalleryBridge.getAllFoldersMaxCount(EXTERNAL, null, new int[]{0}, new String[0]);
		assertEquals("1", reply("MediaNativeMaxCountCallback"));
		// The path prefix ends in a quote, as it's.pdf does, so a count of 1 needs the quote to
		// reach SQL as part of the value.
		AndroidGalleryBridge.getOtherFilesMaxCount(EXTERNAL, new File(root, "it'").getPath());
		assertEquals("1", reply("MediaNativeMaxCountCallback"));
		// Offset 1 and limit 1 over a.jpg, b.png and clip.mp4 in _id order picks b.png.
		AndroidGalleryBridge.getImageAndVideoFiles(EXTERNAL, null, new String[]{"_display_name"}, "_id", 1, 1);
		assertEquals("_count&div.;1&sep.;_display_name&div.;" + b64("b.png"), reply("MediaNativeCallback"));
	}

	@Test
	public void answersEmptyWithoutAMediaStore() throws Exception {
		// Leaves no provider behind the authority, so the bridge finds no media store.
		ShadowContentResolver.registerProviderInternal(AndroidGalleryBridge.AUTHORITY, null);
		AndroidGalleryBridge.getImageFiles(EXTERNAL, null, null, null, 0, 10);
		// With no media store, lists reply with an empty payload and counts reply with 0.
		assertEquals("", reply("MediaNativeCallback"));
		AndroidGalleryBridge.getAllFolders(EXTERNAL, null, null, null, 0, 10);
		assertEquals("", reply("MediaNativeCallback"));
		AndroidGalleryBridge.getVideoFilesMaxCount(EXTERNAL, null);
		assertEquals("0", reply("MediaNativeMaxCountCallback"));
		AndroidGalleryBridge.getAllFoldersMaxCount(EXTERNAL, null);
		assertEquals("0", reply("MediaNativeMaxCountCallback"));
	}

	@Test
	public void mapsExifOrientationToDegrees() throws Exception {
		File file = image(new File(root, "exif.jpg"), Color.BLUE, null);
		// A file with no orientation tag reads as 0.
		assertEquals(0, AndroidGalleryBridge.getImageRotation(context, Uri.fromFile(file)));
		String[] orientations = {"6", "3", "8", "2"};
		// Tags 6, 3 and 8 map to 90, 180 and 270 degrees. Tag 2, a mirrored orientation, maps to
		// 0.
		int[] degrees = {90, 180, 270, 0};
		for (int i = 0; i < orientations.length; i++) {
			image(file, Color.BLUE, orientations[i]);
			assertEquals(degrees[i], AndroidGalleryBridge.getImageRotation(context, Uri.fromFile(file)));
		}
	}
}
