package com.ut.dr.wai.ui.map;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.imageload.OtpManager;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ut.dr.wai.DrWaiApplication;
import com.ut.dr.wai.R;

import font.FontConfig;

import helpers.UiHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.locks.ReadWriteLock;

import mapsupport.MapEventListener;
import mapsupport.MarkerEventListener;
import mapsupport.MultiDrawable;
import mapsupport.PhoneCallClickListener;

public class ShowCustomItemLocation extends FragmentActivity implements m1.c_2 {

    public TextView phoneCallLabel;
    public m1.a_2 map;
    public LatLngBounds.Builder boundsBuilder;
    public k3.c_2<MapItem> clusterManager;
    public OtpManager appController;
    public String[][] items;
    public double currentLat;
    public double currentLng;
    public int defaultIconRes;
    public int iconPadding;
    public int iconSize;
    public boolean hasMultipleItems;

    @Override
    public final void b(m1.a_2 googleMap) {
        this.map = googleMap;
        k3.c_2 manager = new k3.c_2<>(this, googleMap);
        this.clusterManager = manager;
        m3.b_2 renderer = new MultiIconRenderer();
        // detach the previous renderer before the custom one takes over
        m3.b_2 previousRenderer = (m3.b_2) manager.f;
        previousRenderer.o = null;
        previousRenderer.q = null;
        manager.c.b();
        manager.b.b();
        k3.c_2 previousManager = ((m3.b_2) manager.f).c;
        j3.a_2.a_3 itemMarkers = previousManager.b;
        itemMarkers.c = null;
        itemMarkers.b = null;
        j3.a_2.a_3 clusterMarkers = previousManager.c;
        clusterMarkers.c = null;
        clusterMarkers.b = null;
        manager.f = renderer;
        renderer.b();
        m3.a_2 currentRenderer = manager.f;
        k3.c_2.b_2 itemListener = manager.m;
        m3.b_2 activeRenderer = (m3.b_2) currentRenderer;
        activeRenderer.o = itemListener;
        activeRenderer.p = null;
        activeRenderer.q = manager.k;
        activeRenderer.r = manager.l;
        manager.c();

        Objects.requireNonNull(this.map);
        try {
            if (this.clusterManager == null) {
                this.map.a.s(null);
            } else {
                this.map.a.s(new m1.j_2(this.clusterManager));
            }
        } catch (RemoteException e) {
            throw new o1.c_2(e);
        }
        Objects.requireNonNull(this.map);
        try {
            if (this.clusterManager == null) {
                this.map.a.a0(null);
            } else {
                this.map.a.a0(new m1.f_2(this.clusterManager));
            }
        } catch (RemoteException e) {
            throw new o1.c_2(e);
        }
        Objects.requireNonNull(this.map);
        try {
            if (this.clusterManager == null) {
                this.map.a.N(null);
            } else {
                this.map.a.N(new m1.g_2(this.clusterManager));
            }
        } catch (RemoteException e) {
            throw new o1.c_2(e);
        }
        MenuInfoWindowAdapter infoWindowAdapter = new MenuInfoWindowAdapter();
        Objects.requireNonNull(this.map);
        try {
            this.map.a.O(new m1.h_2(infoWindowAdapter));
        } catch (RemoteException e) {
            throw new o1.c_2(e);
        }
        ClusterClickListener clusterClickListener = new ClusterClickListener(this);
        this.clusterManager.k = clusterClickListener;
        ((m3.b_2) this.clusterManager.f).q = clusterClickListener;
        MarkerEventListener markerEventListener = new MarkerEventListener(this);
        Objects.requireNonNull(this.map);
        try {
            this.map.a.R(new m1.k(markerEventListener));
        } catch (RemoteException e) {
            throw new o1.c_2(e);
        }
        MapEventListener mapEventListener = new MapEventListener(this);
        Objects.requireNonNull(this.map);
        try {
            this.map.a.V(new m1.i(mapEventListener));
        } catch (RemoteException e) {
            throw new o1.c_2(e);
        }
        ClusterRendererFactory rendererFactory = new ClusterRendererFactory();
        this.clusterManager.m = rendererFactory;
        m3.b_2 clusterRenderer = (m3.b_2) this.clusterManager.f;
        clusterRenderer.o = rendererFactory;
        ClusterInfoFactory infoFactory = new ClusterInfoFactory();
        this.clusterManager.l = infoFactory;
        clusterRenderer.r = infoFactory;

        String[][] strArr = this.items;
        int i = 0;
        if ((strArr != null ? strArr.length : 0) >= 1) {
            this.boundsBuilder = new LatLngBounds.Builder();
            int length = strArr.length;
            while (i < length) {
                String[] strArr3 = strArr[i];
                if (strArr3 != null && strArr3.length >= 5) {
                    String str = strArr3[2];
                    String str2 = strArr3[3];
                    double parseDouble = str == null || str.trim().length() <= 0 ? 0.0d : Double.parseDouble(str);
                    double parseDouble2 = str2 == null || str2.trim().length() <= 0 ? 0.0d : Double.parseDouble(str2);
                    if (this.currentLat == 0.0d && this.currentLng == 0.0d) {
                        this.currentLat = parseDouble;
                        this.currentLng = parseDouble2;
                    }
                    MapItem mapItem = new MapItem(strArr3);
                    LatLngBounds.Builder builder = this.boundsBuilder;
                    LatLng latLng = new LatLng(parseDouble, parseDouble2);
                    builder.a = Math.min(builder.a, latLng.latitude);
                    builder.b = Math.max(builder.b, latLng.latitude);
                    double d2 = latLng.longitude;
                    if (Double.isNaN(builder.c)) {
                        builder.c = d2;
                        builder.d = d2;
                    } else {
                        // the longitude range may wrap around the antimeridian
                        boolean contains = builder.c <= builder.d
                                ? builder.c <= d2 && d2 <= builder.d
                                : builder.c <= d2 || d2 <= builder.d;
                        if (!contains) {
                            if ((builder.c - d2 + 360.0d) % 360.0d < (d2 - builder.d + 360.0d) % 360.0d) {
                                builder.c = d2;
                            } else {
                                builder.d = d2;
                            }
                        }
                    }
                    ((ReadWriteLock) this.clusterManager.e).writeLock().lock();
                    try {
                        l3.c_2 algorithm = this.clusterManager.d;
                        algorithm.a.a(mapItem);
                        algorithm.b.d(-1);
                    } finally {
                        ((ReadWriteLock) this.clusterManager.e).writeLock().unlock();
                    }
                }
                i++;
            }
        }
        this.clusterManager.c();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            extras.getBoolean(getResources().getString(R.string.intentExtraIsUseSingleIcon));
            this.currentLat = extras.getDouble(getResources().getString(R.string.intentExtraCurLat));
            this.currentLng = extras.getDouble(getResources().getString(R.string.intentExtraCurLng));
            this.defaultIconRes = extras.getInt(getResources().getString(R.string.intentExtraDefaultMapIcon));
            int i = extras.getInt(getResources().getString(R.string.intentExtraItemCount));
            this.items = new String[i][];
            String prefixString = getResources().getString(R.string.intentExtraItemPrefix);
            for (int i2 = 0; i2 < i; i2++) {
                this.items[i2] = extras.getStringArray(prefixString + i2);
            }
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView((int) R.layout.show_map_view);
        this.appController = DrWaiApplication.fileControllerProvider.getFileController(this);
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.ShowMapViewMapFrag);
        Objects.requireNonNull(supportMapFragment);
        // registers this activity for the map-ready callback
        w0.i.d("getMapAsync must be called on the main thread.");
        SupportMapFragment.b_2 fragmentDelegate = supportMapFragment.g0;
        e1.c_2 createdDelegate = fragmentDelegate.a;
        if (createdDelegate != null) {
            SupportMapFragment.a_2 mapDelegate = (SupportMapFragment.a_2) createdDelegate;
            try {
                mapDelegate.b.E(new com.google.android.gms.maps.a_2(this));
            } catch (RemoteException e) {
                throw new o1.c_2(e);
            }
        } else {
            fragmentDelegate.h.add(this);
        }
        this.iconPadding = (int) getResources().getDimension(R.dimen.dimen_10);
        this.iconSize = (int) getResources().getDimension(R.dimen.dimen_50);
        View findViewById = findViewById(R.id.ShowMapViewLblPhCall);
        this.phoneCallLabel = (TextView) findViewById;
        TextView textView = this.phoneCallLabel;
        textView.setOnClickListener(new PhoneCallClickListener());
        String[][] strArr = this.items;
        if (strArr != null && strArr.length > 1) {
            this.hasMultipleItems = true;
            TextView textView2 = this.phoneCallLabel;
            textView2.setVisibility(View.GONE);
        }

