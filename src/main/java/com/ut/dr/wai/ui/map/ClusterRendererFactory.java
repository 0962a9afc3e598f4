package com.ut.dr.wai.ui.map;

public final class ClusterRendererFactory implements k3.c_2.b_2<ShowCustomItemLocation.MapItem> {}
