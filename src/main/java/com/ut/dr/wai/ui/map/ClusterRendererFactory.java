/*
 * Cluster click listener that returns false, so the map's default cluster click behaviour stays in
 * place.
 */
package com.ut.dr.wai.ui.map;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

public final class ClusterRendererFactory implements ClusterManager.OnClusterClickListener<ShowCustomItemLocation.MapItem> {
    @Override
    public boolean onClusterClick(Cluster<ShowCustomItemLocation.MapItem> cluster) {
        return false;
    }
}
