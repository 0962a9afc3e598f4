package com.ut.dr.wai.ui.map;

public final class ClusterInfoFactory implements k3.c_2.e_2<ShowCustomItemLocation.MapItem> {}
