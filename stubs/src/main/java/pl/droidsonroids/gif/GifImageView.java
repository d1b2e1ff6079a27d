/*
 * Stand-in for the android-gif-drawable class pl.droidsonroids.gif.GifImageView: a plain ImageView
 * that shows a GifDrawable set on it (and any other image, e.g. through setImageURI).
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
