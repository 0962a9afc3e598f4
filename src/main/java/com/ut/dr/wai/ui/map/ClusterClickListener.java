/*
 * Click listener for single map items. It keeps the map activity it was built with and returns
 * false, so the map's default marker click behaviour still runs.
 */
package com.ut.dr.wai.ui.map;

import com.google.maps.android.clustering.ClusterManager;

public final class ClusterClickListener implements ClusterManager.OnClusterItemClickListener<ShowCustomItemLocation.MapItem> {
    public final ShowCustomItemLocation activity;

    public ClusterClickListener(ShowCustomItemLocation activity) {
        this.activity = activity;
    }

    @Override
    public boolean onClusterItemClick(ShowCustomItemLocation.MapItem item) {
        return false;
    }
}
