/*
 * Wraps another cover adapter, reusing its context, catalogs and item count, and gives each of its
 * bitmaps a reflection. createBitmap walks the linked adapter's item map and keeps its keys and
 * nulls. Each bitmap goes through createReflectedImages, which draws onto a new, taller bitmap:
 * the original, a gap, and a flipped, faded copy of the original's bottom quarter.
 */
package com.meldalia.android.coverflow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import java.util.Map;
import java.util.TreeMap;

/**
 * Cover-flow adapter that shows the items of a linked adapter with a fading reflection below
 * each image.
 */
public class ReflectingImageAdapter extends AbstractCoverFlowImageAdapter {

	/** Gap in pixels between an image and its reflection. */
	private static final int REFLECTION_GAP = 4;

	private final AbstractCoverFlowImageAdapter linkedAdapter;

	public ReflectingImageAdapter(AbstractCoverFlowImageAdapter linkedAdapter) {
		super(linkedAdapter.getContext(), linkedAdapter.getCatalogs());
		this.linkedAdapter = linkedAdapter;
	}

	public AbstractCoverFlowImageAdapter getLinkedAdapter() {
		return linkedAdapter;
	}

	public int getCount() {
		return linkedAdapter.getCount();
	}

	/**
	 * The linked adapter's item with each bitmap reflected. A null bitmap stays null, so getView
	 * downloads it and reflects it then.
	 */
	@Override
	protected TreeMap<String, Bitmap> createBitmap(int position) {
		TreeMap<String, Bitmap> reflected = new TreeMap<String, Bitmap>();
		for (Map.Entry<String, Bitmap> entry : linkedAdapter.getItem(position).entrySet()) {
			Bitmap bitmap = entry.getValue();
			reflected.put(entry.getKey(), bitmap == null ? null : createReflectedImages(bitmap));
		}
		return reflected;
	}

	/**
	 * Returns the image with its lower quarter mirrored below it, fading out downwards.
	 */
	@Override
	public Bitmap createReflectedImages(Bitmap input) {
		int width = input.getWidth();
		int height = input.getHeight();
		// For example, a 200 x 300 image gives a 75 px reflection and a 200 x 379 result (300 + 4
		// + 75). Integer division drops remainders, so a 302 px image also gives 75.
		int reflectionHeight = height / 4;

		Matrix matrix = new Matrix();
		// Scaling y by -1 flips the cut strip upside down, so its bottom row ends up just under
		// the image.
		matrix.preScale(1, -1);
		Bitmap reflection = Bitmap.createBitmap(input, 0, height - reflectionHeight, width, reflectionHeight, matrix, false);

		Bitmap result = Bitmap.createBitmap(width, height + REFLECTION_GAP + reflectionHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(input, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height + REFLECTION_GAP, null);

		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, height + REFLECTION_GAP, 0, result.getHeight(),
				0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		// DST_IN keeps the pixels already drawn and multiplies their alpha by the gradient's, so
		// only the gradient's alpha counts. The reflection starts at alpha 0x70 and fades to fully
		// transparent at the bottom.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height + REFLECTION_GAP, width, result.getHeight(), paint);
		// Only the temporary strip is recycled; the input bitmap stays with the caller.
		reflection.recycle();

		return result;
	}
}
