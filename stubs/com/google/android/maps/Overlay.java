// Stand-in for Google Maps (com.google.android.maps): a layer that the MapView draws over its (absent) tiles.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
