// Stand-in for Google Maps (com.google.android.maps): keeps the centre and zoom that the MapView's projection uses.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.invalidate();
		return zoom;
	}

	public void animateTo(GeoPoint point) {
		center = point;
		mapView.invalidate();
	}
}
