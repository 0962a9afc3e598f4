/*
 * Shows items passed in the launching intent as clustered markers on a Google map. onCreate reads
 * the item rows and starting coordinates from the extras and requests the map. onMapReady connects
 * a ClusterManager to the map's camera, marker and info-window events, adds one MapItem per valid
 * row, and clusters them. In each String row, index 1 is the marker title, 2 and 3 are latitude
 * and longitude, and 4 is an icon path loaded through the app's controller. MultiIconRenderer
 * draws single items with their own icon and groups of two or more as a tile of up to four icons
 * with the count. When an icon fails to load, it uses the default icon resource.
 */
package com.ut.dr.wai.ui.map;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.font.FontConfig;
import app.imageload.OtpManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.ut.dr.wai.DrWaiApplication;
import com.ut.dr.wai.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import mapsupport.MapEventListener;
import mapsupport.MarkerEventListener;
import mapsupport.MultiDrawable;
import mapsupport.PhoneCallClickListener;

public class ShowCustomItemLocation extends FragmentActivity implements OnMapReadyCallback {

    public TextView phoneCallLabel;
    public GoogleMap map;
    public LatLngBounds.Builder boundsBuilder;
    public ClusterManager<MapItem> clusterManager;
    public OtpManager appController;
    /**
     * Item rows read in onCreate. A slot is null when its extra is missing, and onMapReady skips
     * such slots as well as rows shorter than 5.
     */
    public String[][] items;
    /**
     * Starts from the intent extras. If latitude and longitude are both still 0.0 when the map is
     * ready, they take the first valid item's coordinates.
     */
    public double currentLat;
    public double currentLng;
    /**
     * Drawable resource shown instead of an item icon that cannot be loaded.
     */
    public int defaultIconRes;
    public int iconPadding;
    /**
     * Edge length in pixels for item icons. It is used to load bitmaps, to size the single-marker
     * ImageView and to bound the cluster tiles.
     */
    public int iconSize;
    /**
     * Set when more than one item row is passed; the phone call label is hidden in that case.
     */
    public boolean hasMultipleItems;

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // The manager must be stored before MultiIconRenderer is built, because the renderer's
        // constructor reads both map and clusterManager from this activity.
        ClusterManager<MapItem> manager = new ClusterManager<>(this, googleMap);
        this.clusterManager = manager;
        manager.setRenderer(new MultiIconRenderer());
        // Sending camera-idle, marker-click and info-window events through the manager lets it
        // recluster on zoom and pass events to the item and cluster listeners set below.
        this.map.setOnCameraIdleListener(this.clusterManager);
        this.map.setOnMarkerClickListener(this.clusterManager);
        this.map.setOnInfoWindowClickListener(this.clusterManager);
        MenuInfoWindowAdapter infoWindowAdapter = new MenuInfoWindowAdapter();
        this.clusterManager.getMarkerCollection().setInfoWindowAdapter(infoWindowAdapter);
        ClusterClickListener clusterClickListener = new ClusterClickListener(this);
        this.clusterManager.setOnClusterItemClickListener(clusterClickListener);
        MarkerEventListener markerEventListener = new MarkerEventListener(this);
        this.clusterManager.getMarkerCollection().setOnMarkerDragListener(markerEventListener);
        MapEventListener mapEventListener = new MapEventListener(this);
        this.map.setOnMapLoadedCallback(mapEventListener);
        ClusterRendererFactory rendererFactory = new ClusterRendererFactory();
        this.clusterManager.setOnClusterClickListener(rendererFactory);
        ClusterInfoFactory infoFactory = new ClusterInfoFactory();
        this.clusterManager.setOnClusterItemInfoWindowClickListener(infoFactory);

