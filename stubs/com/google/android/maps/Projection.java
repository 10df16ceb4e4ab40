// Stand-in for Google Maps (com.google.android.maps): turns a point into the MapView's pixels.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Only toPixels here; the real Projection also has fromPixels.
 */
public interface Projection {
	Point toPixels(GeoPoint in, Point out);
}
