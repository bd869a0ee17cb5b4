package rf.taxisoft.driver.android_base.order;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.BaseGoogleMapView;
import rf.taxisoft.driver.android_base.controls.MapRoute;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.controls.map.MapPin;
import rf.taxisoft.driver.android_base.core.GeoAddress;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.Route;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;
import rf.taxisoft.driver.android_base.navigation.NavigationBanner;
import rf.taxisoft.driver.android_base.utils.RouteUpdater;
import rf.taxisoft.driver.android_base.views.HomeHeader;
import rf.taxisoft.driver.android_base.views.MainView;
import rf.taxisoft.driver.android_base.views.SheetFold;

/**
 * Shared base of the order screens.
 *
 * <p>Owns the full-screen map with the header floating over it. Subclasses put
 * their content into a bottom-anchored rounded sheet through
 * {@link #setSheet(List)} and draw routes and pins through
 * {@link #showOrder(Order, Legs)}.</p>
 */
abstract class OrderMapScreen extends INavigationItem implements BaseGoogleMapView.OnMapListener {

    /**
     * Rebuild budget for a leg whose stops are unchanged: a new route request needs both 15 s
     * since the last one and a car that moved at least 50 m from where that one was asked.
     */
    private static final float REBUILD_MIN_METERS = 50f;
    private static final long REBUILD_MIN_MS = 15_000;

    /** Which part of the trip the visible route covers. */
    enum Legs {OFFER, TO_CLIENT, AT_CLIENT, RIDE, NONE}

    /**
     * Keys of what is drawn now. An empty key never matches a computed one, so clearing a key
     * forces the next showOrder to redraw that part.
     */
    private String toClientKey = "";
    private String rideKey = "";
    private String pinsKey = "";
    private String fitKey = "";
    protected BaseGoogleMapView map;
    protected HomeHeader header;

    /** Column under the header for screen-specific extras. */
    protected LinearLayout topExtra;

    /** Bottom sheet column holding the screen's rows. */
    protected LinearLayout sheet;

    protected TaxiSoftApp app;
    private ITask<Void> locationHandler;

    private ITask<Route> loadingToClient;
    private ITask<Route> loadingRide;

    private MapRoute toClient;
    private MapRoute ride;

    /** Pins this panel currently owns, so a refresh removes only its own. */
    private final List<MapPin> pins = new ArrayList<>();

    protected LinearLayout top;

    private RelativeLayout root;
    private FrameLayout mapFrame;
    private NestedScrollView scroll;

    /** Swipe-to-fold engine, created once the scroll view exists. */
    private SheetFold fold;

    private boolean sheetFolded;

    /** Fold rotates this while it is visible; null when there is no chevron. */
    private ImageView foldChevron;

    /** Rows handed to {@link #setSheet(List)} while the fold was moving; applied once it settles. */
    private List<View> pendingSheet;

    /**
     * The order currently drawn and which legs are shown.
     * {@link #fitWholeRoute()} reads them.
     */
    private Order shownOrder;
    private Legs shownLegs;

    /** When a route request last actually fired, for the rebuild budget. */
    private long toClientAskedAt;

    private long rideAskedAt;
    /**
     * Stops key, time and car position of the last request actually sent per leg. They are set
     * before the reply, so a failed request still counts against the budget.
     */
    private String toClientAskedKey = "";
    private String rideAskedKey = "";

    private Location toClientAskedFrom;
    private Location rideAskedFrom;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        app = TaxiSoftApp.getApp(this);
        root = new RelativeLayout(requireContext());
        root.setBackgroundColor(Ui.BG);

