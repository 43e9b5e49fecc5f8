/*
 * Covers the utils helpers under Robolectric. It checks where FileUtils places a file and how it
 * writes, reads, sizes and deletes one. It checks DataUtils' shifted hex coding and RC4 keystream,
 * and CollectionUtils' filtering, mapping and ordered comparison. It also checks ApkUtils' test of
 * an APK by its zip entry names.
 */
package norrolio.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The file, data, collection and APK helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void getFileUsesExternalStorageOnlyWhenMountedPermittedAndNotForcedInternal() {
		// getFile must fall back to this internal path in every refused case.
		File internal = mApp.getFileStreamPath("f");
		// Robolectric starts with external storage not mounted, so the internal path is expected
		// here.
		assertEquals(internal, FileUtils.getFile(mApp, "f", false));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounted and not forced internal, the file lies under the package's directory on external
		// storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/norrolio.common/files/f"),
				FileUtils.getFile(mApp, "f", false));
		assertEquals(internal, FileUtils.getFile(mApp, "f", true));

		// An app that does not ask for WRITE_EXTERNAL_STORAGE.
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).requestedPermissions = new String[0];
		// Mounted storage alone is not enough; the permission must also be requested.
		assertEquals(internal, FileUtils.getFile(mApp, "f", false));
	}

	@Test
	public void writeOverwritesAndReadSizeAndDeleteFindTheFile() throws Exception {
		// The second, shorter write with append false must replace the first, so the read gives
		// "hello" and the size is 5 bytes, not 11.
		assertTrue(FileUtils.writeFile(mApp, "data", new ByteArrayInputStream("hello there".getBytes("UTF-8")), false));
		assertTrue(FileUtils.writeFile(mApp, "data", new ByteArrayInputStream("hello".getBytes("UTF-8")), false));
		assertEquals("hello", StreamUtils.readToEnd(FileUtils.readFile(mApp, "data", false)));
		assertEquals(5, FileUtils.getFileSize(mApp, "data"));
		assertTrue(FileUtils.deleteFile(mApp, "data"));
		// A missing file reads as null rather than throwing, and deleting it again answers false.
		assertNull(FileUtils.readFile(mApp, "data", false));
		assertFalse(FileUtils.deleteFile(mApp, "data"));
	}

	@Test
	public void hexShiftsEachByteBy128AndRc4GivesThePublishedKeystream() {
		// Each byte is shifted by 128 and written as two lowercase hex digits, separated by
		// spaces. For example, 0 gives 80, -128 gives 00, 127 gives ff and 5 gives 85.
		byte[] data = { 0, -128, 127, 5 };
		assertEquals("80 00 ff 85", DataUtils.hexEncode(data));
		// hexDecode undoes the shift, so the round trip returns the original bytes.
		assertArrayEquals(data, DataUtils.hexDecode("80 00 ff 85"));

		// RC4 with the key "Key" starts its keystream with EB9F7781B734CA72A719.
		DataUtils.RC4 rc4 = new DataUtils.RC4();
		rc4.schedule("Key".getBytes(), false);
		// Bytes 0 to 9 are checked against the start of the keystream, and bytes 16 to 25 are
		// compared after the second schedule.
		int[] keystream = new int[26];
		for (int i = 0; i < keystream.length; i++) {
			keystream[i] = rc4.next();
		}
		assertArrayEquals(new int[] { 0xEB, 0x9F, 0x77, 0x81, 0xB7, 0x34, 0xCA, 0x72, 0xA7, 0x19 }, Arrays.copyOf(keystream, 10));
		// After scheduling again with true, the first next() must equal byte 16 of the plain
		// keystream. So true skips the first 16 keystream bytes.
		rc4.schedule("Key".getBytes(), true);
		for (int i = 16; i < keystream.length; i++) {
			assertEquals(keystream[i], rc4.next());
		}
	}

	@Test
	public void collectionsAreFilteredMappedAndComparedInOrder() {
		List<Integer> numbers = Arrays.asList(5, 2, 8, 3);
		CollectionUtils.Predicate<Integer> even = new CollectionUtils.Predicate<Integer>() {
			@Override
			public boolean accept(Integer item) {
				return item % 2 == 0;
			}
		};
		// where returns the same kind of collection it is given: a list keeps its order, and a set
		// compares equal only to a set.
		assertEquals(Arrays.asList(2, 8), CollectionUtils.where(numbers, even));
		assertEquals(new HashSet<Integer>(Arrays.asList(2, 8)), CollectionUtils.where(new HashSet<Integer>(numbers), even));
		// select maps each item in order.
		assertEquals(Arrays.asList("5", "2", "8", "3"), CollectionUtils.select(numbers, new CollectionUtils.Selector<Integer, String>() {
			@Override
			public String select(Integer item) {
				return item.toString();
			}
		}));

		// Two nulls are equal and one null is not. Lists must match element by element in order,
		// so the same numbers reordered, or a shorter list, differ.
		assertTrue(CollectionUtils.collectionsEqual(null, null));
		assertFalse(CollectionUtils.collectionsEqual(numbers, null));
		assertTrue(CollectionUtils.collectionsEqual(numbers, Arrays.asList(5, 2, 8, 3)));
		assertFalse(CollectionUtils.collectionsEqual(numbers, Arrays.asList(2, 5, 8, 3)));
		assertFalse(CollectionUtils.collectionsEqual(numbers, Collections.singletonList(5)));
	}

	@Test
	public void anApkIsAZipWithAnAndroidManifest() throws Exception {
		// One empty file becomes the only entry of both zips, so just the entry name tells them
		// apart.
		File content = mApp.getFileStreamPath("content");
		assertTrue(content.createNewFile());
		File apk = mApp.getFileStreamPath("app.apk");
		File other = mApp.getFileStreamPath("other.zip");
		ZipUtils.CreateZip(content, apk, "AndroidManifest.xml");
		ZipUtils.CreateZip(content, other, "classes.dex");
		assertTrue(new ApkUtils().isValidApk(Uri.fromFile(apk)));
		assertFalse(new ApkUtils().isValidApk(Uri.fromFile(other)));
		// A plain file that is not a zip must give false rather than throw.
		assertFalse(new ApkUtils().isValidApk(Uri.fromFile(content)));
	}
}
