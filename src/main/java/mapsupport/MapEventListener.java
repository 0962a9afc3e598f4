/*
 * Positions the camera once the map has loaded, framing all items or centring on a single point.
 */
package mapsupport;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.ut.dr.wai.ui.map.ShowCustomItemLocation;

public final class MapEventListener implements GoogleMap.OnMapLoadedCallback {
    public final ShowCustomItemLocation activity;

    public MapEventListener(ShowCustomItemLocation activity) {
        this.activity = activity;
    }

    @Override
    public void onMapLoaded() {
        // Bounds need a laid-out map, which onMapLoaded guarantees; the single-point case moves
        // the centre and keeps the current zoom.
        if (activity.hasMultipleItems) {
            activity.map.moveCamera(CameraUpdateFactory.newLatLngBounds(activity.boundsBuilder.build(), activity.iconPadding));
        } else {
            activity.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(activity.currentLat, activity.currentLng)));
        }
    }
}