        // Map is the full-screen root: everything floats on top of it.
        mapFrame = new FrameLayout(requireContext());
        mapFrame.setId(R.id.order_screen_map);
        root.addView(mapFrame, new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        int p = dp(10);
        top = Ui.column(requireContext());
        header = new HomeHeader(requireContext(), app,
                () -> {
                    if (getParentFragment() instanceof MainView) {
                        ((MainView) getParentFragment()).showOrHideDrawer();
                    }
                },
                () -> {
                    if (map != null) {
                        map.locateMe();
                    }
                });
        top.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bp.setMargins(p, 0, p, p / 2);
        top.addView(NavigationBanner.inline(requireContext()), bp);
        topExtra = Ui.column(requireContext());
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tp.setMargins(p, 0, p, 0);
        top.addView(topExtra, tp);
        RelativeLayout.LayoutParams tpr = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tpr.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        root.addView(top, tpr);

        // The fold sees every touch first. It hands events to the normal scroll handling through
        // the callback.
        scroll = new NestedScrollView(requireContext()) {
            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallow) {
                // A child claiming the gesture takes it away from the fold.
                if (disallow && fold != null) {
                    fold.childOwnsGesture();
                }
                super.requestDisallowInterceptTouchEvent(disallow);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (fold == null) {
                    return super.dispatchTouchEvent(event);
                }
                return fold.dispatchTouchEvent(event,
                        e -> super.dispatchTouchEvent(e));
            }
        };
        fold = new SheetFold(scroll, sheetFolded, new SheetFold.Listener() {
            @Override
            public void onFraction(float fraction) {
                if (foldChevron != null) {
                    foldChevron.setRotation(SheetFold.chevronRotation(fraction));
                }
            }

            @Override
            public void onSettled(boolean folded, boolean toggled) {
                OrderMapScreen.this.onSheetSettled(folded, toggled);
            }
        });
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(false);
        sheet = Ui.column(requireContext());
        sheet.setPadding(dp(12), dp(8), dp(12), dp(12));
        sheet.setBackground(Ui.shape(requireContext(), Ui.SHEET, 22));
        scroll.addView(sheet, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        RelativeLayout.LayoutParams sp = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        sp.setMargins(p / 2, 0, p / 2, p / 2);
        root.addView(scroll, sp);

        // Header or sheet changed height: recompute the sheet cap and map insets,
        // unless the fold is animating.
        View.OnLayoutChangeListener relayout = (v, left, newTop, right, bottom,
                                                oldLeft, oldTop, oldRight, oldBottom) -> {
            // Reacts only to height changes; a view that merely moved is ignored.
            if (bottom - newTop != oldBottom - oldTop) {
                // Skipped while the fold animates; onSheetSettled recomputes once it stops.
                if (fold == null || !fold.isMoving()) {
                    updateInsets();
                }
            }
        };
        top.addOnLayoutChangeListener(relayout);
        scroll.addOnLayoutChangeListener(relayout);
        initMap();
        return root;
    }

