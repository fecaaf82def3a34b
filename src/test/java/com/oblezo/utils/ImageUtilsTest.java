/*
 * Tests ImageUtils.downscaleImage on a blank 600x400 JPEG written into the application's cache
 * directory. With 0 degrees, the call returns null and the output file is a byte-for-byte copy of
 * the input. With 90, it returns a non-null result, and the output's width and height are swapped.
 * The legacy Robolectric graphics mode is used so that Bitmap and BitmapFactory behave as these
 * checks need.
 */
package com.oblezo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** ImageUtils.downscaleImage on an image small enough to keep its size (sample size 1). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ImageUtilsTest {

	private File smallJpeg() throws IOException {
		File input = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.jpg");
		FileOutputStream out = new FileOutputStream(input);
		// A blank ARGB bitmap is compressed to JPEG at quality 85; only its size matters to the
		// tests.
		Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 85, out);
		out.close();
		return input;
	}

	@Test
	public void smallImageIsCopiedUnchanged() throws IOException {
		File input = smallJpeg();
		File output = new File(input.getParentFile(), "copy.jpg");
		assertNull(ImageUtils.downscaleImage(input, output, 0));
		// Equal bytes show the file was copied as is, not decoded and re-encoded.
		assertArrayEquals(Files.readAllBytes(input.toPath()), Files.readAllBytes(output.toPath()));
	}

	@Test
	public void smallImageIsRotatedWhenAsked() throws IOException {
		File input = smallJpeg();
		File output = new File(input.getParentFile(), "rotated.jpg");
		assertNotNull(ImageUtils.downscaleImage(input, output, 90));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// This reads only the stored size into outWidth and outHeight, without decoding any
		// pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(output.getPath(), bounds);
		// Rotating 600x400 by 90 degrees gives 400 wide and 600 high.
		assertEquals(400, bounds.outWidth);
		assertEquals(600, bounds.outHeight);
	}
}
