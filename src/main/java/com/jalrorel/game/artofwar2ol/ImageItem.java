/*
 * The image is shown through an ImageView made at construction, with altText as its accessibility
 * description.
 */
package com.jalrorel.game.artofwar2ol;

import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * An item showing an image under its optional label. The layout bits are those of setAlignment;
 * the appearance mode (0 plain, 1 hyperlink, 2 button) must be 0 to 2.
 */
public final class ImageItem extends AbstractItem {
	protected ImageView imageView;

	public ImageItem(final String label, final Sprite image, final int layout, final String altText) {
		this(label, image, layout, altText, 0);
	}

	public ImageItem(final String label, final Sprite image, final int layout, final String altText, final int appearanceMode) {
		// An out-of-range mode throws before any view is made.
		if (appearanceMode < 0 || appearanceMode > 2) {
			throw new IllegalArgumentException();
		}
		this.imageView = new ImageView(AppCtrl.context);
		// A null image leaves the view empty but still laid out.
		if (image != null) {
			this.imageView.setImageBitmap(image.bitmap);
		}
		this.imageView.setContentDescription(altText);
		this.setText(label);
		this.setAlignment(layout);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
		// gravity is read after setAlignment has set it from layout, so the two lines must stay in
		// that order.
		params.gravity = this.gravity;
		this.imageView.setLayoutParams(params);
		this.setContent(this.imageView);
	}
}
