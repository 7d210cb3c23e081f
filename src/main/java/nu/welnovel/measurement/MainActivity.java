/*
 * Runs the map screen for measuring an area or a distance: the user builds an ordered list of
 * vertices by placing the map centre under a crosshair, and the screen draws a polygon or polyline
 * with totals and per-edge labels. The committed vertices live in points, and in edit mode the
 * markers list runs parallel to it, with each marker's tag holding its index. The undo history
 * records additions, removals and moves against those indices. A move works on movedPoints, a copy
 * that dragSelection updates as the camera follows the finger; OK copies it into points and cancel
 * puts the markers back. dispatchTouchEvent treats a short touch on the map as a tap and selects
 * the edge under it. The session is written to the "last" preferences and restored in onMapReady,
 * unless a saved measurement chosen in SecondActivity is loaded from the database instead.
 */
package nu.welnovel.measurement;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.ads.AdHelper;
import nu.welnovel.measurement.adapter.database.MeasurementDao;
import nu.welnovel.measurement.model.EditAction;
import nu.welnovel.measurement.fragment.SaveFragment;
import nu.welnovel.measurement.util.EditType;
import nu.welnovel.measurement.util.GeoUtils;
import nu.welnovel.measurement.util.MapUtils;
import nu.welnovel.measurement.util.MeasureFormatter;
import nu.welnovel.measurement.util.MeasureUnit;
import nu.welnovel.measurement.util.UndoStack;
import nu.welnovel.measurement.view.CustomTextView;
import nu.welnovel.measurement.view.SearchView;
import nu.welnovel.measurement.view.SettingView;

