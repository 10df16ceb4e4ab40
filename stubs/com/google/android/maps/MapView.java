// Stand-in for Google Maps (com.google.android.maps), which no registry serves: no tiles and no network;
// a Web Mercator projection around the controller's centre and zoom, and the overlays drawn in order.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private ZoomControls zoomControls;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public View getZoomControls() {
		if (zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(v -> controller.setZoom(controller.zoom + 1));
			zoomControls.setOnZoomOutClickListener(v -> controller.setZoom(controller.zoom - 1));
		}
		return zoomControls;
	}

	public void displayZoomControls(boolean takeFocus) {
		getZoomControls().setVisibility(VISIBLE);
		if (takeFocus) zoomControls.requestFocus();
	}

	// no tiles: map and satellite modes draw the same
	public void setSatellite(boolean on) {
	}

	public void setStreetView(boolean on) {
	}

	public Projection getProjection() {
		return (in, out) -> {
			double scale = 256 * Math.pow(2, controller.zoom);
			if (out == null) out = new Point();
			out.x = (int) Math.round((x(in) - x(controller.center)) * scale) + getWidth() / 2;
			out.y = (int) Math.round((y(in) - y(controller.center)) * scale) + getHeight() / 2;
			return out;
		};
	}

	private static double x(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360;
	}

	private static double y(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each overlay is drawn once with shadow false and no map tiles beneath it, whereas Google
		// Maps draws every overlay twice, first with shadow true, then false.
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) overlay.draw(canvas, this, false);
	}
}
