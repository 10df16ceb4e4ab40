/*
 * Feeds a Gallery one prebuilt ImageView per drawable id, each showing the icon above a faded
 * mirror of its lower half. createReflectedImages must run before the gallery asks for views,
 * since getView returns mImages entries, which stay null until then; convertView is ignored.
 */
package nowto.car;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

//主選單圖示與其倒影
public class menuImageAdapter extends BaseAdapter {
	private Context mContext;
	private Integer[] mImageIds;
	private ImageView[] mImages;

	public menuImageAdapter(Context c, Integer[] imageIds) {
		mContext = c;
		mImageIds = imageIds;
		mImages = new ImageView[imageIds.length];
	}

	//每個圖示下方加上上下翻轉的半透明倒影
	public void createReflectedImages() {
		for (int i = 0; i < mImageIds.length; i++) {
			Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), mImageIds[i]);
			int w = icon.getWidth(), h = icon.getHeight();
			Matrix flip = new Matrix();
			flip.preScale(1, -1);
			// Takes the lower half, rounding up for odd heights (h=41 gives rows 20 to 40), and
			// flips it so the icon's bottom edge comes first.
			Bitmap reflection = Bitmap.createBitmap(icon, 0, h / 2, w, h - h / 2, flip, false);
			Bitmap withReflection = Bitmap.createBitmap(w, h + reflection.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(withReflection);
			canvas.drawBitmap(icon, 0, 0, null);
			Paint paint = new Paint();
			// 0x60 is 96 of 255, about 38 percent opaque.
			paint.setAlpha(0x60);
			canvas.drawBitmap(reflection, 0, h, paint);
			mImages[i] = new ImageView(mContext);
			mImages[i].setImageBitmap(withReflection);
		}
	}

	public int getCount() {
		return mImageIds.length;
	}

	public Object getItem(int position) {
		// Position serves as both item and id, so callers get an Integer rather than the image.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return mImages[position];
	}
}
