/*
 * Draws one route piece on a Google Maps MapView: a start dot, a line segment, an end dot, an icon
 * or a text label, chosen by a mode number fixed at construction. Each draw call converts both
 * GeoPoints to screen pixels with the map's current projection, so the shape follows panning and
 * zooming. Mode 1 uses gp1, mode 2 uses both points, and modes 3 to 5 use gp2; any other mode
 * draws nothing.
 */
package nowto.car;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

//地圖圖層 mode 1:起點 2:路線 3:終點 4:目前位置(圖示) 5:文字
public class MyOverLay extends Overlay {
	private GeoPoint gp1, gp2;
	private int mode, drawableId;
	private String text;
	private Context context;

	public MyOverLay(GeoPoint gp1, GeoPoint gp2, int mode, String text, int drawableId, Context context) {
		this.gp1 = gp1;
		this.gp2 = gp2;
		this.mode = mode;
		this.text = text;
		this.drawableId = drawableId;
		this.context = context;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		// Passing null makes the projection return a new Point rather than fill an existing one.
		Point p1 = projection.toPixels(gp1, null);
		Point p2 = projection.toPixels(gp2, null);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		switch (mode) {
		case 1:		//起點
			paint.setColor(Color.BLUE);
			canvas.drawCircle(p1.x, p1.y, 6, paint);
			break;
		case 2:		//路線
			paint.setColor(Color.RED);
			paint.setStrokeWidth(5);
			canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
			break;
		case 3:		//終點
			paint.setColor(Color.GREEN);
			canvas.drawCircle(p2.x, p2.y, 6, paint);
			break;
		case 4:		//目前位置
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), drawableId);
			// The point marks the icon's bottom middle; e.g. a 32x40 icon at (100,200) is drawn
			// from (84,160). The resource is decoded again on every redraw.
			canvas.drawBitmap(bmp, p2.x - bmp.getWidth() / 2, p2.y - bmp.getHeight(), paint);
			break;
		case 5:		//文字
			paint.setColor(Color.BLACK);
			paint.setTextSize(16);
			// With the default alignment the point is the left end of the text's baseline, so the
			// label runs right and up from it.
			canvas.drawText(text, p2.x, p2.y, paint);
			break;
		}
	}
}
