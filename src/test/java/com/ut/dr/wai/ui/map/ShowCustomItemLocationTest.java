/*
 * Robolectric test of the map screen, whose GoogleMap is built over a java.lang.reflect.Proxy
 * implementing IGoogleMapDelegate, so no Maps service is needed. Every delegate call goes to
 * answer, which records markers, camera moves and set-listeners into fields the assertions then
 * read. BitmapDescriptorFactory and CameraUpdateFactory are first initialised with proxies from
 * the same handler, so descriptors and camera updates simply wrap their argument. Markers may be
 * added by work that finishes after setup, so the test polls while idling the looper, and the
 * recording collections are thread-safe. held and mapLoaded reach into the listeners the screen
 * registered, to call them as the map would.
 */
package com.ut.dr.wai.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.ut.dr.wai.DrWaiApplication;
import com.ut.dr.wai.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map screen, its map given by a stand-in of the Maps service's delegate (the service is not on this machine). */
@RunWith(RobolectricTestRunner.class)
public class ShowCustomItemLocationTest {
    /**
     * Options of every addMarker call, from both activities the test opens.
     */
    private final List<MarkerOptions> markers = new CopyOnWriteArrayList<>();
    /**
     * Unwrapped argument of each moveCamera call, a LatLngBounds or a LatLng; it accumulates
     * across activities, so the second activity's move is at index 1.
     */
    private final List<Object> cameraMoves = new CopyOnWriteArrayList<>();
    /**
     * Keyed by setter name; holds only the argument of the most recent call to each set method.
     */
    private final Map<String, Object> registered = new ConcurrentHashMap<>();
    /**
     * Keyed by identity, so lookups never run the proxies' own equals and hashCode, which are
     * routed through answer.
     */
    private final Map<Object, String> markerTitles = Collections.synchronizedMap(new IdentityHashMap<>());

    @After
    public void tearDown() {
        DrWaiApplication.sharedFileController = null;
    }

    @Test
    public void showsItemsAsMarkersAndClustersAndMovesCameraToThem() throws Exception {
        // Calls every public method with a single interface parameter, on each factory, passing a
        // proxy of that interface, so later factory calls reach answer.
        for (Class<?> factory : new Class<?>[] {BitmapDescriptorFactory.class, CameraUpdateFactory.class}) {
            for (Method init : factory.getMethods()) {
                if (init.getParameterCount() == 1 && init.getParameterTypes()[0].isInterface()) {
                    init.invoke(null, stand(init.getParameterTypes()[0]));
                }
            }
        }
        // Two items share coordinates and one lies apart, and with more than one item the phone
        // label is hidden.
        ShowCustomItemLocation several = open(new String[] {"1", "Clinic A", "16.80", "96.15", ""},
                new String[] {"2", "Clinic B", "16.80", "96.15", ""}, new String[] {"3", "Clinic C", "21.97", "96.08", ""});
        assertEquals(View.GONE, several.phoneCallLabel.getVisibility());
        // Waits up to 400 x 50 ms, about 20 s, for at least two markers to reach addMarker.
        for (int i = 0; i < 400 && markers.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> titles = new ArrayList<>();
        for (MarkerOptions options : markers) {
            titles.add(String.valueOf(options.getTitle()));
            // Each icon's descriptor unwraps to a Bitmap, since the factory proxy wrapped whatever
            // it was given.
            assertTrue(ObjectWrapper.unwrap(options.getIcon().zza()) instanceof Bitmap);
        }
        titles.sort(null);
        // Three items give two markers: the two at identical coordinates come back as one untitled
        // marker, which String.valueOf turns into "null", and Clinic C keeps its title; natural
        // order sorts "C" (67) before "n" (110).
        assertEquals("[Clinic C, null]", titles.toString());
        mapLoaded();
        LatLngBounds bounds = (LatLngBounds) cameraMoves.get(0);
        // After loading, the camera's first move is to bounds that contain both distinct
        // locations.
        assertTrue(bounds.contains(new LatLng(16.80, 96.15)) && bounds.contains(new LatLng(21.97, 96.08)));

        ShowCustomItemLocation one = open(new String[] {"4", "Clinic D", "16.78", "96.16", ""});
        // A single item shows the phone label, which carries the clinicPhone string and starts
        // ACTION_DIAL with a tel: URI.
        assertEquals(View.VISIBLE, one.phoneCallLabel.getVisibility());
        // The label shows and dials the clinic's number.
        String phone = one.getString(R.string.clinicPhone);
        assertEquals(phone, one.phoneCallLabel.getText().toString());
        one.phoneCallLabel.performClick();
        Intent dial = shadowOf(one).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:" + phone, dial.getAction() + " tel:" + dial.getData().getSchemeSpecificPart());
        mapLoaded();
        // A single item moves the camera to its own LatLng rather than to bounds.
        assertEquals(new LatLng(16.78, 96.16), cameraMoves.get(1));

        // The map's info window adapter (the cluster library's) shows the app's window for the item's marker.
        for (int i = 0; i < 400 && one.clusterManager.getMarkerCollection().getMarkers().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Marker marker = one.clusterManager.getMarkerCollection().getMarkers().iterator().next();
        // The adapter sits inside the wrapper the map received from setInfoWindowAdapter, so it is
        // read by field type and asked for the window of the real marker.
        View window = held("setInfoWindowAdapter", GoogleMap.InfoWindowAdapter.class).getInfoContents(marker);
        assertEquals("Clinic D", ((TextView) window.findViewById(R.id.CustomMenItemLbl)).getText().toString());
    }

    /** The listener of the given type inside the wrapper that the map was last handed by the named setter. */
    private <T> T held(String setter, Class<T> type) throws Exception {
        // Returns the first declared field whose type is exactly the requested class, so field
        // names do not matter; if the setter was never called, the wrapper is null and getClass
        // throws NullPointerException.
        Object wrapper = registered.get(setter);
        for (Field field : wrapper.getClass().getDeclaredFields()) {
            if (field.getType() == type) {
                field.setAccessible(true);
                return type.cast(field.get(wrapper));
            }
        }
        throw new AssertionError(setter);
    }

    /**
     * The first item's coordinates become the current position; each item goes under the prefix
     * key plus its index, next to the count.
     */
    private ShowCustomItemLocation open(String[]... items) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, ShowCustomItemLocation.class);
        intent.putExtra(context.getString(R.string.intentExtraCurLat), Double.parseDouble(items[0][2]));
        intent.putExtra(context.getString(R.string.intentExtraCurLng), Double.parseDouble(items[0][3]));
        intent.putExtra(context.getString(R.string.intentExtraDefaultMapIcon), R.mipmap.ic_default_icon);
        intent.putExtra(context.getString(R.string.intentExtraItemCount), items.length);
        for (int i = 0; i < items.length; i++) {
            intent.putExtra(context.getString(R.string.intentExtraItemPrefix) + i, items[i]);
        }
        ShowCustomItemLocation activity = Robolectric.buildActivity(ShowCustomItemLocation.class, intent).setup().get();
        // Calls onMapReady directly after setup, since no service would ever deliver the map.
        activity.onMapReady(new GoogleMap(stand(IGoogleMapDelegate.class)));
        return activity;
    }