/**
 * The activity is both the map-ready callback and the click listener for every floating button,
 * and onClick dispatches on the view id.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {
    /**
     * When true, a single-finger move pans the camera in dispatchTouchEvent, using the projection
     * captured at ACTION_DOWN.
     */
    public static boolean dragEnabled = false;
    /**
     * savePreferences stores the mode as 0 for NONE, 1 for AREA and 2 for DISTANCE, and parseMode
     * reads it back the same way.
     */
    public enum Mode {AREA, DISTANCE, NONE}
    MediaPlayer mediaPlayer;
    SaveFragment saveFragment;
    Mode mode = Mode.NONE;
    /**
     * While set, addPoint can run, vertex markers are on the map and a tap on an edge can select
     * it.
     */
    private boolean editMode;
    /**
     * While set, dragSelection makes the selected marker or edge follow the camera target, and the
     * marker and edge menus stay hidden.
     */
    private boolean moveMode;
    /**
     * Raw screen coordinates of the last ACTION_DOWN. They are used for the 20 px tap test and as
     * the position for the edge hit test.
     */
    private int downX;
    private int downY;
    /**
     * Both rectangles are refilled on every ACTION_DOWN from the on-screen bounds of the marker
     * and edge menus.
     */
    private final Rect markerMenuBounds = new Rect();
    private final Rect plineMenuBounds = new Rect();
    GoogleMap map;
    private Polygon areaPolygon;
    private Polyline distancePolyline;
    /**
     * A blue two-point line that highlights the selected edge. In move mode it shows the edge at
     * its dragged position.
     */
    private Polyline plinePreview;
    private Marker currentLocationMarker;
    private Marker searchMarker;
    /**
     * Parallel to points while editing: markers.get(i) draws points.get(i) and has tag i. The last
     * marker gets the dark blue icon and the rest get the red one. Outside edit mode the list is
     * emptied.
     */
    private final List<Marker> markers = new ArrayList<>();
    /**
     * Holds the path length in distance mode and the perimeter in area mode, so a change of
     * distance unit can reformat it without recomputing.
     */
    double distanceValue;
    /**
     * Kept so that a change of area unit can reformat the last area without recomputing it.
     */
    double areaValue;
    private FloatingActionButton addPointButton;
    private FloatingActionButton undoButton;
    private FloatingActionButton doneButton;
    private FloatingActionButton moveButton;
    private FloatingActionButton deleteButton;
    private FloatingActionButton plineMoveButton;
    private FloatingActionButton plineAddButton;
    private FloatingActionButton saveButton;
    private FloatingActionButton saveAsButton;
    private FloatingActionButton editButton;
    private FloatingActionButton zoomAllButton;
    private FloatingActionButton okButton;
    private FloatingActionButton cancelButton;
    private FloatingActionButton searchButton;
    private FloatingActionButton settingButton;
    private FloatingActionMenu mainMenu;
    private FloatingActionMenu topLeftMenu;
    private ImageView focusView;
    private ImageView currentLocationButton;
    private TextView resultText;
    private TextView resultUnitText;
    private TextView perimeterText;
    private TextView perimeterUnitText;
    private LinearLayout markerMenuLayout;
    private LinearLayout plineMenuLayout;
    LinearLayout resultLayout;
    LinearLayout perimeterLayout;
    CustomTextView textOverlay;
    private SearchView searchView;
    private SettingView settingView;
    /**
     * Committed vertices in drawing order. In area mode the last vertex joins back to the first.
     * The field can be replaced as a whole by restoreLastState and by the OK button.
     */
    ArrayList<LatLng> points = new ArrayList<>();
    /**
     * A one-element list holding the point on the tapped edge nearest the touch, or null. It
     * anchors the offset of an edge move and is where the edge add button inserts a vertex.
     */
    private ArrayList<LatLng> placeholderPoints;
    /**
     * Working copy of all vertex positions during a move. It starts empty and is filled from the
     * markers on the first drag step. OK adopts it as points.
     */
    private ArrayList<LatLng> movedPoints = new ArrayList<>();
    /**
     * Index of the end vertex of the selected edge, or -1. The start vertex is the one before it,
     * and index 0 wraps back to the last vertex.
     */
    private int selectedIndex = -1;
    /**
     * The zoom last asked for by moveCamera or seen when the camera went idle. moveCamera compares
     * against it to decide whether to zoom in.
     */
    private float currentZoom = 1;
    private Marker selectedMarker;
    /**
     * The marker icons below are built on first use and reused for every marker after that.
     */
    private BitmapDescriptor redDotIcon;
    private BitmapDescriptor darkBlueDotIcon;
    private BitmapDescriptor blueDotIcon;
    private MeasureUnit areaUnit;
    private MeasureUnit distanceUnit;
    /**
     * Undo stack of EditAction entries, each with a type, an index and a point. It is cleared
     * whenever setEditMode runs.
     */
    private final UndoStack history = new UndoStack();
    /**
     * Content URI of the last screenshot written by saveScreenshot. It is used as the data of the
     * notification's view intent.
     */
    public Uri screenshotUri;
    boolean screenshotReady;
    private String areaUnitLabel;
    private String distanceUnitLabel;
    boolean showPerimeter;
    boolean showPointToPoint;
    /**
     * Projection captured at ACTION_DOWN. Pan offsets and the edge hit test use it, so they work
     * against the map as it stood when the finger went down.
     */
    private Projection projection;
    InterstitialAd interstitialAd = null;
    long startTime = -1;
    /**
     * A row picked in SecondActivity before the map was ready. It is loaded and reset to -1 in
     * onMapReady.
     */
    int pendingRowId = -1;
    boolean hasPendingRow = false;

    //dispatchTouchEvent
    private boolean pressed = false;
    /**
     * Whether the current gesture began inside the marker menu or the edge menu. A gesture that
     * began there keeps that menu's buttons visible.
     */
    private boolean touchInMarkerMenu = false;
    private boolean multiTouch = false;
    private boolean touchInPlineMenu = false;
    /**
     * Camera target at ACTION_DOWN, which the manual pan offsets from.
     */
    private double downLatitude;
    private double downLongitude;

    /**
     * Camera target that dragSelection last applied. A repeat call with the same target does
     * nothing.
     */
    private LatLng lastCameraTarget = null;

    /**
     * Sees every touch before the views do. ACTION_DOWN records the position, the menu hits, the
     * camera target and the projection. ACTION_MOVE may pan, hides the menus and drags any
     * selection. ACTION_UP, for a tap, closes panels touched outside and in edit mode selects an
     * edge. The event is consumed only when an edge gets selected; in every other case it still
     * goes on to the views and the map.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        // Until onMapReady has run, touches get no special handling.
        if (map == null) return super.dispatchTouchEvent(event);

        // A second finger marks the gesture as multi-touch until the next ACTION_DOWN, which turns
        // off the manual pan for pinch gestures.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) multiTouch = true;

        switch (event.getAction()) {

            case MotionEvent.ACTION_UP:
                // A tap is either a touch with no ACTION_MOVE since the down, or one that ended
                // within 20 px of the down point on both axes. For example, down at (100,200) and
                // up at (115,210) still counts even after some moves.
                if (pressed || (Math.abs(x - downX) < 20 && Math.abs(y - downY) < 20)) {

                    pressed = false;

                    Rect rect = new Rect();
                    // cancel stays true only if the tap landed on none of the panels or buttons
                    // checked below. Only then can it select an edge.
                    boolean cancel = true;

                    // A tap outside both the search button and the panel slides the panel away and
                    // still counts as a map tap. A tap on either one does not.
                    if (searchView != null && searchView.isShown()) {
                        if (searchButton != null) {
                            searchButton.getGlobalVisibleRect(rect);

                            if (!rect.contains(x, y)) {
                                searchView.getGlobalVisibleRect(rect);

                                if (!rect.contains(x, y)) {
                                    MapUtils.animateSlide(searchView, false);
                                } else {
                                    cancel = false;
                                }
                            } else {
                                cancel = false;
                            }
                        }
                    }

                    // The main menu closes on an outside tap, but that tap can still count as a
                    // map tap.
                    if (mainMenu != null && mainMenu.isOpened()) {
                        mainMenu.getGlobalVisibleRect(rect);

                        if (!rect.contains(x, y)) {
                            mainMenu.close(true);
                        }
                    }

                    // A tap inside the open top-left menu is not a map tap. A tap outside it only
                    // closes the menu.
                    if (topLeftMenu != null && topLeftMenu.isOpened()) {
                        topLeftMenu.getGlobalVisibleRect(rect);

                        if (!rect.contains(x, y)) {
                            topLeftMenu.close(true);
                        } else {
                            cancel = false;
                        }
                    }

                    // While settings are open, no tap counts as a map tap. A tap outside both the
                    // panel and its button also hides the panel.
                    if (settingView != null && settingView.isShown()) {
                        settingButton.getGlobalVisibleRect(rect);

                        if (!rect.contains(x, y)) {
                            settingView.getGlobalVisibleRect(rect);

                            if (!rect.contains(x, y)) {
                                setSettingsVisible(false);
                            }
                        }

                        cancel = false;
                    }

                    // The marker move and delete buttons disappear unless the gesture started
                    // inside their menu.
                    if (!touchInMarkerMenu) {
                        if (moveButton != null && moveButton.isShown()) {
                            moveButton.hide(true);
                        }
                        if (deleteButton != null && deleteButton.isShown()) {
                            deleteButton.hide(true);
                        }
                    }

                    // The edge menu and its preview line are dropped unless the gesture started in
                    // that menu. In move mode the preview stays, because it tracks the edge being
                    // dragged.
                    if (!touchInPlineMenu) {

                        if (plineMoveButton != null && plineMoveButton.isShown()) {
                            plineMoveButton.hide(true);
                        }

                        if (plineAddButton != null && plineAddButton.isShown()) {
                            plineAddButton.hide(true);
                        }

                        if (plinePreview != null && !moveMode) {
                            plinePreview.remove();
                            plinePreview = null;
                            selectedIndex = -1;
                        }
                    }


                    // A tap on any of these visible buttons is a button press, not a map tap.
                    if (currentLocationButton != null && currentLocationButton.isShown()) {
                        currentLocationButton.getGlobalVisibleRect(rect);

                        if (rect.contains(x, y)) {
                            cancel = false;
                        }
                    }

                    if (addPointButton != null && addPointButton.isShown()) {
                        addPointButton.getGlobalVisibleRect(rect);

                        if (rect.contains(x, y)) {
                            cancel = false;
                        }
                    }

                    if (undoButton != null && undoButton.isShown()) {
                        undoButton.getGlobalVisibleRect(rect);

                        if (rect.contains(x, y)) {
                            cancel = false;
                        }
                    }

                    if (doneButton != null && doneButton.isShown()) {
                        doneButton.getGlobalVisibleRect(rect);

                        if (rect.contains(x, y)) {
                            cancel = false;
                        }
                    }

                    if (saveFragment != null) {
                        if (saveFragment.isVisible()) {
                            cancel = false;
                        }
                    }

                    // Edge selection needs edit mode outside a move.
                    if (cancel && editMode && !moveMode) {

                        // Skipped when the touch began in a menu whose buttons are showing, so a
                        // press on those buttons does not reselect.
                        if (!(touchInMarkerMenu && moveButton != null && moveButton.isShown())
                                && !(touchInPlineMenu && moveButton != null && plineAddButton != null && plineAddButton.isShown())) {

                            // projection is null until the first ACTION_DOWN. The hit test uses
                            // the down position, not the up position.
                            if (projection != null) {
                                LatLng touchPos = map.getProjection().fromScreenLocation(new Point(downX, downY));

                                // tolerance: the distance covered by 40 screen pixels
                                double tol = SphericalUtil.computeDistanceBetween(map.getProjection().fromScreenLocation(new Point(0, 0)), map.getProjection().fromScreenLocation(new Point(40, 0)));

                                // One-slot output for findPolylineHit, which writes the nearest
                                // point on the hit edge into slot 0. It starts at (0,0), which
                                // dragSelection and the cancel button read as no anchor.
                                ArrayList<LatLng> outPoint = new ArrayList<>(1);
                                outPoint.add(new LatLng(0, 0));

                                // Cleared first so that a miss leaves no stale anchor from an
                                // earlier tap.
                                placeholderPoints = null;

                                if (points != null && points.size() > 0) {

                                    // A result of zero or more is used as the start vertex of the
                                    // hit edge. The closing edge of an area is included by passing
                                    // mode == AREA, and the tolerance is in meters.
                                    int found = GeoUtils.findPolylineHit(touchPos, points, mode == Mode.AREA, tol, outPoint);
                                    if (found >= 0) {
                                        // The end vertex wraps, so with 4 points a hit on edge 3
                                        // runs from vertex 3 to vertex 0.
                                        int nextPoint = found == points.size() - 1 ? 0 : found + 1;

                                        // only a touch on the line away from its end points selects the segment
                                        if (SphericalUtil.computeDistanceBetween(touchPos, points.get(found)) > tol && SphericalUtil.computeDistanceBetween(touchPos, points.get(nextPoint)) > tol) {

                                            // The touch must also be more than the tolerance from
                                            // every vertex, not just the two ends of this edge.
                                            boolean toRemove = true;
                                            for (LatLng point : points) {
                                                if (SphericalUtil.computeDistanceBetween(point, touchPos) <= tol) {
                                                    toRemove = false;
                                                    break;
                                                }
                                            }

                                            if (toRemove) {
                                                try {
                                                    // The end vertex is stored. The OK, cancel and edge
                                                    // add buttons and dragSelection all derive the start
                                                    // vertex as the one before it.
                                                    selectedIndex = nextPoint;
                                                    // Centres the hit point under the crosshair.
                                                    // dragSelection then treats the distance between the
                                                    // camera target and this anchor as the drag offset.
                                                    map.animateCamera(CameraUpdateFactory.newLatLng(outPoint.get(0)), 100, null);

                                                    plineAddButton.show(true);
                                                    plineMoveButton.show(true);

                                                    ArrayList<LatLng> linePoints = new ArrayList<>(2);
                                                    linePoints.add(points.get(found));
                                                    linePoints.add(points.get(nextPoint));

                                                    if (plinePreview == null) {
                                                        PolylineOptions options = new PolylineOptions();
                                                        options.addAll(linePoints);
                                                        options.color(Color.argb(255, 0, 0, 255));
                                                        plinePreview = map.addPolyline(options);
                                                    } else {
                                                        plinePreview.setPoints(linePoints);
                                                    }

                                                    // Keeps the hit point as the anchor for a move and
                                                    // as the position an inserted vertex gets.
                                                    placeholderPoints = outPoint;
                                                    selectedMarker = null;

                                                    // Consuming the up event keeps the map from handling
                                                    // the same tap.
                                                    return true;

                                                } catch (Exception ignored) {
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }

                break;

            case MotionEvent.ACTION_DOWN:

                // Each new gesture starts as single-touch until a second pointer arrives.
                multiTouch = false;

                downX = x;
                downY = y;

                if (markerMenuLayout != null) {
                    markerMenuLayout.getGlobalVisibleRect(markerMenuBounds);
                }
                if (markerMenuBounds != null) {
                    touchInMarkerMenu = markerMenuBounds.contains(downX, downY);
                }

                if (plineMenuLayout != null) {
                    plineMenuLayout.getGlobalVisibleRect(plineMenuBounds);
                }
                if (plineMenuBounds != null) {
                    touchInPlineMenu = plineMenuBounds.contains(downX, downY);
                }

                // Base target for the manual pan in ACTION_MOVE.
                downLatitude = map.getCameraPosition().target.latitude;
                downLongitude = map.getCameraPosition().target.longitude;

                projection = map.getProjection();

                pressed = true;

                break;

            case MotionEvent.ACTION_MOVE:

                if (!multiTouch) {

                    if (dragEnabled) {

                        if (projection != null) {

                            LatLng p1 = projection.fromScreenLocation(new Point(downX, downY));
                            LatLng p2 = projection.fromScreenLocation(new Point(x, y));

                            if (p1 != null && p2 != null) {

                                // The camera moves by the geographic distance the finger covered,
                                // in the opposite direction. If the down target has latitude
                                // 10.000, p1 is at 10.000 and p2 at 9.998, the new target is
                                // 10.002, so the map content follows the finger down.
                                LatLng loc = new LatLng(downLatitude + p1.latitude - p2.latitude, downLongitude + p1.longitude - p2.longitude);

                                map.moveCamera(CameraUpdateFactory.newLatLng(loc));
                            }
                        }
                    }
                }

                if (!touchInMarkerMenu) {
                    if (moveButton != null && moveButton.isShown()) {
                        moveButton.hide(true);
                    }
                    if (deleteButton != null && deleteButton.isShown()) {
                        deleteButton.hide(true);
                    }
                }

                if (!touchInPlineMenu) {

                    if (plineMoveButton != null && plineMoveButton.isShown()) {
                        plineMoveButton.hide(true);
                    }

                    if (plineAddButton != null && plineAddButton.isShown()) {
                        plineAddButton.hide(true);
                    }

                    if (plinePreview != null && !moveMode) {
                        plinePreview.remove();
                        plinePreview = null;
                        selectedIndex = -1;
                    }
                }

                // A pan moves the camera target, so a selected marker or edge in move mode follows
                // it on every move event.
                dragSelection();

                // Once a move has happened, the up event only counts as a tap under the 20 px
                // rule.
                pressed = false;

                break;
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * The window is set up before super.onCreate. It then binds the views and buttons, reads the
     * units and overlay flags from the "app" preferences, and asks for the map, whose arrival
     * continues in onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets the layout extend behind the status and navigation bars, so the map fills the
            // whole screen.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);

        startTime = System.currentTimeMillis();

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.activity_main);

        // Shows the platform's error dialog when Play services is unavailable. onCreate carries on
        // either way.
        checkPlayServices(getApplicationContext());

        focusView = findViewById(R.id.ivFocus);
        markerMenuLayout = findViewById(R.id.llMarkerMenu);
        plineMenuLayout = findViewById(R.id.llPLineMenu);

        resultLayout = findViewById(R.id.llResult);
        // Drawing cache is enabled so that these views' rendered image can be read back as a
        // bitmap.
        resultLayout.setDrawingCacheEnabled(true);
        resultText = findViewById(R.id.tvResult);
        resultUnitText = findViewById(R.id.tvResultUnit);

        perimeterLayout = findViewById(R.id.llPerimeter);
        perimeterLayout.setDrawingCacheEnabled(true);
        perimeterText = findViewById(R.id.tvResultPerimeter);
        perimeterUnitText = findViewById(R.id.tvResultPerimeterUnit);

        mainMenu = findViewById(R.id.famMenu);
        topLeftMenu = findViewById(R.id.famMenuTopLeft);
        topLeftMenu.setIconToggleAnimatorSet(null);
        topLeftMenu.setIconAnimated(false);
        // Opening the top-left menu swaps its icon to a close icon on a translucent red button. A
        // new interstitial is created if there is none yet, or if the last one is neither loading
        // nor loaded.
        topLeftMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {

                if (opened) {

                    if (interstitialAd == null) {
                        interstitialAd = AdHelper.createAdView(MainActivity.this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                    } else if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
                        interstitialAd = AdHelper.createAdView(MainActivity.this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                    }

                    topLeftMenu.getMenuIconView().setImageResource(R.drawable.ic_clear_white_24dp);
                    topLeftMenu.setMenuButtonColorNormal(Color.argb(128, 255, 0, 0));


                } else {

                    topLeftMenu.getMenuIconView().setImageResource(R.drawable.ic_menu_white_24dp);
                    topLeftMenu.setMenuButtonColorNormal(Color.TRANSPARENT);

                }
            }
        });

        FloatingActionButton areaButton = findViewById(R.id.fab_area);
        areaButton.setOnClickListener(this);

        FloatingActionButton distanceButton = findViewById(R.id.fab_distance);
        distanceButton.setOnClickListener(this);

        addPointButton = findViewById(R.id.fab_add_point);
        addPointButton.setOnClickListener(this);

        undoButton = findViewById(R.id.fab_undo);
        undoButton.setOnClickListener(this);

        doneButton = findViewById(R.id.fab_done_save);
        doneButton.setOnClickListener(this);

        currentLocationButton = findViewById(R.id.fab_current_location);
        currentLocationButton.setOnClickListener(this);

        searchButton = findViewById(R.id.fab_search);
        searchButton.setOnClickListener(this);

        settingButton = findViewById(R.id.fab_setting);
        settingButton.setOnClickListener(this);

        saveButton = findViewById(R.id.fab_save);
        saveButton.setOnClickListener(this);
        // Stays disabled until enough points exist. insertPoint, removePoint and setEditMode turn
        // it on and off.
        saveButton.setEnabled(false);

        saveAsButton = findViewById(R.id.fab_save2);
        saveAsButton.setOnClickListener(this);

        FloatingActionButton loadButton = findViewById(R.id.fab_load);
        loadButton.setOnClickListener(this);

        FloatingActionButton screenshotButton = findViewById(R.id.fab_take_screenshot);
        screenshotButton.setOnClickListener(this);

        editButton = findViewById(R.id.fab_edit);
        editButton.setOnClickListener(this);
        // Enabled by setEditMode only when a finished measurement with points is on screen.
        editButton.setEnabled(false);

        moveButton = findViewById(R.id.fab_move);
        moveButton.setOnClickListener(this);

        deleteButton = findViewById(R.id.fab_delete);
        deleteButton.setOnClickListener(this);

        okButton = findViewById(R.id.fab_ok);
        okButton.setOnClickListener(this);

        cancelButton = findViewById(R.id.fab_cancel);
        cancelButton.setOnClickListener(this);

        plineMoveButton = findViewById(R.id.fab_pline_move);
        plineMoveButton.setOnClickListener(this);

        plineAddButton = findViewById(R.id.fab_pline_add_point);
        plineAddButton.setOnClickListener(this);

        zoomAllButton = findViewById(R.id.fab_zoom_all);
        zoomAllButton.setOnClickListener(this);

        searchView = findViewById(R.id.searchView);
        // The panel slides away only if the text parsed as coordinates. On failure
        // searchCoordinates shows a toast and the panel stays open.
        searchView.setOnSearchClickListener(new SearchView.OnSearchListener() {
            @Override
            public void onSearch(String search) {

                if (searchCoordinates(search)) {
                    MapUtils.animateSlide(searchView, false);
                }
            }
        });

        textOverlay = findViewById(R.id.vText);
        textOverlay.setDrawingCacheEnabled(true);

        SharedPreferences preferences = getSharedPreferences("app", MODE_PRIVATE);

        // Units are stored as integer codes, with square meters and meters as the defaults.
        areaUnit = MeasureUnit.fromCode(preferences.getInt("areaUnit", MeasureUnit.SQ_METERS.getCode()));
        distanceUnit = MeasureUnit.fromCode(preferences.getInt("distanceUnit", MeasureUnit.METERS.getCode()));

        // Area unit codes map into the short-label array by subtracting 100, so code 100 reads the
        // first label. Distance codes index their array directly.
        areaUnitLabel = getResources().getStringArray(R.array.unitAreaShort)[areaUnit.getCode() - 100];
        distanceUnitLabel = getResources().getStringArray(R.array.unitDistanceShort)[distanceUnit.getCode()];

        showPerimeter = preferences.getBoolean("showPerimeter", true);
        showPointToPoint = preferences.getBoolean("showPtoP", true);

        textOverlay.setShow(showPointToPoint);

        // Map setup continues asynchronously in onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Saves the session with the camera. savePreferences returns early while the map is not
        // ready.
        savePreferences(true, false);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        savePreferences(true, false);
        super.onPause();
    }

    /**
     * Request code 1 comes from the current-location button and 2 from the screenshot button. The
     * permission is checked again before acting on the grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    moveToCurrentLocation(16, false);
                } else {
                    Toast.makeText(this, R.string.grant_location_error, Toast.LENGTH_SHORT).show();
                }
            }

            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    takeScreenshot();
                } else {
                    Toast.makeText(this, R.string.grant_image_error, Toast.LENGTH_SHORT).show();
                }
            }

            break;
        }
    }

    /**
     * Restarts the shutter animation on the effect view. The progress dialog is built here but not
     * shown; it is handed, with the effect view, to ShutterAnimationListener, which receives the
     * animation events.
     */
    private void takeScreenshot() {

        View vEffect = findViewById(R.id.vEffect);
        vEffect.clearAnimation();
        Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.shutter);
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.saving_screenshot));
        dialog.setCancelable(false);

        anim.setAnimationListener(new ShutterAnimationListener(this, dialog, vEffect));

        vEffect.startAnimation(anim);
    }

    // Entry points for the listener classes of this screen.
    static void openSavedMeasurement(MainActivity activity, int rowId) {
        // Loads at once, without the pendingRowId deferral that onActivityResult uses while the
        // map is not ready.
        activity.loadMeasurement(rowId);
    }

    static boolean writeScreenshot(MainActivity activity, Bitmap bitmap) {
        // On success saveScreenshot has also set screenshotUri, which the notification then opens.
        return activity.saveScreenshot(bitmap);
    }

    static void postScreenshotNotification(MainActivity activity, Context context, Bitmap bitmap) {
        activity.showScreenshotNotification(context, bitmap);
    }

    /**
     * Configures the map UI and listeners and applies the stored styles. It then either loads a
     * pending row, restores the last session, or centres on the device location at zoom 16 when
     * there was no stored measurement.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        if (map == null) return;

        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);

        // Clicks on the location and search markers are ignored. While settings are open, clicks
        // do nothing. Outside move mode a click selects the vertex marker, centres it, shows move
        // and delete, and drops any edge selection.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                if (!marker.equals(currentLocationMarker) && !marker.equals(searchMarker)) {

                    if (settingView != null && settingView.isShown()) {
                        return true;
                    }

                    if (!moveMode) {

                        selectedMarker = marker;

                        // Puts the marker under the crosshair, so a move starts with the camera
                        // target on the marker.
                        map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 100, null);

                        moveButton.show(true);
                        deleteButton.show(true);
                    }

                    if (!moveMode) {
                        if (plinePreview != null) {
                            plinePreview.remove();
                            plinePreview = null;
                            selectedIndex = -1;

                            plineMoveButton.hide(false);
                            plineAddButton.hide(false);
                        }
                    }
                }

                // Returning true consumes the click in every case, so the map's default centering
                // and info window do not run.
                return true;
            }
        });

        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {

                if (!moveMode) {
                    // Per-edge labels are placed in screen coordinates, so they are recomputed
                    // from points when the camera starts moving. During a move dragSelection keeps
                    // them up to date instead.
                    updateTextOverlay(points);
                }
            }
        });

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

            @Override
            public void onCameraIdle() {
                Log.d("golf", "onCameraIdle");
                // When the zoom has changed since it was last recorded, the record is updated and
                // a dragged selection is re-applied.
                if (currentZoom != map.getCameraPosition().zoom) {
                    currentZoom = map.getCameraPosition().zoom;
                    dragSelection();
                }

                if (!moveMode) {
                    updateTextOverlay(points);
                }
            }
        });

        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
        // With nothing stored, the map starts as satellite (style 1) with text style 0.
        applyMapStyle(prefs.getInt("mapStyle", 1));
        applyTextStyle(prefs.getInt("textStyle", 0));

        // A row chosen before the map was ready takes the place of restoring the last session.
        if (pendingRowId != -1) {
            loadMeasurement(pendingRowId);
            pendingRowId = -1;
        } else {
            boolean restored = restoreLastState();

            if (!restored) {
                moveToCurrentLocation(16, false);
            }
        }
    }

    private void moveToCurrentLocation(float zoom, boolean animate) {

        LatLng loc = MapUtils.getCurrentLocation(getApplicationContext());
        // With no location available, neither the camera nor the marker changes.
        if (loc == null) return;

        moveCamera(loc, zoom, animate);
        updateCurrentLocationMarker(loc);
    }

    private void updateCurrentLocationMarker(LatLng loc) {

        if (map == null) return;
        if (loc == null) return;

        Marker marker = currentLocationMarker;

        // A single location marker is reused, and only its position changes.
        if (marker != null) {
            marker.setPosition(loc);

        } else {

            if (blueDotIcon == null) {
                blueDotIcon = BitmapDescriptorFactory.fromBitmap(MapUtils.loadScaledBitmap(getResources(), R.drawable.blue_dot2, 12));
            }

            MarkerOptions options = new MarkerOptions();
            options.position(loc);
            options.anchor(0.5f, 0.5f);
            options.icon(blueDotIcon);
            currentLocationMarker = map.addMarker(options);
        }
    }

    /**
     * Zooms only when asked for more zoom than currentZoom, and otherwise only pans. For example,
     * with currentZoom 18 and zoom 16 the camera pans and stays at 18, but currentZoom becomes 16.
     * The next camera idle then sees 18, records it and calls dragSelection.
     */
    private void moveCamera(LatLng loc, float zoom, boolean animate) {

        if (map == null) return;
        if (loc == null) return;

        try {

            if (zoom > currentZoom) {

                if (animate) {
                    // An animated move calls dragSelection when it ends, so a selection in move
                    // mode catches up with the final target.
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, zoom), new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                dragSelection();
                            }

                            @Override
                            public void onCancel() {

                            }
                    });

                } else {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, zoom));
                }

            } else {

                if (animate) {
                    map.animateCamera(CameraUpdateFactory.newLatLng(loc), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            dragSelection();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });

                } else {
                    map.moveCamera(CameraUpdateFactory.newLatLng(loc));
                }
            }

            // Reached only if the camera call did not throw, so an exception leaves currentZoom as
            // it was.
            currentZoom = zoom;

        } catch (Exception ignored) {
        }
    }

    /**
     * Accepts "lat,lon" or "lat lon". With a comma, spaces are removed and the text is split on
     * the comma, so "52.1, 4.3" gives two tokens. Without one it splits on single spaces, so "52.1
     * 4.3" with two spaces gives three tokens and fails. On success it pans there at zoom 16 and
     * drops or moves the search marker.
     */
    private boolean searchCoordinates(String value) {

        if (map == null) return false;

        boolean success = true;
        try {

            if (value.contains(",")) {
                value = value.replace(" ", "");
            }

            String[] toks = value.split(value.contains(" ") ? " " : ",");
            if (toks.length != 2) {
                success = false;
            } else {
                double latitude = Double.parseDouble(toks[0]);
                double longitude = Double.parseDouble(toks[1]);

                // LatLng clamps the latitude to ±90 and wraps the longitude into range, so
                // out-of-range numbers still move the camera.
                LatLng loc = new LatLng(latitude, longitude);
                moveCamera(loc, 16, true);

                try {

                    if (searchMarker != null) {
                        searchMarker.setPosition(loc);

                    } else {

                        MarkerOptions options = new MarkerOptions();
                        options.position(loc);
                        searchMarker = map.addMarker(options);
                    }

                } catch (Exception ignored) {
                }
            }

        } catch (Exception ex) {
            success = false;
        }

        // A failed search also removes the marker left by an earlier successful one.
        if (!success) {
            Toast.makeText(this, getString(R.string.message_wrong_search), Toast.LENGTH_LONG).show();
            if (searchMarker != null) {
                searchMarker.remove();
                searchMarker = null;
            }
        }

        return success;
    }

    /**
     * Runs only in move mode. For a selected edge, both end vertices are shifted from their
     * committed positions by the camera target's offset from the anchor, so the edge moves as a
     * whole. For a selected marker, it is placed on the camera target. The result goes into
     * movedPoints, and the outlines and totals are drawn from that; points stays as it was until
     * OK.
     */
    final void dragSelection() {

        if (moveMode) {

            if (selectedIndex >= 0) {

                // The start vertex wraps, so with 5 points and selectedIndex 0 it is 4.
                int index = selectedIndex == 0 ? points.size() - 1 + selectedIndex : selectedIndex - 1;
                int index1 = selectedIndex;

                // An edge moves only against a real anchor; a (0,0) anchor means none was set.
                if (placeholderPoints != null && placeholderPoints.size() > 0 && !placeholderPoints.get(0).equals(new LatLng(0, 0))) {

                    LatLng p = placeholderPoints.get(0);

                    if (lastCameraTarget == null || !lastCameraTarget.equals(map.getCameraPosition().target)) {

                        lastCameraTarget = map.getCameraPosition().target;

                        // With the anchor at (10.0, 20.0) and the target at (10.001, 20.002), both
                        // end vertices shift by (+0.001, +0.002) from their committed positions.
                        double dLat = lastCameraTarget.latitude - p.latitude;
                        double dLng = lastCameraTarget.longitude - p.longitude;

                        LatLng pt0 = new LatLng(points.get(index).latitude + dLat, points.get(index).longitude + dLng);
                        LatLng pt1 = new LatLng(points.get(index1).latitude + dLat, points.get(index1).longitude + dLng);

                        markers.get(index).setPosition(pt0);
                        markers.get(index1).setPosition(pt1);

                        // On the first step the snapshot is taken after the two markers have
                        // moved, so it already holds their new positions. Later steps overwrite
                        // only those two entries.
                        if (movedPoints.size() == 0) {
                            for (Marker marker : markers) {
                                movedPoints.add(marker.getPosition());
                            }

                        } else {
                            movedPoints.set(index, pt0);
                            movedPoints.set(index1, pt1);
                        }

                        drawOverlays(movedPoints);
                        updateResults(movedPoints);

                        ArrayList<LatLng> linePoints = new ArrayList<>(2);
                        linePoints.add(pt0);
                        linePoints.add(pt1);

                        if (plinePreview == null) {
                            PolylineOptions options = new PolylineOptions();
                            options.addAll(linePoints);
                            options.color(Color.argb(255, 0, 0, 255));
                            plinePreview = map.addPolyline(options);
                        } else {
                            plinePreview.setPoints(linePoints);
                        }
                    }
                }

            } else if (selectedMarker != null) {

                if (lastCameraTarget == null || !lastCameraTarget.equals(map.getCameraPosition().target)) {

                    lastCameraTarget = map.getCameraPosition().target;

                    selectedMarker.setPosition(lastCameraTarget);

                    if (movedPoints.size() == 0) {
                        for (Marker marker : markers) {
                            movedPoints.add(marker.getPosition());
                        }

                    } else {
                        if (selectedMarker != null && selectedMarker.getTag() != null) {

                            // The tag is the marker's index in markers and points.
                            int index = (int) selectedMarker.getTag();
                            movedPoints.set(index, lastCameraTarget);
                        }
                    }

                    drawOverlays(movedPoints);
                    updateResults(movedPoints);
                }
            }
        }
    }

    //region Persistence
    void savePreferences(boolean saveCamera, boolean clear) {
        // The stored session is restored only once the map is ready; until then there is nothing
        // to store over it.
        if (map == null) return;
        // Writes to the "last" preferences: the edit flag, the mode as 0, 1 or 2, and the points
        // encoded by MapUtils.encodePath. With clear set, only the camera is written, and the
        // stored mode, flag and points keep their earlier values.
        SharedPreferences.Editor editor = getSharedPreferences("last", MODE_PRIVATE).edit();

        if (!clear) {
            int type = 0;
            if (mode == Mode.AREA) {
                type = 1;
            } else if (mode == Mode.DISTANCE) {
                type = 2;
            }

            editor.putBoolean("isInEditMode", editMode).putInt("type", type).
                    putString("latLngList", MapUtils.encodePath(points));
        }

        if (saveCamera && map != null) {

            CameraPosition cp = map.getCameraPosition();
            // Latitude and longitude are stored as strings because the preferences have no double
            // type, and String.valueOf keeps full precision.
            editor.putFloat("cpBearing", cp.bearing).putFloat("cpTilt", cp.tilt).
                    putFloat("cpZoom", cp.zoom).putString("cpLat", String.valueOf(cp.target.latitude)).
                    putString("cpLong", String.valueOf(cp.target.longitude));
        }
        editor.apply();
    }

    /**
     * Reads back what savePreferences wrote. It returns false, and leaves points alone, when the
     * stored mode is NONE.
     */
    private boolean restoreLastState() {
        SharedPreferences prefs = getSharedPreferences("last", MODE_PRIVATE);

        mode = parseMode(prefs.getInt("type", 0));
        editMode = prefs.getBoolean("isInEditMode", false);

        // A missing camera value reads as -1. The camera is restored only when none of the five
        // values is exactly -1.
        double lat = Double.valueOf(prefs.getString("cpLat", "-1"));
        double lon = Double.valueOf(prefs.getString("cpLong", "-1"));
        float zoom = prefs.getFloat("cpZoom", -1);
        float tilt = prefs.getFloat("cpTilt", -1);
        float bearing = prefs.getFloat("cpBearing", -1);

        if (mode != Mode.NONE) {

            points = MapUtils.decodePath(prefs.getString("latLngList", ""));

            if (points.size() > 0) {
                // points already holds the decoded list, so storePoints tells insertPoint not to
                // append it again. Markers are made only if the stored edit flag set editMode
                // above.
                loadPoints(points, mode, true, false);
            }

            // Rebuilds the buttons and markers for the restored edit state and clears the undo
            // history.
            setEditMode(editMode, false);

            // restore camera position
            if (map != null) {
                if (lat != -1 && lon != -1 && zoom != -1 && tilt != -1 && bearing != -1) {
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, lon), zoom,
                            tilt, bearing)));
                }
            }
            return true;
        }

        return false;
    }

    private void loadMeasurement(int id) {

        // Fetches the measurement row for the given id from MeasurementDao.
        Cursor cursor = MeasurementDao.getMeasurement(this, id);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            // The "coordinates" column holds a path encoded for MapUtils.decodePath. Without a
            // "type" column the row is treated as type 1, an area.
            int coordinatesIndex = cursor.getColumnIndex("coordinates");
            if (coordinatesIndex != -1) {

                String code = cursor.getString(coordinatesIndex);
                int typeIndex = cursor.getColumnIndex("type");
                int type = typeIndex != -1 ? cursor.getInt(typeIndex) : 1;

                clearAll();
                // After clearAll, points is empty, so the decoded vertices are appended. The
                // camera is then fitted to them once the map has a size.
                loadPoints(MapUtils.decodePath(code), parseMode(type), false, true);
                setEditMode(false, false);
            }
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
    }

    private Mode parseMode(int value) {
        // Any value other than 1 or 2 gives NONE.
        Mode mode = Mode.NONE;
        if (value == 1) {
            mode = Mode.AREA;
        } else if (value == 2) {
            mode = Mode.DISTANCE;
        }
        return mode;
    }
    //endregion

    private void setMoveMode(boolean state) {

        // Entering move mode swaps the editing buttons for OK and cancel and hides the top-left
        // menu. Leaving it brings back add, undo and done whatever the point count, and shows the
        // menu again.
        moveMode = state;

        if (moveMode) {
            plineAddButton.hide(true);
            plineMoveButton.hide(true);
            moveButton.hide(false);
            deleteButton.hide(false);
            okButton.show(true);
            cancelButton.show(true);
            addPointButton.hide(true);
            undoButton.hide(true);
            doneButton.hide(true);
            // A fresh list, so dragSelection snapshots the markers on the first drag step.
            movedPoints = new ArrayList<>();
            if (topLeftMenu.isOpened()) topLeftMenu.close(false);
            topLeftMenu.hideMenu(false);

        } else {
            okButton.hide(true);
            cancelButton.hide(true);
            addPointButton.show(true);
            undoButton.show(true);
            doneButton.show(true);
            topLeftMenu.showMenu(false);
        }
    }

    /**
     * Style 0 is the normal map, 1 satellite and 2 hybrid; any other value changes nothing. Only
     * the normal map, which is light, gets grey icons and dark status-bar icons.
     */
    private void applyMapStyle(int type) {

        if (map == null) return;

        switch (type) {
            case 0:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                topLeftMenu.getMenuIconView().setColorFilter(Color.rgb(120, 120, 120));
                focusView.setColorFilter(Color.rgb(120, 120, 120));
                setLightStatusBar(true);
                break;

            case 1:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                topLeftMenu.getMenuIconView().setColorFilter(Color.TRANSPARENT);
                focusView.setColorFilter(Color.TRANSPARENT);
                setLightStatusBar(false);
                break;

            case 2:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                topLeftMenu.getMenuIconView().setColorFilter(Color.TRANSPARENT);
                focusView.setColorFilter(Color.TRANSPARENT);
                setLightStatusBar(false);
                break;
        }
    }

    // Dark status bar icons over the light map style.
    private void setLightStatusBar(boolean lightStatusBar) {
        // The light status bar flag needs API 23. The layout flags from onCreate are repeated
        // because setSystemUiVisibility replaces the whole set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            if (lightStatusBar) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }

    /**
     * Style 0 gives white text with a black shadow, and 1 gives grey text with a white shadow and
     * the overlay's alternate theme. Any other value gives white on black and leaves the overlay
     * theme as it was.
     */
    private void applyTextStyle(int type) {

        if (map == null) return;

        int textColor = Color.WHITE;
        int shadowColor = Color.BLACK;

        switch (type) {
            case 0:
                textOverlay.setTextTheme(false);
                textOverlay.invalidate();
                break;

            case 1:
                textOverlay.setTextTheme(true);
                textOverlay.invalidate();
                textColor = Color.GRAY;
                shadowColor = Color.WHITE;
                break;
        }

        resultText.setTextColor(textColor);
        // Only the shadow colour changes; the radius and offsets are taken from the view's current
        // values.
        resultText.setShadowLayer(resultText.getShadowRadius(), resultText.getShadowDx(), resultText.getShadowDy(),
                shadowColor);

        perimeterText.setTextColor(textColor);
        perimeterText.setShadowLayer(perimeterText.getShadowRadius(), perimeterText.getShadowDx(), perimeterText.getShadowDy(),
                shadowColor);

        perimeterUnitText.setTextColor(textColor);
        perimeterUnitText.setShadowLayer(perimeterUnitText.getShadowRadius(), perimeterUnitText.getShadowDx(), perimeterUnitText.getShadowDy(),
                shadowColor);

        resultUnitText.setTextColor(textColor);
        resultUnitText.setShadowLayer(resultUnitText.getShadowRadius(), resultUnitText.getShadowDx(), resultUnitText.getShadowDy(),
                shadowColor);

        // Looked up on each call, and skipped if the layout has no such label.
        TextView perimeterLabel = findViewById(R.id.tvPerimeter);
        if (perimeterLabel != null) {
            perimeterLabel.setTextColor(textColor);
            perimeterLabel.setShadowLayer(perimeterLabel.getShadowRadius(), perimeterLabel.getShadowDx(), perimeterLabel.getShadowDy(),
                    shadowColor);
        }
    }

    private void addPoint() {

        if (map == null) return;

        // Appends the point under the crosshair, records it in history and saves the session with
        // the camera.
        appendPoint(map.getCameraPosition().target, false, true);
        drawOverlays(points);
    }

    private void removeMarkers() {

        for (Marker marker : markers) {
            if (marker != null) {
                marker.remove();
            }
        }

        markers.clear();
    }

    /**
     * Removes both outlines and every marker, and empties points in place, keeping the same list
     * object. It then hides the result panels through updateResults(null). The undo history is
     * left alone; setEditMode clears it.
     */
    private void clearAll() {

        if (areaPolygon != null) {
            areaPolygon.remove();
            areaPolygon = null;
        }

        if (distancePolyline != null) {
            distancePolyline.remove();
            distancePolyline = null;
        }

        removeMarkers();

        points.clear();

        zoomAllButton.hide(false);
        // With no points there is nothing to save, as removePoint has it below its thresholds.
        saveButton.setEnabled(false);

        updateResults(null);
    }

    /**
     * In NONE mode nothing is drawn and the totals are not refreshed. Both draw methods update the
     * totals themselves.
     */
    private void drawOverlays(List<LatLng> points) {
        if (mode == Mode.DISTANCE) {
            drawDistance(points);
        } else if (mode == Mode.AREA) {
            drawArea(points);
        }
    }

    private void setSettingsVisible(boolean on) {
        // The add, undo and done buttons are disabled while the settings panel is open.
        MapUtils.animateSlide(settingView, on);

        if (undoButton != null) undoButton.setEnabled(!on);
        if (addPointButton != null) addPointButton.setEnabled(!on);
        if (doneButton != null) doneButton.setEnabled(!on);
    }

    /**
     * Distance needs at least 2 points and area at least 3; with fewer, the panels are hidden. The
     * area is read from areaPolygon, not from the argument, so the polygon must already have been
     * drawn for this list, as drawArea does first. The perimeter is the open path length plus the
     * closing edge: with AB = 30 m, BC = 40 m and CA = 50 m, 70 + 50 = 120 m.
     */
    private void updateResults(List<LatLng> points) {
        if (mode == Mode.DISTANCE) {
            if (points != null && points.size() >= 2) {
                distanceValue = SphericalUtil.computeLength(points);
                resultText.setText(MeasureFormatter.format(distanceUnit, distanceValue));
                resultLayout.setVisibility(View.VISIBLE);

            } else {
                resultLayout.setVisibility(View.INVISIBLE);
            }
        } else if (mode == Mode.AREA) {
            if (points != null && points.size() > 2) {
                areaValue = SphericalUtil.computeArea(areaPolygon.getPoints());
                resultText.setText(MeasureFormatter.format(areaUnit, areaValue));

                distanceValue = SphericalUtil.computeLength(points) + SphericalUtil.computeDistanceBetween(points.get(points.size() - 1), points.get(0));
                perimeterText.setText(MeasureFormatter.format(distanceUnit, distanceValue));
                resultLayout.setVisibility(View.VISIBLE);
                // The perimeter panel appears only when enabled in settings, but it is hidden
                // whenever the area panel is.
                if (showPerimeter) perimeterLayout.setVisibility(View.VISIBLE);
            } else {
                resultLayout.setVisibility(View.INVISIBLE);
                perimeterLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            resultLayout.setVisibility(View.INVISIBLE);
            perimeterLayout.setVisibility(View.INVISIBLE);
        }

        // The per-edge labels follow the same list, including a null one, which clears them.
        updateTextOverlay(points);
    }

    /**
     * Leaves move mode, drops any selection and clears history, clearing the points too when
     * asked. Editing shows the crosshair and the add button, rebuilds markers if needed, and shows
     * done and undo by point count. Viewing shows the main menu, enables save and edit when there
     * are points, and removes the vertex, location and search markers.
     */
    private void setEditMode(boolean editing, boolean clearAll) {

        editMode = editing;
        moveMode = false;

        if (plinePreview != null) {
            plinePreview.remove();
            plinePreview = null;
        }
        selectedIndex = -1;

        plineMoveButton.hide(false);
        plineAddButton.hide(false);

        moveButton.hide(false);
        deleteButton.hide(false);
        okButton.hide(false);
        cancelButton.hide(false);
        topLeftMenu.showMenu(false);

        if (selectedMarker != null) {
            selectedMarker.remove();
            selectedMarker = null;
        }

        placeholderPoints = null;

        if (clearAll) {
            clearAll();
        }

        // Undo cannot reach back across a change of edit state.
        history.clear();

        if (editing) {

            if (selectedMarker != null) {
                selectedMarker.remove();
                selectedMarker = null;
            }

            if (plinePreview != null) {
                plinePreview.remove();
                plinePreview = null;
                selectedIndex = -1;
            }

            // Markers are rebuilt when their count differs from points, as after loading in view
            // mode, where insertPoint adds none. Each gets its index as its tag, and the last one
            // turns dark blue.
            if (markers.size() != points.size() && points.size() > 0) {
                removeMarkers();

                for (LatLng point : points) {

                    MarkerOptions options = new MarkerOptions();
                    options.position(point);
                    options.alpha(0.7f);
                    options.anchor(0.5f, 0.5f);
                    options.icon(redDotIcon);
                    Marker marker = map.addMarker(options);
                    markers.add(marker);
                    marker.setTag(Integer.valueOf(markers.size() - 1));
                }

                if (markers.size() > 0) {
                    markers.get(markers.size() - 1).setIcon(darkBlueDotIcon);
                }
            }

            // While editing, save-as is hidden. Elsewhere its visibility is the sign that a
            // finished measurement is on screen.
            saveAsButton.hide(false);
            editButton.setEnabled(false);

            updateResults(points);

            addPointButton.show(true);

            // Done needs 2 points for a distance and 3 for an area, the same thresholds
            // insertPoint and removePoint use.
            if (mode == Mode.DISTANCE) {
                if (points.size() > 1 && editMode) {
                    doneButton.show(true);
                }

            } else if (mode == Mode.AREA) {
                if (points.size() > 2 && editMode) {
                    doneButton.show(true);
                }
            }

            if (points.size() > 0 && editMode)
                undoButton.show(true);

            focusView.setVisibility(View.VISIBLE);
            mainMenu.hideMenu(false);

        } else {

            // A finished measurement with points can be saved, saved under a new name, or edited
            // again.
            if (points != null && points.size() > 0) {
                saveButton.setEnabled(true);
                saveAsButton.show(false);
                editButton.setEnabled(true);

            } else {
                saveButton.setEnabled(false);
                saveAsButton.hide(false);
                editButton.setEnabled(false);
            }

            mainMenu.showMenu(true);

            addPointButton.hide(false);
            undoButton.hide(false);
            doneButton.hide(false);

            focusView.setVisibility(View.INVISIBLE);

            removeMarkers();

            if (currentLocationMarker != null) {
                currentLocationMarker.remove();
                currentLocationMarker = null;
            }
            if (searchMarker != null) {
                searchMarker.remove();
                searchMarker = null;
            }
        }
    }

    private void drawArea(List<LatLng> points) {

        if (map == null) return;

        // A polygon needs 3 vertices. With fewer, any existing one is removed.
        if (points.size() > 2) {
            if (areaPolygon == null) {
                PolygonOptions options = new PolygonOptions();
                options.addAll(points);
                options.strokeColor(Color.argb(128, 255, 0, 0));
                options.fillColor(Color.argb(32, 255, 0, 0));
                areaPolygon = map.addPolygon(options);
            } else {
                areaPolygon.setPoints(points);
            }
        } else {
            if (areaPolygon != null) {
                areaPolygon.remove();
                areaPolygon = null;
            }
        }

        updateResults(points);
    }

    private void drawDistance(List<LatLng> points) {

        if (map == null) return;

        // A polyline needs 2 vertices. With fewer, any existing one is removed.
        if (points.size() >= 2) {
            if (distancePolyline == null) {
                PolylineOptions options = new PolylineOptions();
                options.addAll(points);
                options.color(Color.argb(255, 255, 0, 0));
                distancePolyline = map.addPolyline(options);
            } else {
                distancePolyline.setPoints(points);
            }
        } else {
            if (distancePolyline != null) {
                distancePolyline.remove();
                distancePolyline = null;
            }
        }

        updateResults(points);
    }

    /**
     * Back closes, in order: a fragment on the back stack, the settings panel, the search panel,
     * then edit mode (asking first if there are points). On the plain map it asks before
     * finishing.
     */
    @Override
    public void onBackPressed() {

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();

        } else if (settingView != null && settingView.isShown()) {
            setSettingsVisible(false);

        } else if (searchView != null && searchView.isShown()) {
            MapUtils.animateSlide(searchView, false);

        } else if (editMode) {

            if (points != null && points.size() > 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.confirm_discard_change));

                builder.setPositiveButton(getString(R.string.confirm_discard_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Discarding leaves edit mode and clears the points.
                        setEditMode(false, true);
                    }
                });

                builder.setNegativeButton(getString(R.string.confirm_discard_no), null);
                builder.show();

            } else {
                setEditMode(false, true);
            }

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(getString(R.string.confirm_exit_message));

            builder.setPositiveButton(getString(R.string.confirm_exit_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    finish();
                }
            });

            builder.setNegativeButton(getString(R.string.confirm_exit_no), null);
            builder.show();
        }
    }

    private void checkPlayServices(Context context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);

        if (resultCode != ConnectionResult.SUCCESS) {

            // The error dialog uses request code 0, and the activity carries on after showing it.
            apiAvailability.getErrorDialog(this, resultCode, 0).show();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.fab_area:

                // A visible save-as button means a finished measurement is shown, so the user
                // confirms before it is cleared.
                if (saveAsButton.getVisibility() == View.VISIBLE) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(getString(R.string.confirm_discard_change2));

                    builder.setPositiveButton(getString(R.string.confirm_discard_yes2), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The mode changes only after setEditMode, so the clearing and the
                            // result refresh inside it run under the previous mode.
                            setEditMode(true, true);

                            mode = Mode.AREA;

                            resultUnitText.setText(" " + areaUnitLabel);
                            perimeterUnitText.setText(" " + distanceUnitLabel);
                        }
                    });

                    builder.setNegativeButton(getString(R.string.confirm_discard_no2), null);
                    builder.show();

                } else {

                    setEditMode(true, true);

                    mode = Mode.AREA;

                    resultUnitText.setText(" " + areaUnitLabel);
                    perimeterUnitText.setText(" " + distanceUnitLabel);
                }

                break;

            case R.id.fab_distance:

                if (saveAsButton.getVisibility() == View.VISIBLE) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(getString(R.string.confirm_discard_change2));

                    builder.setPositiveButton(getString(R.string.confirm_discard_yes2), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            setEditMode(true, true);

                            mode = Mode.DISTANCE;

                            // A distance has no perimeter, so only the main unit label is set.
                            resultUnitText.setText(" " + distanceUnitLabel);
                        }
                    });

                    builder.setNegativeButton(getString(R.string.confirm_discard_no2), null);
                    builder.show();

                } else {

                    setEditMode(true, true);

                    mode = Mode.DISTANCE;

                    resultUnitText.setText(" " + distanceUnitLabel);
                }

                break;

            case R.id.fab_add_point:
                addPoint();
                break;

            case R.id.fab_current_location:

                // From API 23 the location permission is asked for at run time. The answer comes
                // back with request code 1 in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        moveToCurrentLocation(16, true);

                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }

                } else {
                    moveToCurrentLocation(16, true);
                }
                break;

            case R.id.fab_setting:
                topLeftMenu.close(false);

                // The settings view is bound, and its listener attached, on the first press only.
                if (settingView == null) {

                    settingView = findViewById(R.id.settingView);

                    settingView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                        }
                    });

                    settingView.setOnSettingChangedListener(new SettingView.OnSettingChangedListener() {
                        @Override
                        public void onMapStyleChanged(int type) {
                            applyMapStyle(type);
                        }

                        @Override
                        public void onTextStyleChanged(int type) {
                            applyTextStyle(type);
                        }

                        @Override
                        public void onAreaUnitChanged(MeasureUnit unit) {

                            areaUnit = unit;

                            // Uses the same offset of 100 as onCreate to find the short label.
                            areaUnitLabel = getResources().getStringArray(R.array.unitAreaShort)[areaUnit.getCode() - 100];

                            if (mode == Mode.AREA) {
                                // The stored area is only reformatted, not recomputed.
                                resultText.setText(MeasureFormatter.format(areaUnit, areaValue));
                                resultUnitText.setText(" " + areaUnitLabel);
                            }
                        }

                        @Override
                        public void onDistanceUnitChanged(MeasureUnit unit) {

                            distanceUnit = unit;

                            distanceUnitLabel = getResources().getStringArray(R.array.unitDistanceShort)[distanceUnit.getCode()];

                            if (mode == Mode.DISTANCE) {
                                resultText.setText(MeasureFormatter.format(distanceUnit, distanceValue));
                                resultUnitText.setText(" " + distanceUnitLabel);

                            } else if (mode == Mode.AREA) {
                                // In area mode distanceValue holds the perimeter, so it moves to
                                // the perimeter row.
                                perimeterText.setText(MeasureFormatter.format(distanceUnit, distanceValue));
                                perimeterUnitText.setText(" " + distanceUnitLabel);
                            }
                            // The segment labels are lengths too.
                            updateTextOverlay(points);
                        }

                        @Override
                        public void onClose() {
                            setSettingsVisible(false);
                        }

                        @Override
                        public void onShowPerimeterChanged(boolean on) {

                            // The perimeter panel follows the setting only in area mode; in other
                            // modes it is hidden.
                            showPerimeter = on;

                            if (showPerimeter && mode == Mode.AREA) {
                                perimeterLayout.setVisibility(View.VISIBLE);
                            } else {
                                perimeterLayout.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onShowPtoPChanged(boolean on) {

                            showPointToPoint = on;

                            if (textOverlay != null) {
                                textOverlay.setShow(showPointToPoint);
                                textOverlay.invalidate();
                            }
                        }
                    });
                }

                // The same button opens and closes the panel.
                setSettingsVisible(!settingView.isShown());
                break;

            case R.id.fab_search:
                topLeftMenu.close(false);

                MapUtils.animateSlide(searchView, !searchView.isShown());
                break;

            case R.id.fab_undo:
                undo();
                break;

            case R.id.fab_done_save:
                // Ends editing and keeps the points, enabling save and edit.
                setEditMode(false, false);
                break;

            case R.id.fab_save:
                // After closing the menu, this case falls through into the save-as case.
                topLeftMenu.close(false);

            case R.id.fab_save2: {

                // The wait dialog is passed to SaveCameraCallback, which zoomToFit runs after a 1
                // ms camera move that frames every point.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setIndeterminate(true);
                dialog.setMessage(getString(R.string.please_wait));
                dialog.show();

                // zoomToFit does nothing with no points, and then SaveCameraCallback is never called
                // and the dialog stays up. The save button stays disabled until enough points exist.
                zoomToFit(1, new SaveCameraCallback(MainActivity.this, dialog));
            }

            break;

            case R.id.fab_edit:

                topLeftMenu.close(false);
                // Resumes editing the measurement on screen without clearing it.
                setEditMode(true, false);
                break;

            case R.id.fab_load:
                topLeftMenu.close(false);
                // Opens the saved list in SecondActivity and expects a row id back under request
                // code 66. The unit enums can go as extras because Java enums are Serializable.
                Intent intent = new Intent(this, SecondActivity.class);
                intent.putExtra("fragment", "measured");
                intent.putExtra("unitArea", areaUnitLabel);
                intent.putExtra("unitDistance", distanceUnitLabel);
                intent.putExtra("areaUnitEnum", areaUnit);
                intent.putExtra("distanceUnitEnum", distanceUnit);
                startActivityForResult(intent, 66);
                break;

            case R.id.fab_move:
                // Moves the marker selected by the last marker click.
                setMoveMode(true);
                break;

            case R.id.fab_ok:

                // History keeps the pre-move positions. A marker still sitting on the anchor point
                // is one added by the edge add button, so an ADD entry is recorded. Any other
                // marker gets a MOVE entry holding its old position.
                setMoveMode(false);

                if (selectedMarker != null && selectedMarker.getTag() != null) {

                    int index = (int) selectedMarker.getTag();

                    if (placeholderPoints != null && placeholderPoints.size() > 0 &&
                            points.get(index).equals(placeholderPoints.get(0))) {
                        history.push(EditType.ADD, index, selectedMarker.getPosition());

                    } else {
                        history.push(EditType.MOVE, index, points.get(index));
                    }

                } else if (selectedIndex != -1) {

                    // An edge move pushes the start vertex as MOVE and then the end vertex as
                    // MOVE_PLINE. undo pops MOVE_PLINE and goes on to the MOVE, so both are
                    // reverted in one step.
                    int index = selectedIndex == 0 ? points.size() - 1 + selectedIndex : selectedIndex - 1;
                    history.push(EditType.MOVE, index, points.get(index));
                    history.push(EditType.MOVE_PLINE, selectedIndex, points.get(selectedIndex));
                }

                selectedMarker = null;

                // With no drag step, movedPoints is empty and points stays as it was. The markers
                // already show the moved positions.
                if (movedPoints.size() > 0) {
                    points = movedPoints;
                }

                if (plinePreview != null) {
                    plinePreview.remove();
                    plinePreview = null;
                    selectedIndex = -1;
                }
                savePreferences(true, false);
                break;

            case R.id.fab_cancel:
                setMoveMode(false);

                // Outlines and totals are redrawn from points, which the move never changed. A
                // point inserted for the move is removed below, and they are redrawn again then.
                drawOverlays(points);

                if (selectedMarker != null && selectedMarker.getTag() != null) {
                    int index = (int) selectedMarker.getTag();
                    markers.get(index).setPosition(points.get(index));

                    // A vertex added by the edge add button still has its committed position on
                    // the anchor, so cancelling removes it again.
                    if (placeholderPoints != null && placeholderPoints.size() > 0 &&
                            selectedMarker.getPosition().equals(placeholderPoints.get(0))) {

                        removePoint(index, false);
                        drawOverlays(points);

                        map.animateCamera(CameraUpdateFactory.newLatLng(placeholderPoints.get(0)), 100, null);
                    } else {
                        map.animateCamera(CameraUpdateFactory.newLatLng(markers.get(index).getPosition()), 100, null);
                    }

                    selectedMarker = null;

                } else if (selectedIndex >= 0) {

                    int index = selectedIndex == 0 ? points.size() - 1 + selectedIndex : selectedIndex - 1;
                    int index1 = selectedIndex;

                    // Both ends of the edge go back to their committed positions.
                    markers.get(index).setPosition(points.get(index));
                    markers.get(index1).setPosition(points.get(index1));

                    if (plinePreview != null) {
                        plinePreview.remove();
                        plinePreview = null;
                        selectedIndex = -1;
                    }

                    if (placeholderPoints != null && placeholderPoints.size() > 0 && !placeholderPoints.get(0).equals(new LatLng(0, 0))) {
                        map.animateCamera(CameraUpdateFactory.newLatLng(placeholderPoints.get(0)), 100, null);
                    }
                }
                break;

            case R.id.fab_delete:

                // The REMOVE entry keeps the position, so undo can put the vertex back.
                if (selectedMarker != null && selectedMarker.getTag() != null) {
                    int index = (int) selectedMarker.getTag();
                    removePoint(index, true);
                }

                drawOverlays(points);
                selectedMarker = null;

                plineAddButton.hide(true);
                plineMoveButton.hide(true);
                deleteButton.hide(true);
                moveButton.hide(true);
                break;

            case R.id.fab_pline_move: {
                // The edge and its anchor were already set by the tap in dispatchTouchEvent.
                setMoveMode(true);
            }
            break;

            case R.id.fab_pline_add_point:

                if (plinePreview != null) {
                    // Inserts the hit point just before the end vertex, between the two ends of
                    // the edge, without a history entry. The OK button records it as an ADD.
                    insertPoint(selectedIndex, placeholderPoints.get(0), false, false);

                    // The new vertex's marker becomes the selection. selectedIndex is reset below,
                    // so dragSelection takes the marker branch.
                    selectedMarker = markers.get(selectedIndex);

                    setMoveMode(true);

                    plinePreview.remove();
                    plinePreview = null;
                    selectedIndex = -1;
                }
                break;

            case R.id.fab_zoom_all:
                // After framing every point, any selection catches up and only the camera is
                // saved, since clear is true.
                zoomToFit(500, new GoogleMap.CancelableCallback() {

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFinish() {
                        dragSelection();
                        savePreferences(true, true);
                    }
                });
                break;

            case R.id.fab_take_screenshot:
                topLeftMenu.close(true);
                // From API 23 storage access is asked for at run time. The answer comes back with
                // request code 2.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);

                    } else {
                        takeScreenshot();
                    }
                } else {
                    takeScreenshot();
                }
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 66 is the saved-list screen, and a picked row comes back as "rowId".
        if (requestCode == 66) {

            if (resultCode == RESULT_OK) {
                int selectedRowId = data.getIntExtra("rowId", -1);
                if (selectedRowId != -1) {

                    // Confirms first if a finished measurement is shown or editing has points.
                    // LoadClickListener receives the activity and the row id.
                    if (saveAsButton.getVisibility() == View.VISIBLE ||
                            (editMode && points != null && points.size() > 0)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(getString(R.string.confirm_discard_change4));

                        builder.setPositiveButton(getString(R.string.confirm_discard_yes4), new LoadClickListener(this, selectedRowId));
                        builder.setNegativeButton(getString(R.string.confirm_discard_no4), null);
                        builder.show();

                    } else {
                        if (map != null) {
                            loadMeasurement(selectedRowId);
                        } else {
                            // Deferred until onMapReady, which loads it.
                            pendingRowId = selectedRowId;
                        }
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Posts a low-importance notification whose tap opens the saved PNG through screenshotUri. The
     * channel id is the package name with ".two", and re-creating a channel with the same id does
     * not make a second one. It posts nothing when the small icon resource cannot be found by
     * name.
     */
    private void showScreenshotNotification(Context context, Bitmap largeIcon) {

        if (context == null || largeIcon == null) return;

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String appPackageName = context.getPackageName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(appPackageName + ".two", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);

            notificationChannel.enableLights(false);// Sets whether notifications posted to this channel should display notification lights, on devices that support that feature.
            notificationChannel.setShowBadge(true);// Sets whether notifications posted to this channel appear on the app's launcher icon as a badge.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // getIdentifier returns 0 when no drawable has that name.
        int smallIcon = context.getResources().getIdentifier("baseline_photo_white_24", "drawable", appPackageName);

        if (smallIcon == 0) return;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, appPackageName + ".two"); // second parameter is NotificationChannelId.

        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setColor(Color.WHITE);
        // scaleNotificationIcon may give null, and then the notification has no large icon.
        builder.setLargeIcon(scaleNotificationIcon(largeIcon));
        builder.setSmallIcon(smallIcon);
        builder.setContentTitle(context.getString(R.string.noti_title_screenshot));
        builder.setContentText(context.getString(R.string.noti_detail_screenshot));

        Intent intent = new Intent(Intent.ACTION_VIEW, screenshotUri);
        // Grants the viewer read access to the FileProvider URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(screenshotUri, "image/png");

        int REQUEST_CODE = 5;
        // With FLAG_ONE_SHOT the pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), REQUEST_CODE, intent, PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(pendingIntent);
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        Notification notification = builder.build();
        if (notificationManager != null) {
            // The fixed id 777 makes each new screenshot notification replace the last one.
            notificationManager.notify(777, notification);
        }
    }

    /**
     * Writes the bitmap as a PNG named by the current time into an AreaMeasurement folder under
     * the public Pictures directory. A write failure returns false and leaves screenshotUri
     * unchanged. On success it sets the FileProvider URI and asks the media scanner to index the
     * file.
     */
    private boolean saveScreenshot(Bitmap bitmap) {

        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();
        File dir = new File(path + "/AreaMeasurement");
        dir.mkdirs();
        String name = "Screenshot_" + System.currentTimeMillis() + ".png";
        File file = new File(dir, name);

        if (file.exists()) {
            file.delete();
        }

        try (FileOutputStream out = new FileOutputStream(file)) {

            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // The authority string has to match a FileProvider declared for the app, or getUriForFile
        // throws.
        screenshotUri = FileProvider.getUriForFile(MainActivity.this,
                "nu.welnovel.measurement.provider", file);

        MediaScannerConnection.scanFile(MainActivity.this, new String[]{file.getAbsolutePath()}, null, null);

        return true;
    }

    /**
     * Scales the bitmap to a square of the dimension's size. Any exception or error, out-of-memory
     * included, gives null.
     */
    private Bitmap scaleNotificationIcon(Bitmap largeIcon) {
        try {
            int iconSize = getResources().getDimensionPixelSize(R.dimen.noti_large_icon_zie);
            return Bitmap.createScaledBitmap(largeIcon, iconSize, iconSize, false);
        } catch (Exception | Error e) {
            return null;
        }
    }

    private void zoomToFit(int animateDuration, final GoogleMap.CancelableCallback cancelableCallback) {

        if (map == null) return;
        // With no points there are no bounds, and the callback is not invoked.
        if (points == null || points.size() == 0) return;

        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (LatLng point : points) {
            builder.include(point);
        }

        // The bounds get 50 px of padding on every side.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50), animateDuration, cancelableCallback);
    }

    private void removeLastPoint(boolean addToHistory) {

        // With no points the index is -1, and removePoint ignores it.
        removePoint(points.size() - 1, addToHistory);
    }

    /**
     * With an empty history, the last point is removed without being recorded. Otherwise the top
     * entry is reversed: ADD removes the vertex, REMOVE puts it back (-1 appends), and MOVE
     * restores the old position. MOVE_PLINE restores its vertex and then undoes the entry below it
     * as well.
     */
    private void undo() {

        if (history.size() == 0) {
            removeLastPoint(false);

        } else {

            EditAction action = history.pop();

            EditType type = action.getType();
            int index = action.getIndex();
            LatLng point = action.getPoint();

            if (type == EditType.ADD) {
                removePoint(index, false);

            } else if (type == EditType.REMOVE) {
                insertPoint(index, point, false, false);

            } else if (type == EditType.MOVE) {

                points.set(index, point);
                // Only points and the marker change; the outlines are redrawn at the end.
                markers.get(index).setPosition(point);

            } else if (type == EditType.MOVE_PLINE) {

                points.set(index, point);
                markers.get(index).setPosition(point);

                // The recursive call reverts the start vertex's MOVE and redraws, so this call
                // returns without drawing again.
                undo();
                return;
            }
        }

        drawOverlays(points);
    }

    /**
     * Sets the mode and unit labels, appends each point, and draws. With zoomAll, the camera is
     * fitted to the points on a later main-thread pass. In NONE mode nothing is loaded.
     */
    private void loadPoints(ArrayList<LatLng> restorePoints, Mode newMode, boolean storePoints, boolean zoomAll) {

        mode = newMode;

        if (mode == Mode.NONE) return;

        if (mode == Mode.AREA) {
            resultUnitText.setText(" " + areaUnitLabel);
            perimeterUnitText.setText(" " + distanceUnitLabel);

        } else if (mode == Mode.DISTANCE) {
            resultUnitText.setText(" " + distanceUnitLabel);
        }

        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (LatLng point : restorePoints) {
            appendPoint(point, storePoints, false);
            builder.include(point);
        }

        drawOverlays(points);

        if (zoomAll) {

            if (map != null && restorePoints.size() > 0) {

                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // newLatLngBounds throws IllegalStateException while the map view has
                            // no size yet. The runnable then posts itself again every 100 ms until
                            // the call succeeds.
                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));

                        } catch (IllegalStateException ex) {

                            // the map is not laid out yet, retry shortly
                            handler.postDelayed(this, 100);
                        }
                    }
                });
            }
        }
    }

    /**
     * An index of -1 appends. Markers are added only in edit mode. An appended marker is dark blue
     * and turns the previous last marker red. An inserted one is red, and the tags after it are
     * renumbered: inserting at 2 into 5 markers gives tag 2 to the new one and tags 3 to 5 to the
     * old ones from 2 on. With storedPoint set, points already holds the point.
     */
    private void insertPoint(int index, LatLng point, boolean storedPoint, boolean addToHistory) {

        if (point == null) return;
        if (map == null) return;

        if (redDotIcon == null) {
            redDotIcon = BitmapDescriptorFactory.fromBitmap(MapUtils.loadScaledBitmap(getResources(), R.drawable.red_dot2, 12));
        }

        if (darkBlueDotIcon == null) {
            darkBlueDotIcon = BitmapDescriptorFactory.fromBitmap(MapUtils.loadScaledBitmap(getResources(), R.drawable.dark_blue_dot2, 12));
        }

        if (editMode) {
            BitmapDescriptor icon = redDotIcon;
            if (index == -1) {
                if (markers.size() > 0) {
                    markers.get(markers.size() - 1).setIcon(redDotIcon);
                }

                icon = darkBlueDotIcon;
            }

            MarkerOptions options = new MarkerOptions();
            options.position(point);
            options.alpha(0.7f);
            options.anchor(0.5f, 0.5f);
            options.icon(icon);
            Marker marker = map.addMarker(options);

            if (index == -1) {
                markers.add(marker);
                marker.setTag(Integer.valueOf(markers.size() - 1));

            } else {
                markers.add(index, marker);
                marker.setTag(Integer.valueOf(index));

                for (int i = index + 1; i < markers.size(); i++) {
                    markers.get(i).setTag(Integer.valueOf(i));
                }
            }
        }

        // Only a new point is added to points; a stored one is already in the list.
        if (!storedPoint) {
            if (index == -1) {
                points.add(point);

            } else {
                points.add(index, point);
            }
        }

        // Done and save become available at 2 points for a distance and 3 for an area.
        if (mode == Mode.DISTANCE) {
            if (points.size() > 1 && editMode) {
                doneButton.show(true);
                saveButton.setEnabled(true);
            }
        } else if (mode == Mode.AREA) {
            if (points.size() > 2 && editMode) {
                doneButton.show(true);
                saveButton.setEnabled(true);
            }
        }

        if (points.size() > 0) {
            zoomAllButton.show(true);

            if (editMode) {
                undoButton.show(true);
            }
        }

        if (addToHistory) {
            // An append is recorded at its final index, which is size - 1 after the add.
            history.push(EditType.ADD, index == -1 ? points.size() - 1 : index, null);
            // The camera is saved with the session only for a recorded user addition.
            savePreferences(true, false);
        } else {
            savePreferences(false, false);
        }
    }

    private void appendPoint(LatLng point, boolean storedPoint, boolean addToHistory) {
        insertPoint(-1, point, storedPoint, addToHistory);
    }

    private void removePoint(int index, boolean addToHistory) {

        // The index must be valid in both lists. In view mode markers is empty, so nothing is
        // removed.
        if (index < 0 || index >= points.size() || index >= markers.size()) return;

        Marker marker = markers.get(index);

        if (addToHistory)
            history.push(EditType.REMOVE, index == points.size() - 1 ? -1 : index, marker.getPosition());


        // The camera first jumps to the point if it lies outside the visible region.
        if (map != null && !map.getProjection().getVisibleRegion().latLngBounds.contains(marker.getPosition())) {
            map.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }

        marker.remove();
        markers.remove(index);

        points.remove(index);

        // Tags after the removed index shift down by one to match their new positions.
        for (int i = index; i < markers.size(); i++) {
            markers.get(i).setTag(Integer.valueOf(i));
        }

        // When the last vertex was removed, the new last marker takes the dark blue icon.
        if (index == markers.size()) {//delete last marker
            if (markers.size() > 0) {
                markers.get(markers.size() - 1).setIcon(darkBlueDotIcon);
            }
        }

        // Below 2 points for a distance or 3 for an area, done and save are withdrawn again.
        if (mode == Mode.DISTANCE) {
            if (points.size() < 2) {
                doneButton.hide(false);
                saveButton.setEnabled(false);
            }
        } else if (mode == Mode.AREA) {
            if (points.size() < 3) {
                doneButton.hide(false);
                saveButton.setEnabled(false);
            }
        }

        if (points.size() < 1) {
            undoButton.hide(false);
            zoomAllButton.hide(true);
        }

        savePreferences(true, false);
    }

    /**
     * Gives the overlay one screen point and one label per vertex, each label being the length
     * from that vertex to the next, with the last vertex paired to the first. For A, B, C the
     * labels are AB, BC and CA. Area needs 3 points and distance 2; in NONE mode any non-null list
     * qualifies. Otherwise the overlay is cleared.
     */
    private void updateTextOverlay(List<LatLng> points) {

        if (points != null && (mode != Mode.AREA || points.size() >= 3)
                && (mode != Mode.DISTANCE || points.size() >= 2)) {

            List<Point> customTextPoints = new ArrayList<>();
            List<String> customTextLabels = new ArrayList<>();

            for (int i = 0; i < points.size(); ++i) {

                LatLng point = points.get(i);
                // Screen positions come from the current projection, so they are recomputed
                // whenever the camera changes.
                customTextPoints.add(map.getProjection().toScreenLocation(point));

                LatLng nextPoint = i == (points.size() - 1) ? points.get(0) : points.get(i + 1);

                double distance = SphericalUtil.computeDistanceBetween(point, nextPoint);
                String label = MeasureFormatter.format(distanceUnit, distance, 2);
                customTextLabels.add(label);
            }

            textOverlay.setAreaMode(mode == Mode.AREA);
            textOverlay.setPointsAndLabels(customTextPoints, customTextLabels);
            textOverlay.invalidate();
            return;
        }

        textOverlay.setPointsAndLabels(null, null);
        textOverlay.invalidate();
    }
}
