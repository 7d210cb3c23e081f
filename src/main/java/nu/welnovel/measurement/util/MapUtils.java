/*
 * Helpers for a map screen. They cover a slide-and-fade show/hide animation, the newest last-known
 * device location, loading a drawable resource as a square bitmap sized in dp, and turning point
 * lists into comma-separated text and back. encodePath writes the "lat,lng,lat,lng" form that
 * decodePath reads, which is the text kept in the coordinates column.
 */
package nu.welnovel.measurement.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapUtils {

    /**
     * Slides the view by its own height from or to above its place while fading, over 200 ms. When
     * appearing, it is made visible first so the animation has something to draw.
     */
    public static void animateSlide(View view, boolean isAppearing) {
        if (isAppearing) {
            view.setVisibility(View.VISIBLE);
        }

        AnimationSet animSet = new AnimationSet(true);
        if (!isAppearing) {
            animSet.addAnimation(new TranslateAnimation(0, 0, 0, -view.getHeight()));
            animSet.addAnimation(new AlphaAnimation(1, 0));
        } else {
            animSet.addAnimation(new TranslateAnimation(0, 0, -view.getHeight(), 0));
            animSet.addAnimation(new AlphaAnimation(0, 1));
        }
        animSet.setDuration(200);
        view.startAnimation(animSet);

        if (!isAppearing) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the newest fix, by Location.getTime, among the providers that are enabled. If none
     * has a fix, it asks the best enabled coarse-accuracy provider. It returns null when nothing
     * is found or any exception is thrown, such as a SecurityException when location permission is
     * missing.
     */
    public static LatLng getCurrentLocation(Context context) {
        try {

            // Get the location manager
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) return null;
            Location currentLocation;

            List<String> matchingProviders = locationManager.getProviders(true);
            currentLocation = null;
            for (String provider : matchingProviders) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    if (currentLocation == null || location.getTime() > currentLocation.getTime()) {
                        currentLocation = location;
                    }
                }
            }

            if (currentLocation == null) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                currentLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
            }

            if (currentLocation == null) {
                return null;
            }
            return new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap loadScaledBitmap(Resources res, int resourceId, int dp) {
        // Converts dp to pixels for the display density, with the cast truncating; 24 dp at
        // density 2.0 gives 48 px. The bitmap is then scaled to a square of that size without
        // filtering.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
        Bitmap bmp = drawableToBitmap(ResourcesCompat.getDrawable(res, resourceId, null));
        return Bitmap.createScaledBitmap(bmp, px, px, false);
    }

    /**
     * Returns a Bitmap from a Drawable. Will reuse existing bitmaps if applicable.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable gives back its own bitmap. Any other drawable is painted at its
        // intrinsic size into a new ARGB_8888 bitmap.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bmp;
        }
    }

    /**
     * Encodes a path as a comma-separated string of latitude/longitude values.
     *
     * @param path A list of coordinates to be used for the polyline.
     * @return The string representation of this path.
     */
    public static String encodePath(ArrayList<LatLng> path) {
        // A null or empty path encodes to an empty string.
        if (path == null || path.size() == 0) {
            return "";
        }
        StringBuilder res = new StringBuilder();
        for (LatLng coord : path) {
            // Locale.ENGLISH keeps the decimal separator a dot, so commas only ever separate
            // values. For example, (1.5, 2.25) becomes "1.50000000,2.25000000," before the final
            // comma is cut.
            res.append(String.format(Locale.ENGLISH, "%.8f,%.8f,", coord.latitude, coord.longitude));
        }
        return res.substring(0, res.length() - 1);
    }

    /**
     * Decodes an encoded path into a list of LatLng coordinate pairs.
     *
     * @param path The encoded path string to be decoded
     * @return A list of coordinate pairs for the polyline.
     */
    public static ArrayList<LatLng> decodePath(String path) {
        ArrayList<LatLng> coords = new ArrayList<>();

        // The text is read as consecutive lat,lng pairs. A trailing unpaired value is ignored by
        // the loop bound, and a pair that fails to parse is dropped. For example, "1,2,3" gives
        // one point, and "" gives an empty list.
        String[] allCoords = path.split(",");

        for (int i = 0; i < allCoords.length - 1; i += 2) {
            try {
                //Now we can parse the lat and lng
                double lat = Double.parseDouble(allCoords[i]);
                double lng = Double.parseDouble(allCoords[i + 1]);
                coords.add(new LatLng(lat, lng));
            } catch (Exception e) {
                // Malformed pairs are skipped.
            }
        }

        return coords;
    }
}