        this.appController.isNetworkConnected();
    }

    public final class MapItem implements k3.b_2 {
        public String[] rawData;
        public LatLng position;

        public MapItem(String[] strArr) {
            this.rawData = strArr;
            String str = strArr[2];
            String str2 = strArr[3];
            double parseDouble = str == null || str.trim().length() <= 0 ? 0.0d : Double.parseDouble(str);
            double parseDouble2 = str2 == null || str2.trim().length() <= 0 ? 0.0d : Double.parseDouble(str2);
            position = new LatLng(parseDouble, parseDouble2);
        }

        public static Bitmap loadIcon(MapItem mapItem) {
            ShowCustomItemLocation outer = mapItem.getOuter();
            OtpManager appController = outer.appController;
            String path = mapItem.rawData[4];
            int[] size = new int[2];
            size[1] = size[0] = outer.iconSize;
            return appController.loadBitmap(path, size);
        }

        @Override
        public final void a() {}

        @Override
        public final void getTitle() {}

        @Override
        public final LatLng j() {
            return this.position;
        }

        private ShowCustomItemLocation getOuter() {
            return ShowCustomItemLocation.this;
        }
    }

    public final class MenuInfoWindowAdapter implements m1.a_2.a_3 {
        public View _infoView;

        @Override
        public final View c(o1.b_2 marker) {
            if (this._infoView == null) {
                this._infoView = ShowCustomItemLocation.this.
                        getLayoutInflater().inflate(R.layout.custom_menu_item, null);
                TextView textView = (TextView) this._infoView.findViewById(R.id.CustomMenItemLbl);
                textView.getLayoutParams().width = -2;
                textView.setTypeface(ShowCustomItemLocation.this.appController.typeface);
            }
            TextView textView2 = (TextView) this._infoView.findViewById(R.id.CustomMenItemLbl);
            String title;
            try {
                title = marker.a.getTitle();
            } catch (RemoteException e) {
                throw new o1.c_2(e);
            }
            if (title == null) {
                title = "";
            } else {
                // shifts characters of the U+1000..U+1097 block for the app's font
                StringBuffer stringBuffer = new StringBuffer();
                int length = title.length();
                for (int i = 0; i < length; i++) {
                    char charAt = title.charAt(i);
                    if ('\u1000' <= charAt && charAt <= '\u1097') {
                        charAt = (char) (charAt + FontConfig.glyphOffset);
                    }
                    stringBuffer.append(charAt);
                }
                title = stringBuffer.toString();
            }
            textView2.setText(title);
            return this._infoView;
        }

        @Override
        public final void a(o1.b_2 marker) {}
    }

    public final class MultiIconRenderer extends m3.b_2 {
        public q3.b_2 clusterIconGenerator;
        public ImageView clusterImage;
        public ImageView singleImage;
        public q3.b_2 singleIconGenerator;

        public MultiIconRenderer() {
            super(ShowCustomItemLocation.this, ShowCustomItemLocation.this.map, ShowCustomItemLocation.this.clusterManager);
            View inflate = ShowCustomItemLocation.this.getLayoutInflater().inflate(R.layout.custom_multi_icon, null);
            this.clusterIconGenerator = new q3.b_2(ShowCustomItemLocation.this);
            q3.b_2 b_2 = this.clusterIconGenerator;
            b_2.c(inflate);
            this.clusterImage = (ImageView) inflate.findViewById(R.id.CustomMultiIconImgV);
            TextView textView = (TextView) inflate.findViewById(R.id.text);
            this.singleImage = new ImageView(ShowCustomItemLocation.this.getApplicationContext());
            ImageView imageView = this.singleImage;
            int size = ShowCustomItemLocation.this.iconSize;
            imageView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            this.singleIconGenerator = new q3.b_2(ShowCustomItemLocation.this);
            q3.b_2 b_22 = this.singleIconGenerator;
            b_22.c(this.singleImage);
        }

        @Override
        public final void c(k3.b_2 item, MarkerOptions markerOptions) {
            MapItem mapItem = (MapItem) item;
            Bitmap loadIcon = MapItem.loadIcon(mapItem);
            if (loadIcon == null) {
                ImageView imageView = this.singleImage;
                imageView.setImageResource(ShowCustomItemLocation.this.defaultIconRes);
            } else {
                ImageView imageView2 = this.singleImage;
                imageView2.setImageBitmap(loadIcon);
            }
            q3.b_2 b_2 = this.singleIconGenerator;
            markerOptions.r = UiHelper.iconFromBitmap(b_2.a());
            markerOptions.p = mapItem.rawData[1];
        }

        @Override
        public final void d(k3.a_2 clusterBeforeRendered, MarkerOptions markerOptions) {
            int maxIcons = 4;
            ArrayList<Drawable> arrayList = new ArrayList<>(Math.min(maxIcons, clusterBeforeRendered.c()));
            int size = ShowCustomItemLocation.this.iconSize;

            for (MapItem mapItem : (Collection<MapItem>) clusterBeforeRendered.b()) {
                if (arrayList.size() == maxIcons) {
                    break;
                }
                Bitmap loadIcon = MapItem.loadIcon(mapItem);
                Drawable drawable;
                if (loadIcon == null) {
                    drawable = ShowCustomItemLocation.this.getResources().getDrawable(ShowCustomItemLocation.this.defaultIconRes);
                } else {
                    drawable = new BitmapDrawable(ShowCustomItemLocation.this.getResources(), loadIcon);
                }
                if (drawable != null) {
                    drawable.setBounds(0, 0, size, size);
                    arrayList.add(drawable);
                }
            }
            Drawable multiDrawable = new MultiDrawable(arrayList);
            multiDrawable.setBounds(0, 0, size, size);
            ImageView imageView = this.clusterImage;
            imageView.setImageDrawable(multiDrawable);
            q3.b_2 b_2 = this.clusterIconGenerator;
            String str = String.valueOf(clusterBeforeRendered.c());
            TextView textView = b_2.c;
            if (textView != null) {
                textView.setText(str);
            }
            markerOptions.r = UiHelper.iconFromBitmap(b_2.a());
        }

        @Override
        public final boolean e(k3.a_2 cluster) {
            return cluster.c() > 1;
        }
    }
}
