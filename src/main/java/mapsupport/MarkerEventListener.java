/*
 * Drag callbacks for map markers; all three are empty, so a dragged marker moves on screen but
 * nothing here reads its new position.
 */
package mapsupport;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.ut.dr.wai.ui.map.ShowCustomItemLocation;

public final class MarkerEventListener implements GoogleMap.OnMarkerDragListener {
    public final ShowCustomItemLocation activity;

    public MarkerEventListener(ShowCustomItemLocation activity) {
        this.activity = activity;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {}

    @Override
    public void onMarkerDrag(Marker marker) {}

    @Override
    public void onMarkerDragEnd(Marker marker) {}
}
