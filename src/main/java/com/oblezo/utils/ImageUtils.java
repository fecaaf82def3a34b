package com.oblezo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ImageUtils {

	/**
	 * Поворот картинки
	 * 
	 * @param image
	 *            Поварачиваемая картинка
	 * @param angle
	 *            Угол поворота
	 * @return Повернутая картинка. Старая картинка очищается.
	 */
	public static Bitmap rotateImage(Bitmap image, int angle) {
		if (angle != 0) {
			Matrix matrix = new Matrix();
			// Rotation is about the center. createBitmap sizes the result to the rotated bounds.
			matrix.setRotate(angle, image.getWidth() / 2, image.getHeight() / 2);
			Bitmap rotated = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
			// The source bitmap is recycled; callers must not use it afterwards.
			image.recycle();
			image = rotated;
		}
		return image;
	}

	/**
	 * Изменение размера картинки
	 * 
	 * @param input
	 *            исходный файл
	 * @param output
	 *            выходной файл
	 * @param degrees
	 *            угол поворота
	 * @return сведения об исходном файле или null, если файл был скопирован
	 *         без изменений
	 */
	public static BitmapFactory.Options downscaleImage(File input, File output, int degrees) {
		BitmapFactory.Options options = null;
		// Create some options
		options = new BitmapFactory.Options();
		// and get the dimensions
		options.inJustDecodeBounds = true;
		// The first pass only reads the dimensions and allocates no pixels.
		BitmapFactory.decodeFile(input.getPath(), options);
		options.inJustDecodeBounds = false;

		int limit = 800;
		int tDiff = 300;
		int widthInc = 0;
		int heightInc = 0;

		// The sample size rounds up when the remainder above a multiple of 800 exceeds 300.
		// Example: a width of 2000 gives 2000/800 = 2 with remainder 400, so the size becomes 3.
		if (options.outWidth % limit > tDiff) {
			widthInc = 1;
		}
		if (options.outHeight % limit > tDiff) {
			heightInc = 1;
		}

		options.inSampleSize = Math.max(options.outWidth / limit + widthInc, options.outHeight / limit + heightInc);

		// and again decode the bitmap into the new options; a small image is decoded only to rotate it
		if (options.inSampleSize > 1 || degrees > 0) {
			Bitmap temp = null;
			try {
				temp = BitmapFactory.decodeFile(input.getPath(), options);
				// Only positive angles are rotated; negative ones are ignored.
				if (degrees > 0) {
					temp = ImageUtils.rotateImage(temp, degrees);
				}
			} catch (OutOfMemoryError o) {
				o.printStackTrace();
			}
			// One retry after an OutOfMemoryError, with the same options.
			if (temp == null) {
				try {
					temp = BitmapFactory.decodeFile(input.getPath(), options);
					if (degrees > 0) {
						temp = ImageUtils.rotateImage(temp, degrees);
					}
				} catch (OutOfMemoryError o) {
					o.printStackTrace();
				}
			}
			if (temp != null) {
				// Save the bitmap
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(output);
					temp.compress(Bitmap.CompressFormat.JPEG, 85, out);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (out != null) {
						try {
							out.flush();
							out.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
				temp.recycle();
			} else {
				// If decoding fails twice, the original file is copied unchanged, and null signals
				// that case.
				ImageUtils.copyfile(input, output);
				options=null;
			}
		} else {
			// A small image that needs no rotation is copied unchanged as well.
			ImageUtils.copyfile(input, output);
			options=null;
		}
		return options;
	}

	/**
	 * Скругление углов изображения. Если пиксель (1, 1) прозрачен, возвращается
	 * исходная картинка.
	 * 
	 * @param bitmap
	 *            исходная картинка
	 * @param pixels
	 *            радиус скругления
	 * @param strokeWidth
	 *            толщина линии обводки
	 * @param color
	 *            цвет обводки
	 * @param backColor
	 *            цвет фона скругленной области
	 * @return обрезанная картинка
	 */
	public static Bitmap getRoundedCornerBitmap(final Bitmap bitmap, final int pixels, final int strokeWidth, final int color,final int backColor) {

		Bitmap output;
		
		int firstPixel = bitmap.getPixel(1, 1);
		// Only the alpha bits are tested. A pixel with zero alpha is taken to mean the image is
		// already shaped, and the same instance is returned.
		if(firstPixel >> 24 == 0) return bitmap;
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int widthStroke = width + strokeWidth * 2;
		int heightStroke = height + strokeWidth *2;
		output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);

		paint.setColor(backColor);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps the bitmap's pixels only where the rounded rectangle was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		paint.setXfermode(null);

		if (strokeWidth != 0) {
			// With a stroke, the result is larger by strokeWidth on each side. The rounded image
			// is drawn over a rounded rectangle of the stroke color, offset by the stroke width.
			Bitmap output2 = Bitmap.createBitmap(widthStroke, heightStroke, Bitmap.Config.ARGB_8888);
			Canvas canvas2 = new Canvas(output2);

			rect.set(0, 0, widthStroke, heightStroke);
			rectF.set(rect);
			canvas2.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas2.drawRoundRect(rectF, roundPx, roundPx, paint);

			Rect src = new Rect(0, 0, width, height);
			Rect dst = new Rect(strokeWidth, strokeWidth, width + strokeWidth, height + strokeWidth);

			canvas2.drawBitmap(output, src, dst, paint);

			output.recycle();
			output = output2;
		}

		return output;
	}

	/**
	 * Копирование файла
	 * 
	 * @param in
	 *            исходный файл
	 * @param out
	 *            файл назначения
	 */
	private static void copyfile(final File in, final File out) {
		InputStream i = null;
		OutputStream o = null;
		try {
			i = new FileInputStream(in);
			o = new FileOutputStream(out);
			byte[] buffer = new byte[1024];
			int length;
			// Copying stops at end of stream. Errors are printed; the caller is not told.
			while ((length = i.read(buffer)) > 0) {
				o.write(buffer, 0, length);
			}

			i.close();
			o.close();

			System.out.println("File copied.");
		} catch (FileNotFoundException ex) {
			System.out.println(ex.getMessage() + " in the specified directory.");
		} catch (IOException e) {
			System.out.println(e.getMessage());
		} finally {
			// Closes the streams left open by an error; after a good copy this does nothing.
			try {
				if (i != null)
					i.close();
				if (o != null)
					o.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