    /** Tells the screen, through the callback it registered on the map, that the map has loaded. */
    private void mapLoaded() throws Exception {
        // Invokes every zero-argument declared method of the registered callback, as a loaded map
        // would.
        Object callback = registered.get("setOnMapLoadedCallback");
        for (Method method : callback.getClass().getDeclaredMethods()) {
            if (method.getParameterCount() == 0) {
                method.setAccessible(true);
                method.invoke(callback);
            }
        }
    }

    private <T> T stand(Class<T> type) {
        // Every call on the returned object, including equals, hashCode and toString, goes to
        // answer.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answer(proxy, method, args)));
    }

    /** The stand-in service: records markers, camera moves and listeners; a descriptor or update wraps its argument. */
    private Object answer(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        Class<?> type = method.getReturnType();
        // A set call with arguments records its first one and then falls through, so it still gets
        // the default return for its type.
        if (name.startsWith("set") && args != null) {
            registered.put(name, args[0]);
        } else if (name.equals("addMarker")) {
            markers.add((MarkerOptions) args[0]);
            // The returned marker is itself a proxy, and its title is remembered so that string
            // calls on it can answer with that title.
            Object marker = stand(type);
            markerTitles.put(marker, String.valueOf(((MarkerOptions) args[0]).getTitle()));
            return marker;
        } else if (name.equals("moveCamera")) {
            cameraMoves.add(ObjectWrapper.unwrap((IObjectWrapper) args[0]));
        }
        if (type == CameraPosition.class) {
            return new CameraPosition(new LatLng(0, 0), 10, 0, 0);
        } else if (type == VisibleRegion.class) {
            // Spans latitudes -80 to 80 and longitudes -179 to 179, so every coordinate in this
            // test lies inside the visible region.
            LatLngBounds world = new LatLngBounds(new LatLng(-80, -179), new LatLng(80, 179));
            return new VisibleRegion(world.southwest, world.southwest, world.northeast, world.northeast, world);
        } else if (type == IObjectWrapper.class) {
            return ObjectWrapper.wrap(args == null ? null : args[0]);
        } else if (type == boolean.class) {
            // Acts as equals: true only when the argument is this same proxy; any other boolean
            // method also returns false unless its first argument is the proxy.
            return args != null && args[0] == proxy;
        } else if (type == int.class) {
            // Acts as hashCode, consistent with the identity-based equals above.
            return System.identityHashCode(proxy);
        } else if (type == float.class) {
            return 0f;
        } else if (type == String.class) {
            // A marker answers its title (its delegate's method names are the library's obfuscated ones).
            return markerTitles.containsKey(proxy) ? markerTitles.get(proxy) : name;
        }
        // An interface return gets a fresh proxy, so chained calls keep reaching answer; any other
        // reference type gets null.
        return type.isInterface() ? stand(type) : null;
    }
}
