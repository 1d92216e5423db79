/*
 * Shrinks and uprights an image file in place before upload. EXIF supplies width, height and
 * orientation; the file is decoded with a sample size from Styles.calculateInSampleSize, scaled so
 * its longer side fits Globals.maxImageUploadPixelSize(), rotated as the orientation says and
 * rewritten as JPEG at quality 90. saveImage returns the same File on success and null when EXIF
 * reading or decoding fails or writing throws.
 */
package com.alsator.p865.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.alsator.p865.globals.Globals;
import com.alsator.p865.view.styles.Styles;

import java.io.File;
import java.io.FileOutputStream;

public class ResourceBaseHandler extends UserBaseHandler {
	protected File saveImage(File file) {
		ExifInterface exif;
		try {
			exif = new ExifInterface(file.getAbsolutePath());
		} catch (Exception e) {
			exif = null;
		}
		if (exif == null) return null; // file not readable
		int imageWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
		int imageHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
		int imageOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		int rotation = 0;
		if (imageOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			rotation = 90;
		} else if (imageOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			rotation = 180;
		} else if (imageOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			rotation = 270;
		}
		
		float maxImageSize = Globals.maxImageUploadPixelSize();
		// resample image
		float scaleFactor;
		// Scale comes from the longer side; e.g. max 1024 and 4000x3000 give 0.256, a target of
		// 1024x768. Missing EXIF sizes read as 0, the division gives infinity, and the clamp below
		// makes it 1.
		if (imageWidth > imageHeight) {
			scaleFactor = maxImageSize / imageWidth;
		} else {
			scaleFactor = maxImageSize / imageHeight;
		}
		if (scaleFactor > 1f) scaleFactor = 1f; // don't upsample
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = Styles.calculateInSampleSize(imageWidth, imageHeight, (int)(imageWidth * scaleFactor), (int)(imageHeight * scaleFactor));
			
		Bitmap sample = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (sample == null) return null;
		
		// resize and rotate image
		int sampleWidth = sample.getWidth();
		int sampleHeight = sample.getHeight();
		// Subsampling only roughly reaches the target, so the exact scale is recomputed from the
		// decoded bitmap's size.
		if (sampleWidth > sampleHeight) {
			scaleFactor = maxImageSize / sampleWidth;
		} else {
			scaleFactor = maxImageSize / sampleHeight;
		}			
		if (scaleFactor > 1f) scaleFactor = 1f; // don't upsample
		if (scaleFactor < 1f) {
			sample = Bitmap.createScaledBitmap(sample, (int)(sampleWidth * scaleFactor), (int)(sampleHeight * scaleFactor), true);
		}
		if (rotation != 0) {
			Matrix matrix = new Matrix();
			// Rotates about the centre; createBitmap sizes the result to the rotated bounds, so
			// width and height swap for 90 and 270.
			matrix.setRotate(rotation, sample.getWidth() / 2, sample.getHeight() / 2);
			sample = Bitmap.createBitmap(sample, 0, 0, sample.getWidth(), sample.getHeight(), matrix, true);
		}
		
		// to file
		try {
			// Overwrites the original file with the processed image.
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			sample.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
			fileOutputStream.close();
		} catch (Exception e) {
			return null;
		}
		
		return file;
	}
}