        String[][] strArr = this.items;
        int i = 0;
        if ((strArr != null ? strArr.length : 0) >= 1) {
            // The bounds builder is created only when at least one row exists, so it stays null
            // when no rows were passed.
            this.boundsBuilder = new LatLngBounds.Builder();
            int length = strArr.length;
            while (i < length) {
                String[] strArr3 = strArr[i];
                if (strArr3 != null && strArr3.length >= 5) {
                    String str = strArr3[2];
                    String str2 = strArr3[3];
                    // A null or blank coordinate becomes 0.0, and surrounding spaces are trimmed,
                    // so " 16.8 " gives 16.8. Non-numeric text makes Double.parseDouble throw
                    // NumberFormatException.
                    double parseDouble = str == null || str.trim().length() <= 0 ? 0.0d : Double.parseDouble(str);
                    double parseDouble2 = str2 == null || str2.trim().length() <= 0 ? 0.0d : Double.parseDouble(str2);
                    // For example, with no position extras (0.0, 0.0) and rows at (16.8, 96.1) and
                    // then (21.9, 96.0), the current position becomes (16.8, 96.1) and then stays
                    // there.
                    if (this.currentLat == 0.0d && this.currentLng == 0.0d) {
                        this.currentLat = parseDouble;
                        this.currentLng = parseDouble2;
                    }
                    MapItem mapItem = new MapItem(strArr3);
                    this.boundsBuilder.include(new LatLng(parseDouble, parseDouble2));
                    this.clusterManager.addItem(mapItem);
                }
                i++;
            }
        }
        // Adding items does not draw them. Markers appear only once this call clusters the items
        // and runs the renderer.
        this.clusterManager.cluster();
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
            // The count sets the array size, and row i comes from the extra named prefix plus i. A
            // count of 2 reads prefix + "0" and prefix + "1".
            int i = extras.getInt(getResources().getString(R.string.intentExtraItemCount));
            this.items = new String[i][];
            String prefixString = getResources().getString(R.string.intentExtraItemPrefix);
            for (int i2 = 0; i2 < i; i2++) {
                this.items[i2] = extras.getStringArray(prefixString + i2);
            }
        }
        // requestWindowFeature has to come before setContentView, or Android throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.show_map_view);
        this.appController = DrWaiApplication.fileControllerProvider.getFileController(this);
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.ShowMapViewMapFrag);
        // Fails with NullPointerException here, before getMapAsync, if the layout has no map
        // fragment.
        Objects.requireNonNull(supportMapFragment);
        // registers this activity for the map-ready callback
        supportMapFragment.getMapAsync(this);
        // The dimensions are turned into whole pixels by cutting off the fraction.
        this.iconPadding = (int) getResources().getDimension(R.dimen.dimen_10);
        this.iconSize = (int) getResources().getDimension(R.dimen.dimen_50);
        View findViewById = findViewById(R.id.ShowMapViewLblPhCall);
        this.phoneCallLabel = (TextView) findViewById;
        TextView textView = this.phoneCallLabel;
        textView.setOnClickListener(new PhoneCallClickListener());
        String[][] strArr = this.items;
        // With one item the phone call label stays visible; with two or more it is hidden.
        if (strArr != null && strArr.length > 1) {
            this.hasMultipleItems = true;
            TextView textView2 = this.phoneCallLabel;
            textView2.setVisibility(View.GONE);
        }

        this.appController.isNetworkConnected();
    }

    /**
     * Cluster item built from one raw row. Its position is computed once in the constructor with
     * the same blank-to-0.0 rule as onMapReady. Rows need at least four entries here and five for
     * loadIcon.
     */
    public final class MapItem implements ClusterItem {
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

        /**
         * Loads the row's index-4 path as an iconSize by iconSize square through the outer
         * activity's controller. A null result makes the renderer use defaultIconRes instead.
         */
        public static Bitmap loadIcon(MapItem mapItem) {
            ShowCustomItemLocation outer = mapItem.getOuter();
            OtpManager appController = outer.appController;
            String path = mapItem.rawData[4];
            int[] size = new int[2];
            size[1] = size[0] = outer.iconSize;
            return appController.loadBitmap(path, size);
        }

        /**
         * Title and snippet stay null here; the renderer sets the marker title from index 1 of the
         * row instead.
         */
        @Override
        public final String getSnippet() {
            return null;
        }

        @Override
        public final String getTitle() {
            return null;
        }

        /**
         * Null leaves the marker at the default z-index.
         */
        @Override
        public final Float getZIndex() {
            return null;
        }

        @Override
        public final LatLng getPosition() {
            return this.position;
        }

        private ShowCustomItemLocation getOuter() {
            return ShowCustomItemLocation.this;
        }
    }

    /**
     * Fills the contents of item info windows. getInfoWindow returns null, which keeps the default
     * window frame, and getInfoContents fills that frame with one reused label.
     */
    public final class MenuInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        public View _infoView;

        @Override
        public final View getInfoContents(Marker marker) {
            // The layout is inflated and styled only on the first call and reused for every
            // marker, so the label text is set again on each call.
            if (this._infoView == null) {
                this._infoView = ShowCustomItemLocation.this.
                        getLayoutInflater().inflate(R.layout.custom_menu_item, null);
                TextView textView = (TextView) this._infoView.findViewById(R.id.CustomMenItemLbl);
                textView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                textView.setTypeface(ShowCustomItemLocation.this.appController.typeface);
            }
            TextView textView2 = (TextView) this._infoView.findViewById(R.id.CustomMenItemLbl);
            // A marker without a title shows an empty label.
            String title = marker.getTitle();
            if (title == null) {
                title = "";
            } else {
                // shifts characters of the U+1000..U+1097 block for the app's font
                StringBuffer stringBuffer = new StringBuffer();
                int length = title.length();
                for (int i = 0; i < length; i++) {
                    char charAt = title.charAt(i);
                    // A character from U+1000 to U+1097 has FontConfig.charOffset added to it.
                    // Characters outside that range are copied unchanged.
                    if ('\u1000' <= charAt && charAt <= '\u1097') {
                        charAt = (char) (charAt + FontConfig.charOffset);
                    }
                    stringBuffer.append(charAt);
                }
                title = stringBuffer.toString();
            }
            textView2.setText(title);
            return this._infoView;
        }

        @Override
        public final View getInfoWindow(Marker marker) {
            return null;
        }
    }

    /**
     * Draws items through DefaultClusterRenderer and builds marker bitmaps from two IconGenerator
     * content views. singleImage is used for lone items and the inflated multi-icon layout for
     * clusters.
     */
    public final class MultiIconRenderer extends DefaultClusterRenderer<MapItem> {
        public IconGenerator clusterIconGenerator;
        public ImageView clusterImage;
        public ImageView singleImage;
        public IconGenerator singleIconGenerator;

        /**
         * Has to be built after the outer map and clusterManager are set, because the super
         * constructor reads them.
         */
        public MultiIconRenderer() {
            super(ShowCustomItemLocation.this, ShowCustomItemLocation.this.map, ShowCustomItemLocation.this.clusterManager);
            View inflate = ShowCustomItemLocation.this.getLayoutInflater().inflate(R.layout.custom_multi_icon, null);
            this.clusterIconGenerator = new IconGenerator(ShowCustomItemLocation.this);
            this.clusterIconGenerator.setContentView(inflate);
            this.clusterImage = (ImageView) inflate.findViewById(R.id.CustomMultiIconImgV);
            TextView textView = (TextView) inflate.findViewById(R.id.text);
            // A fixed iconSize square gives every single-item marker the same size, whatever the
            // size of the loaded bitmap.
            this.singleImage = new ImageView(ShowCustomItemLocation.this.getApplicationContext());
            ImageView imageView = this.singleImage;
            int size = ShowCustomItemLocation.this.iconSize;
            imageView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            this.singleIconGenerator = new IconGenerator(ShowCustomItemLocation.this);
            this.singleIconGenerator.setContentView(this.singleImage);
        }

        @Override
        public final void onBeforeClusterItemRendered(MapItem item, MarkerOptions markerOptions) {
            MapItem mapItem = (MapItem) item;
            Bitmap loadIcon = MapItem.loadIcon(mapItem);
            // The shared ImageView gets a new image for every item before makeIcon, so each marker
            // shows only its own item's icon.
            if (loadIcon == null) {
                ImageView imageView = this.singleImage;
                imageView.setImageResource(ShowCustomItemLocation.this.defaultIconRes);
            } else {
                ImageView imageView2 = this.singleImage;
                imageView2.setImageBitmap(loadIcon);
            }
            // makeIcon copies the view into a new bitmap, so reusing singleImage for the next item
            // does not change this marker.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(this.singleIconGenerator.makeIcon()));
            markerOptions.title(mapItem.rawData[1]);
        }

        @Override
        public final void onBeforeClusterRendered(Cluster<MapItem> clusterBeforeRendered, MarkerOptions markerOptions) {
            int maxIcons = 4;
            // Holds at most four tiles. A 10-item cluster shows the first four items in iteration
            // order and is labelled "10".
            ArrayList<Drawable> arrayList = new ArrayList<>(Math.min(maxIcons, clusterBeforeRendered.getSize()));
            int size = ShowCustomItemLocation.this.iconSize;

            for (MapItem mapItem : (Collection<MapItem>) clusterBeforeRendered.getItems()) {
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
                    // Every tile gets the same iconSize square bounds, so MultiDrawable lays out
                    // same-sized pieces.
                    drawable.setBounds(0, 0, size, size);
                    arrayList.add(drawable);
                }
            }
            Drawable multiDrawable = new MultiDrawable(arrayList);
            // The combined drawable gets the same iconSize bounds as each of its tiles.
            multiDrawable.setBounds(0, 0, size, size);
            ImageView imageView = this.clusterImage;
            imageView.setImageDrawable(multiDrawable);
            // The label is the full cluster size, not the number of tiles drawn.
            String str = String.valueOf(clusterBeforeRendered.getSize());
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(this.clusterIconGenerator.makeIcon(str)));
        }

        @Override
        public final boolean shouldRenderAsCluster(Cluster<MapItem> cluster) {
            // Any group of two or more renders as a cluster, so two nearby items already show as
            // one marker labelled "2".
            return cluster.getSize() > 1;
        }
    }
}
