/*
 * Info-window click listener for single map items that does nothing when a window is clicked.
 */
package com.ut.dr.wai.ui.map;

import com.google.maps.android.clustering.ClusterManager;

public final class ClusterInfoFactory implements ClusterManager.OnClusterItemInfoWindowClickListener<ShowCustomItemLocation.MapItem> {
    @Override
    public void onClusterItemInfoWindowClick(ShowCustomItemLocation.MapItem item) {}
}