    private void initMap() {
        // After recreation the map fragment is still attached under the same id. It is reused
        // rather than stacked with a second one.
        Fragment existing = getChildFragmentManager().findFragmentById(R.id.order_screen_map);
        if (existing instanceof BaseGoogleMapView) {
            map = (BaseGoogleMapView) existing;
        } else {
            map = new BaseGoogleMapView();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.order_screen_map, map)
                    .commit();
        }
        map.setMapListener(this);
        // The lines are bound to the map only in afterInit, once the map is ready.
        toClient = new MapRoute(OrderUi.toClient(), OrderUi.outline());
        ride = new MapRoute(OrderUi.rideLine(), OrderUi.outline());
    }

    /**
     * Caps the sheet height to the room below the header and passes the header
     * and sheet heights to the map as camera insets.
     */
    private void updateInsets() {
        if (top == null || scroll == null || root == null) return;
        // Posted so the heights read are from the finished layout.
        root.post(() -> {
            if (top == null || scroll == null || root == null || sheet == null) return;
            // Room below the header minus a 6 dp gap. Example: root 2000 px, header 300 px, 6 dp =
            // 18 px gives 1682. A 1800 px sheet is capped to that and scrolls; a shorter one wraps
            // its content.
            int maxSheet = root.getHeight() - top.getHeight() - dp(6);
            int wantHeight = (maxSheet > 0 && sheet.getHeight() > maxSheet)
                    ? maxSheet : ViewGroup.LayoutParams.WRAP_CONTENT;
            // Only a real change triggers a layout. Otherwise the layout listener would call back
            // here in a loop.
            if (scroll.getLayoutParams().height != wantHeight) {
                scroll.getLayoutParams().height = wantHeight;
                scroll.requestLayout();
            }
            if (map == null || !map.isReady()) return;
            // Bottom inset is the visible sheet height, never more than the cap.
            map.setInsets(top.getHeight(),
                    maxSheet > 0 ? Math.min(scroll.getHeight(), maxSheet) : scroll.getHeight());
        });
    }

    /**
     * Replaces the sheet contents: the first view is the title row, the rows
     * between it and the last one fold away, and the last row stays visible.
     * With fewer than three rows nothing folds.
     */
    protected void setSheet(@NonNull List<View> children) {
        if (sheet == null) return;
        // The rows arriving last win. onSheetSettled applies them through this method.
        if (fold != null && fold.isMoving()) {
            // Don't swap rows under a running fold animation; apply once it settles.
            pendingSheet = children;
            return;
        }
        pendingSheet = null;
        sheet.removeAllViews();
        // sheet and fold are created and cleared together, so fold is set here.
        fold.clearBodies();
        // Two rows give a title and a last row with nothing between them to fold.
        boolean folds = children.size() >= 3;

        FrameLayout handle = new FrameLayout(requireContext());
        View grip = new View(requireContext());
        grip.setBackground(Ui.shape(requireContext(), Ui.BORDER, 3));
        handle.addView(grip, new FrameLayout.LayoutParams(dp(40), dp(5), Gravity.CENTER));
        foldChevron = null;
        // A horizontal title row carries the chevron itself, tinted like its text.
        View titleRow = folds ? children.get(0) : null;
        boolean titleFolds = titleRow instanceof LinearLayout
                && ((LinearLayout) titleRow).getOrientation() == LinearLayout.HORIZONTAL;
        if (folds) {
            foldChevron = new ImageView(requireContext());
            foldChevron.setImageResource(R.drawable.ic_chevron_right);
            foldChevron.setOnClickListener(v -> fold.toggle());
            // The whole grip row toggles the fold too.
            handle.setOnClickListener(v -> fold.toggle());
            if (titleFolds) {
                int textColor = headingTextColor(titleRow);
                // A text color of 0 counts as none found, so the theme text color is used.
                if (textColor == 0) textColor = Ui.TEXT;
                foldChevron.setColorFilter(textColor);
                foldChevron.setPadding(dp(4), dp(4), dp(4), dp(4));
                foldChevron.setBackground(Ui.touch(requireContext(),
                        Ui.shape(requireContext(), Ui.alpha(textColor, 40), 14), 14));
                if (foldChevron.getParent() == null) {
                    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(28), dp(28));
                    cp.leftMargin = dp(10);
                    cp.gravity = Gravity.CENTER_VERTICAL;
                    ((LinearLayout) titleRow).addView(foldChevron, cp);
                }
            } else {
                // Otherwise the chevron sits at the end of the grip row on a button of its own.
                foldChevron.setColorFilter(Ui.TEXT);
                foldChevron.setPadding(dp(5), dp(5), dp(5), dp(5));
                foldChevron.setBackground(Ui.touch(requireContext(),
                        Ui.shape(requireContext(), Ui.CARD2, 16), 16));
                handle.addView(foldChevron, new FrameLayout.LayoutParams(dp(32), dp(32),
                        Gravity.END | Gravity.CENTER_VERTICAL));
            }
        }
        // The titled shapes keep the grip as a plain ornament; the control has
        // moved into the row.
        boolean embedded = folds && !titleFolds;
        // Handle height is 32 dp with the chevron in the grip, 17 dp with the chevron in the title
        // row, and 5 dp when nothing folds.
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT,
                dp(embedded ? 32 : (folds ? 17 : 5)));
        hp.bottomMargin = dp(embedded ? 6 : (folds ? 5 : 10));
        sheet.addView(handle, hp);

        // Body holding the foldable middle rows, created on first use.
        SheetFold.Body body = null;
        for (int i = 0; i < children.size(); i++) {
            View child = children.get(i);
            // A title row with its own click handler keeps it instead of toggling the fold.
            if (folds && i == 0 && !child.hasOnClickListeners()) {
                child.setOnClickListener(v -> fold.toggle());
            }
            ViewGroup.LayoutParams current = child.getLayoutParams();
            // The child's own LinearLayout params are reused and changed in place.
            LinearLayout.LayoutParams lp = current instanceof LinearLayout.LayoutParams
                    ? (LinearLayout.LayoutParams) current
                    : new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            // An explicit top margin is kept; only a zero one becomes the 8 dp row gap.
            if (i > 0 && lp.topMargin == 0) {
                lp.topMargin = dp(8);
            }
            // All middle rows share one body, in order. With five rows, row 0 and row 4 sit on the
            // sheet and rows 1 to 3 fold.
            if (folds && i > 0 && i < children.size() - 1) {
                if (body == null) {
                    body = fold.body(false);
                    sheet.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                }
                body.addView(child, lp);
            } else {
                sheet.addView(child, lp);
            }
        }
        updateFoldChevron();
        updateInsets();
    }

    /** Folds the sheet for guidance. */
    protected void foldSheetForGuidance() {
        // Stored even without a fold, so the next view is created folded.
        sheetFolded = true;
        if (fold != null) fold.setFolded(true, false);
    }

    private void onSheetSettled(boolean folded, boolean toggled) {
        // Kept across view recreation: a new fold starts in this state.
        sheetFolded = folded;
        if (pendingSheet != null) {
            // setSheet refreshes the chevron and insets itself.
            setSheet(pendingSheet);
        } else {
            updateFoldChevron();
            updateInsets();
        }
        // Refit and announce only when toggled is set.
        if (toggled && sheet != null) {
            if (!cameraFollowsCar()) {
                fitWholeRoute();
            }
            sheet.announceForAccessibility(getString(folded ? R.string.order_sheet_folded
                    : R.string.order_sheet_unfolded));
        }
    }

    /** First non-zero text color found in the view or its descendants, or 0. */
    private static int headingTextColor(View view) {
        // The first TextView found decides, even when a later one has a different color.
        if (view instanceof TextView) {
            return ((TextView) view).getCurrentTextColor();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                int color = headingTextColor(group.getChildAt(i));
                if (color != 0) {
                    return color;
                }
            }
        }
        return 0;
    }

    private void updateFoldChevron() {
        if (foldChevron == null || fold == null) return;
        foldChevron.setRotation(SheetFold.chevronRotation(fold.fraction()));
        foldChevron.setContentDescription(getString(fold.isFolded() ? R.string.order_sheet_unfold
                : R.string.order_sheet_fold));
    }

    /** Hides or shows the map frame, keeping it laid out. */
    protected void setMapHidden(boolean hidden) {
        if (mapFrame != null) {
            // INVISIBLE keeps the frame's size, so the insets and camera layout do not change.
            mapFrame.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (header != null) header.start();
        app.getMainNavigationController().setFullscreen(this, true);
        // Subscribed per start and cancelled in onStop. Only completed results trigger onLocation.
        locationHandler = app.getLocationService().getAnyQualityLocationChangedEvent().NextOnUI(new TaskRunnable<TaskResult<Location>, Void>() {
            @Override
            protected Void run(TaskResult<Location> input) throws Exception {
                if (input.isComplete()) {
                    onLocation();
                }
                return null;
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        if (header != null) header.stop();
        if (locationHandler != null) {
            locationHandler.cancel();
            locationHandler = null;
        }
        // Cancelled requests are dropped so the next start can ask again.
        if (loadingToClient != null) {
            loadingToClient.cancel();
            loadingToClient = null;
        }
        if (loadingRide != null) {
            loadingRide.cancel();
            loadingRide = null;
        }
    }

    @Override
    public void onDestroyView() {
        pins.clear();
        if (fold != null) fold.stop();
        fold = null;
        pendingSheet = null;
        foldChevron = null;
        header = null;
        top = null;
        topExtra = null;
        sheet = null;
        scroll = null;
        root = null;
        mapFrame = null;
        // The new view's map needs a full redraw and fit.
        fitKey = "";
        pinsKey = "";
        rideKey = "";
        toClientKey = "";
        super.onDestroyView();
    }

    @Override
    public void afterInit() {
        if (map == null) return;
        map.setHasRoute(false);
        map.setChromeless(true);
        // Each route takes two map lines, passed in the same way as the outline and line styles in
        // initMap.
        toClient.init(map.addLine(), map.addLine());
        ride.init(map.addLine(), map.addLine());
        // Force a full redraw on the new map.
        fitKey = "";
        pinsKey = "";
        rideKey = "";
        toClientKey = "";
        updateInsets();
        onMapReady();
    }

    @Nullable
    protected Route toClientRoute() {
        if (toClient == null) return null;
        return toClient.getRoute();
    }

    @Nullable
    protected Route rideRoute() {
        if (ride == null) return null;
        return ride.getRoute();
    }

    /** Called once the map is ready. */
    protected void onMapReady() {
    }

    /**
     * Whether the camera tracks the car; when it doesn't, toggling the sheet
     * refits the whole route.
     */
    protected boolean cameraFollowsCar() {
        return false;
    }

    /** Fits the camera to the car, the pickup (unless riding) and the visible stops. */
    private void fitWholeRoute() {
        if (map == null || !map.isReady() || shownOrder == null || root == null) return;
        List<Location> points = new ArrayList<>();
        Location car = driver();
        Location pickup = location(shownOrder.getFrom());
        if (car != null) points.add(car);
        // On the ride the pickup is behind the car, not part of what to frame.
        if (pickup != null && shownLegs != Legs.RIDE) points.add(pickup);
        // A hidden destination does not widen the frame.
        if (!shownOrder.isHiddenDestination() && shownOrder.getTo() != null) {
            for (GeoAddress address : shownOrder.getTo()) {
                Location at = location(address);
                if (at != null) points.add(at);
            }
        }
        // With one point there is nothing to frame.
        if (points.size() < 2) return;
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (Location at : points) {
            bounds.include(new LatLng(at.getLatitude(), at.getLongitude()));
        }
        root.post(() -> {
            if (map != null && map.isReady()) map.fit(bounds.build());
        });
    }

    /** Where the driver is, or null if unknown. */
    @Nullable
    protected Location driver() {
        try {
            return app.getLocationService().getAnyQualityLastLocation();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** The address's coordinates, or null when it has none or they are empty. */
    @Nullable
    protected static Location location(@Nullable GeoAddress address) {
        if (address == null || !address.hasLocation()) return null;
        Location location = address.getLocation();
        // Coordinates that LocationUtils treats as empty count as no location.
        return location == null || LocationUtils.isLocationEmpty(location) ? null : location;
    }

    /**
     * Draws the order's pins and the route legs for the given stage, then fits
     * the camera once per order and stage.
     */
    protected void showOrder(@NonNull Order order, @NonNull Legs legs) {
        if (map == null || !map.isReady() || order == null) return;
        shownOrder = order;
        shownLegs = legs;

        boolean hiddenTo = order.isHiddenDestination();
        boolean routeHidden = order.isHidden(Objects.OrderProperties.ROUTE_ON_MAP);

        Location car = driver();
        Location pickup = location(order.getFrom());
        List<Location> destinations = new ArrayList<>();
        if (!hiddenTo && order.getTo() != null) {
            for (GeoAddress address : order.getTo()) {
                Location at = location(address);
                if (at != null) destinations.add(at);
            }
        }

        // The to-client leg runs car to pickup with the car as anchor. It is drawn only while
        // offering or driving to the client, and only when both points are known.
        boolean haveClientLeg = !routeHidden
                && (legs == Legs.OFFER || legs == Legs.TO_CLIENT) && car != null && pickup != null;
        if (haveClientLeg) {
            buildLeg(true, car, new Location[]{car, pickup});
        } else {
            clearLeg(true);
        }

        // Offer and at-client ride legs start at the pickup with no anchor. During the ride the
        // leg starts at the car, anchored to it. If the car or pickup is unknown, a single
        // destination leaves one stop and the leg is cleared.
        boolean haveRideLeg = !routeHidden && !destinations.isEmpty() && legs != Legs.NONE;
        if (haveRideLeg) {
            List<Location> rideStops = new ArrayList<>();
            if (legs == Legs.RIDE) {
                // While riding the leg starts at the car.
                if (car != null) rideStops.add(car);
            } else if (pickup != null) {
                rideStops.add(pickup);
            }
            rideStops.addAll(destinations);
            if (rideStops.size() > 1) {
                buildLeg(false, legs == Legs.RIDE ? car : null, rideStops.toArray(new Location[0]));
            } else {
                clearLeg(false);
            }
        } else {
            clearLeg(false);
        }

        showPins(order, legs, hiddenTo);

        // For example "42:RIDE". The camera fits once per order and stage, not on every update.
        String fitSignature = order.getId() + ":" + legs;
        if (!fitSignature.equals(fitKey)) {
            List<Location> bounds = new ArrayList<>();
            // At the client the car adds nothing to the frame.
            if (car != null && legs != Legs.AT_CLIENT) {
                bounds.add(car);
            }
            // Once riding the pickup is behind.
            if (pickup != null && legs != Legs.RIDE) {
                bounds.add(pickup);
            }
            // On the way to the client only the pickup matters.
            if (legs != Legs.TO_CLIENT) {
                bounds.addAll(destinations);
            }
            if (bounds.size() > 1) {
                // The key is stored only when a fit is actually scheduled. With fewer than two
                // known points the fit is retried on the next call.
                fitKey = fitSignature;
                LatLngBounds.Builder builder = LatLngBounds.builder();
                for (Location point : bounds) {
                    builder.include(new LatLng(point.getLatitude(), point.getLongitude()));
                }
                // Fit after layout so the insets are current.
                root.post(() -> {
                    if (map != null && map.isReady()) map.fit(builder.build());
                });
            }
        }
    }

    /**
     * Requests a routed leg through the given stops and draws it when it
     * arrives. With an anchor (the moving car) a cached route is trimmed to it
     * instead of being rebuilt, as long as the car is still on it.
     */
    private void buildLeg(boolean toClientLeg, @Nullable Location anchor, @NonNull Location[] stops) {
        MapRoute slot = toClientLeg ? toClient : ride;
        // The key covers the stops; the anchor itself only marks a moving leg.
        StringBuilder signature = new StringBuilder(anchor != null ? "m:" : "");
        for (int i = anchor != null ? 1 : 0; i < stops.length; i++) {
            signature.append(stops[i].getLatitude()).append(',').append(stops[i].getLongitude()).append(';');
        }
        String stopsKey = signature.toString();
        Route current = slot.getRoute();
        // With an anchor, the stops key has no car position in it. This lets the car move without
        // changing the key, while RouteUpdater.update decides whether the cached route still
        // applies from the anchor.
        if (stopsKey.equals(toClientLeg ? toClientKey : rideKey) && current != null
                && (anchor == null || RouteUpdater.update(anchor, current))) {
            // The cached route still fits: redraw it as is.
            slot.setRoute(current);
            return;
        }
        // Only one request per leg is in flight at a time. A call made while it loads is dropped,
        // not queued; the next showOrder tries again.
        if ((toClientLeg ? loadingToClient : loadingRide) != null) return;
        long now = SystemClock.elapsedRealtime();
        long askedAt = toClientLeg ? toClientAskedAt : rideAskedAt;
        Location askedFrom = toClientLeg ? toClientAskedFrom : rideAskedFrom;
        // Repeat requests for the same key are held back while under 15 s old. With a route drawn
        // they are also held back while the car is under 50 m from where it last asked. Example:
        // asked at t=0; at t=10 s skip; at t=20 s with 30 m moved skip; at 60 m fire. With no
        // route drawn only the time limit applies.
        if (stopsKey.equals(toClientLeg ? toClientAskedKey : rideAskedKey)
                && (now - askedAt < REBUILD_MIN_MS
                || (current != null && anchor != null && askedFrom != null
                && LocationUtils.getDistanceInMeters(anchor, askedFrom) < REBUILD_MIN_METERS))) {
            // The same leg was asked for recently or from nearly the same spot.
            return;
        }
        if (toClientLeg) {
            toClientAskedKey = stopsKey;
            toClientAskedAt = now;
            toClientAskedFrom = anchor;
        } else {
            rideAskedKey = stopsKey;
            rideAskedAt = now;
            rideAskedFrom = anchor;
        }
        // Keeps the slot this request fills, chosen when the request was made.
        MapRoute target = slot;
        ITask<Route> task = app.buildRoute(stops).NextOnUI(new TaskRunnable<TaskResult<Route>, Route>() {
            @Override
            protected Route run(TaskResult<Route> input) throws Exception {
                if (toClientLeg) {
                    // The loading slot is freed first, so a failed or empty reply does not block
                    // later requests.
                    loadingToClient = null;
                } else {
                    loadingRide = null;
                }
                // A failed or empty reply leaves the old line and the old key in place.
                if (input.isComplete() && input.getResult() != null
                        && input.getResult().size() > 0 && map != null) {
                    if (toClientLeg) {
                        // The key is recorded only on success, so the cached-route shortcut never
                        // matches a route that did not arrive.
                        toClientKey = stopsKey;
                    } else {
                        rideKey = stopsKey;
                    }
                    target.setRoute(input.getResult());
                    onRoutesChanged();
                }
                return null;
            }
        });
        if (toClientLeg) {
            loadingToClient = task;
        } else {
            loadingRide = task;
        }
    }

    /** Drops a leg's route and forgets its key. */
    private void clearLeg(boolean toClient) {
        MapRoute slot = toClient ? this.toClient : ride;
        if (slot != null && slot.getRoute() != null) {
            slot.setRoute(null);
            onRoutesChanged();
        }
        // Forgetting the key makes the next buildLeg for this leg skip the cached route.
        if (toClient) {
            toClientKey = "";
            if (loadingToClient != null) {
                loadingToClient.cancel();
                loadingToClient = null;
            }
        } else {
            rideKey = "";
            if (loadingRide != null) {
                loadingRide.cancel();
                loadingRide = null;
            }
        }
    }

    /**
     * Places the A pin at the pickup (not while riding), numbered pins at the
     * intermediate stops and B at the last one, unless the destination is
     * hidden. Pins are redrawn only when the addresses or the stage change.
     */
    private void showPins(@NonNull Order order, @NonNull Legs legs, boolean hiddenTo) {
        // Keyed on stage, hidden flag and address names. Coordinates are not part of the key, so a
        // changed position under the same names keeps the old pins.
        StringBuilder signature = new StringBuilder(legs.name()).append(hiddenTo);
        GeoAddress from = order.getFrom();
        if (from != null) signature.append(from.getName());
        if (order.getTo() != null) {
            for (GeoAddress address : order.getTo()) signature.append('|').append(address.getName());
        }
        if (signature.toString().equals(pinsKey)) return;
        pinsKey = signature.toString();
        for (MapPin pin : pins) pin.remove();
        pins.clear();
        if (legs != Legs.RIDE) {
            pin(from, getString(R.string.order_point_a));
        }
        // The last destination is B and earlier ones are numbered from 1. With three stops the
        // labels are "1", "2", "B". A stop without coordinates gets no pin but keeps its number.
        if (!hiddenTo && order.getTo() != null) {
            for (int i = 0; i < order.getTo().size(); i++) {
                boolean last = i == order.getTo().size() - 1;
                pin(order.getTo().get(i), last ? getString(R.string.order_point_b) : String.valueOf(i + 1));
            }
        }
    }

    /** Adds one labelled pin at the address, if it has coordinates. */
    private void pin(@Nullable GeoAddress at, @NonNull String label) {
        Location location = location(at);
        if (location == null) return;
        MapPin pin = map.addPin(new MapPin.Options()
                .at(new LatLng(location.getLatitude(), location.getLongitude()))
                .icon(pinBitmap(label))
                .anchor(0.5f, 0.5f)
                .zIndex(7)
                .title(at.getName()));
        if (pin != null) pins.add(pin);
    }

    /** Draws a round marker with the label in its centre. */
    private Bitmap pinBitmap(@NonNull String label) {
        // 30 dp marker: a white disc, then a colored disc 2.5 dp smaller in radius, leaving a
        // white ring.
        int size = dp(30);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // White ring, coloured fill inside it.
        paint.setColor(Color.WHITE);
        float center = size / 2f;
        canvas.drawCircle(center, center, center, paint);
        paint.setColor(getResources().getColor(R.color.order_marker));
        canvas.drawCircle(center, center, center - dp(2.5f), paint);
        paint.setColor(getResources().getColor(R.color.order_marker_text));
        paint.setTextSize(size * 0.48f);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so this centres the text's glyph box on the circle centre rather
        // than its baseline.
        float baseline = center - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(label, center, baseline, paint);
        return bitmap;
    }

    protected int dp(float value) {
        return Ui.dp(requireContext(), value);
    }

    /** Called on every location update while the screen is started. */
    protected void onLocation() {
    }

    @Override
    public boolean onClick() {
        return false;
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public void onMarkerClick(MapPin pin) {
    }

    @Override
    public void onTrackingClick() {
    }

    @Override
    public void onExternalNavigatorClick() {
    }

    /** Called after a route line was set or cleared. */
    protected void onRoutesChanged() {
    }

    @Override
    public void OnMenuState(boolean isOpen) {
    }
}
