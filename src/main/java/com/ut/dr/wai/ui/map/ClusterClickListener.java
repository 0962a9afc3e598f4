package com.ut.dr.wai.ui.map;

public final class ClusterClickListener implements k3.c_2.d<ShowCustomItemLocation.MapItem> {
    public final ShowCustomItemLocation activity;

    public ClusterClickListener(ShowCustomItemLocation activity) {
        this.activity = activity;
    }
}
