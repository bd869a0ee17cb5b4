/*
 * Shows a MapLibre map for the client code and keeps the app's pins, live markers and lines in
 * GeoJSON sources that it rebuilds whenever they change. create loads the provider's style and
 * only then builds the surface, whose constructor adds the offline raster, line and pin layers in
 * drawing order. Pin and Line setters only set dirty flags through changed(); one posted flush()
 * per main-loop turn rebuilds the feature lists and pushes them to the sources. Icon bitmaps are
 * registered once as style images and reference-counted by use() and release(). init must run
 * first, because its HTTP interceptor serves the offline tile URL that addOfflineLayer puts into
 * the style.
 */
package rf.taxisoft.driver.android_base.controls.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.maps.UiSettings;
import org.maplibre.android.module.http.HttpRequestUtil;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.TileSet;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

import rf.taxisoft.driver.android_base.controls.MapStyle;
import rf.taxisoft.driver.android_base.controls.UiLanguage;
import rf.taxisoft.driver.android_base.offline.OfflineMap;

/** Карта MapLibre для двух источников: OpenFreeMap и Yandex.
 *
 * <p>Пины, живые маркеры и линии лежат в GeoJSON-источниках; битмап иконки уезжает в стиль один раз,
 * а поворот, прозрачность и смещение задаются полями фичи. Поверх основной карты может лежать
 * растр из закачанных офлайн-тайлов. */
public final class MapLibreSurface implements MapSurface {

  /** Получает поверхность, когда стиль загружен. */
  public interface Ready { void ready(MapLibreSurface surface); }

  private static final String DAY = "https://tiles.openfreemap.org/styles/liberty";
  private static final String NIGHT = "https://tiles.openfreemap.org/styles/dark";
  private static final String ATTRIBUTION = "© OpenFreeMap © OpenMapTiles © OpenStreetMap";
  /**
   * No request for this host goes out to the network: the interceptor installed in init answers it
   * from the downloaded tiles.
   */
  private static final String OFFLINE_HOST = "offline-map.local";

  /** Запасной стиль из одного фона, если основной не загрузился. */
  private static final String EMPTY =
      "{\"version\":8,\"sources\":{},\"layers\":[{\"id\":\"bg\",\"type\":\"background\","
      + "\"paint\":{\"background-color\":\"%s\"}}]}";
  /** Растровые тайлы Яндекса поверх светлого фона. */
  private static final String YANDEX =
      "{\"version\":8,\"sources\":{\"yandex\":{\"type\":\"raster\",\"tileSize\":256,\"maxzoom\":20,"
      + "\"tiles\":[\"https://tiles.api-maps.yandex.ru/v1/tiles/?apikey=%s&lang=%s&x={x}&y={y}&z={z}&l=map"
      + "&scale=2&projection=web_mercator&maptype=driving\"]}},"
      + "\"layers\":[{\"id\":\"bg\",\"type\":\"background\",\"paint\":{\"background-color\":\"#f2efe9\"}},"
      + "{\"id\":\"yandex\",\"type\":\"raster\",\"source\":\"yandex\"}]}";

  /**
   * Each name is used as both a source id and a layer id; the two pin sources also get "-flat" and
   * "-up" layers, for example "app-pins-flat".
   */
  private static final String OFFLINE = "app-offline";
  private static final String LINES = "app-lines";
  private static final String PINS = "app-pins";
  private static final String LIVE = "app-live";

  private final Context context;
  private final String provider;
  private final MapLibreMap map;
  private final Style style;
  private final boolean night;
  /**
   * Every flush and every deferred image removal is posted here, so they run on the main thread
   * after the current call finishes.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<Pin> pins = new ArrayList<>();
  private final List<Line> lines = new ArrayList<>();
  /** Одинаковые битмапы иконок уезжают в стиль один раз. */
  private final Map<Bitmap, String> images = new IdentityHashMap<>();
  /**
   * Counts how many pins use each image name; when a count reaches zero, release() removes the
   * image.
   */
  private final Map<String, Integer> imageUses = new HashMap<>();
  private final float density;

  private MapSurface.Listener listener;
  /**
   * Dirty flags set by changed() and cleared by flush(), one per source, so a flush rebuilds only
   * the collections that changed.
   */
  private boolean linesDirty;
  private boolean pinsDirty;
  private boolean liveDirty;
  private boolean flushPosted;
  /**
   * One counter numbers both pins and image names ("pin0", "pin1"…), so no value is ever handed
   * out twice.
   */
  private int nextId;
  /** Входит в url офлайн-тайлов, чтобы после смены пакета MapLibre запросил их заново. */
  private int offlineVersion;

  /**
   * Layers are added bottom to top: labels are localized first, while the style still holds only
   * its own layers; then come the offline raster, lines, pins and live markers, so live markers
   * draw above everything else.
   */
  private MapLibreSurface(Context context, String provider, MapLibreMap map, Style style, boolean night) {
    this.context = context;
    this.provider = provider;
    this.map = map;
    this.style = style;
    this.night = night;
    density = context.getResources().getDisplayMetrics().density;
    localizeLabels();
    addOfflineLayer();

    style.addSource(new GeoJsonSource(LINES));
    // Colour, width and sort order come from each feature's "color", "w" and "z" properties, which
    // flush() fills from the Line objects.
    style.addLayer(new LineLayer(LINES, LINES).withProperties(
        PropertyFactory.lineColor(Expression.toColor(Expression.get("color"))),
        PropertyFactory.lineWidth(Expression.get("w")),
        PropertyFactory.lineSortKey(Expression.get("z")),
        PropertyFactory.lineJoin("round"),
        PropertyFactory.lineCap("round")));
    addPinLayers(PINS);
    addPinLayers(LIVE);

    UiSettings ui = map.getUiSettings();
    ui.setLogoEnabled(false);
    ui.setAttributionEnabled(false);
    ui.setCompassEnabled(false);
    // Only user gestures call onGesture; camera moves started by moveTo, animateTo or fit do not.
    map.addOnCameraMoveStartedListener(reason -> {
      if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE && listener != null) {
        listener.onGesture();
      }
    });
    map.addOnCameraMoveListener(() -> { if (listener != null) listener.onMove(); });
    map.addOnCameraIdleListener(() -> { if (listener != null) listener.onIdle(); });
    // Returning true consumes every click, whether or not a pin or the listener handled it.
    map.addOnMapClickListener(point -> {
      Pin pin = pinAt(map.getProjection().toScreenLocation(point));
      if (pin == null) {
        if (listener != null) listener.onMapClick();
      } else if (listener == null || !listener.onPinClick(pin)) {
        // Нажатие никто не обработал — показываем подпись пина.
        if (pin.title != null) Toast.makeText(context, pin.title, Toast.LENGTH_SHORT).show();
      }
      return true;
    });
  }

  /** Поднимает MapLibre и подменяет его HTTP-клиент: запросы к офлайн-хосту отдаются из закачанных тайлов. */
  public static void init(Context context) {
    Context app = context.getApplicationContext();
    // Because MapLibre requires getInstance before any MapView is used, this method has to run
    // before create.
    MapLibre.getInstance(app);
    // Сеть считается доступной всегда.
    MapLibre.setConnected(true);
    // Requests to any other host go through chain.proceed unchanged; only the offline host is
    // answered locally.
    HttpRequestUtil.setOkHttpClient(
        new OkHttpClient.Builder().addInterceptor(chain -> {
          Request request = chain.request();
          if (!OFFLINE_HOST.equals(request.url().host())) return chain.proceed(request);
          return offlineTile(app, request);
        }).build());
  }

  /** Отдаёт закачанный тайл или 404, если его нет. */
  private static Response offlineTile(Context context, Request request) {
    // The path has the form /{z}/{x}/{y}, so segment 0 is z, and x and y are passed first in
    // tile()'s argument order.
    List<String> path = request.url().pathSegments();
    byte[] png = null;
    try {
      // A short path or a non-numeric segment throws here; the catch below turns that into a 404
      // with png still null.
      png = OfflineMap.get(context).tile(
          Integer.parseInt(path.get(1)), Integer.parseInt(path.get(2)), Integer.parseInt(path.get(0)),
          "1".equals(request.url().queryParameter("night")));
    } catch (RuntimeException ignored) {
      // Неверный путь — ниже ответим 404.
    }
    // The no-store header keeps the HTTP layer from storing these responses, so changing the
    // offlineVersion in the URL is what forces a fresh request.
    Response.Builder response = new Response.Builder()
        .request(request)
        .protocol(Protocol.HTTP_1_1)
        .header("Cache-Control", "no-store");
    // A 404 with an empty body also covers tiles that were never downloaded, so MapLibre just
    // shows the layers beneath.
    if (png == null) {
      return response.code(404).message("No tile").body(ResponseBody.create(new byte[0], null)).build();
    }
    return response.code(200).message("OK")
        .body(ResponseBody.create(png, MediaType.get("image/png")))
        .build();
  }

  /** Загружает стиль выбранного провайдера и отдаёт поверхность, когда он готов. */
  public static void create(Context context, MapView view, MapLibreMap map, String provider, Ready ready) {
    boolean night = MapStyle.night(context);
    // A one-element array lets the lambda set the flag; it stops a second style load, such as the
    // fallback after a late failure, from building a second surface.
    boolean[] ok = {false};
    Style.OnStyleLoaded loaded = style -> {
      if (ok[0]) return;
      ok[0] = true;
      ready.ready(new MapLibreSurface(context, provider, map, style, night));
    };

    if ("yandex".equals(provider)) {
      String lang = UiLanguage.locale(context).getLanguage();
      // For example "uk" gives "uk_UA"; any language other than ru or uk gets "en_US".
      String yaLang = "ru".equals(lang) ? "ru_RU" : "uk".equals(lang) ? "uk_UA" : "en_US";
      // The "yandex" style is built from inline JSON and registers no failure fallback, so only
      // the other providers get the empty background.
      map.setStyle(new Style.Builder().fromJson(
          String.format(Locale.ROOT, YANDEX, "", yaLang)), loaded);
      return;
    }

    // Если стиль не загрузился, показываем пустой фон.
    view.addOnDidFailLoadingMapListener(message -> {
      // The fallback is skipped once a style has loaded, because ok[0] is then true.
      if (!ok[0]) map.setStyle(new Style.Builder().fromJson(String.format(Locale.ROOT, EMPTY,
          night ? "#1d1f24" : "#f2efe9")), loaded);
    });
    // NIGHT or DAY is chosen from the same night flag that is passed to the surface and used for
    // the offline tile URL.
    map.setStyle(new Style.Builder().fromUri(night ? NIGHT : DAY), loaded);
  }

  /** Подписи берутся на языке интерфейса, а где его нет — общее имя. */
  private void localizeLabels() {
    // For UI language "de" this reads "name:de" and falls back to "name" for features that lack
    // it.
    Expression label = Expression.coalesce(
        Expression.get("name:" + UiLanguage.locale(context).getLanguage()),
        Expression.get("name"));
    for (Layer layer : style.getLayers()) {
      if (!(layer instanceof SymbolLayer)) continue;
      SymbolLayer symbols = (SymbolLayer) layer;
      Expression text = symbols.getTextField().getExpression();
      // Only symbol layers whose text expression mentions "name" are rewritten; a null expression
      // means the text field is not an expression, and the layer is left as it is.
      if (text != null && text.toString().contains("name")) {
        symbols.setProperties(PropertyFactory.textField(label));
      }
    }
  }

  /** Офлайн-растр ложится под линии, если они уже есть, иначе поверх слоёв стиля. */
  private void addOfflineLayer() {
    // The layer has to go before its source, because a source that a layer still uses cannot be
    // removed.
    if (style.getLayer(OFFLINE) != null) style.removeLayer(OFFLINE);
    if (style.getSource(OFFLINE) != null) style.removeSource(OFFLINE);

    // The night flag and offlineVersion become query parameters; offlineTile reads "night", and a
    // new "v" makes MapLibre see new tile URLs.
    TileSet tiles = new TileSet("2.2.0", "http://" + OFFLINE_HOST
        + "/{z}/{x}/{y}?night=" + (night ? 1 : 0) + "&v=" + offlineVersion);
    // The offline layer requests tiles only between zoom 11 and 19.
    tiles.setMinZoom(11f);
    tiles.setMaxZoom(19f);
    style.addSource(new RasterSource(OFFLINE, tiles, 256));
    // Тайлы появляются без плавного проявления.
    RasterLayer layer = new RasterLayer(OFFLINE, OFFLINE).withProperties(
        PropertyFactory.rasterFadeDuration(0f));
    // In the constructor the lines layer does not exist yet, so the raster goes on top of the
    // style and the app layers are stacked above it; on later rebuilds it goes right under the
    // lines.
    if (style.getLayer(LINES) != null) style.addLayerBelow(layer, LINES); else style.addLayer(layer);
  }

  /** Два слоя на источник: плоские иконки выравниваются по карте, остальные — по экрану. */
  private void addPinLayers(String source) {
    style.addSource(new GeoJsonSource(source));
    // Features whose "flat" property is true go to the "-flat" layer, which rotates and tilts with
    // the map; all the others stay upright on screen.
    Expression flat = Expression.eq(Expression.get("flat"), Expression.literal(true));
    style.addLayer(pinLayer(source + "-flat", source).withFilter(flat).withProperties(
        PropertyFactory.iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP),
        PropertyFactory.iconPitchAlignment(Property.ICON_PITCH_ALIGNMENT_MAP)));
    style.addLayer(pinLayer(source + "-up", source).withFilter(Expression.not(flat)).withProperties(
        PropertyFactory.iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_VIEWPORT),
        PropertyFactory.iconPitchAlignment(Property.ICON_PITCH_ALIGNMENT_VIEWPORT)));
  }

  /**
   * All icon properties are read from feature properties written in send(), so one layer can draw
   * any number of different pins.
   */
  private static SymbolLayer pinLayer(String id, String source) {
    return new SymbolLayer(id, source).withProperties(
        PropertyFactory.iconImage(Expression.get("icon")),
        PropertyFactory.iconRotate(Expression.get("rot")),
        PropertyFactory.iconOpacity(Expression.get("alpha")),
        // Смещение от якоря иконки считается в send().
        PropertyFactory.iconOffset(Expression.get("offset")),
        PropertyFactory.symbolSortKey(Expression.get("z")),
        // Иконки не скрываются при наложении.
        PropertyFactory.iconAllowOverlap(true),
        PropertyFactory.iconIgnorePlacement(true));
  }

  /** Ищет пин под точкой экрана; из нескольких берёт верхний по zIndex. */
  private Pin pinAt(android.graphics.PointF screen) {
    Pin best = null;
    // Hits from all four pin layers are matched by the "id" property to the pins list, which holds
    // both ordinary and live pins.
    List<Feature> hits = map.queryRenderedFeatures(screen,
        PINS + "-flat", PINS + "-up", LIVE + "-flat", LIVE + "-up");
    for (Feature feature : hits) {
      if (!feature.hasProperty("id")) continue;
      int id = feature.getNumberProperty("id").intValue();
      // Only a strictly higher zIndex replaces the current best, so among equal zIndex values the
      // first hit in query order wins.
      for (Pin pin : pins) if (pin.id == id && (best == null || pin.zIndex > best.zIndex)) best = pin;
    }
    return best;
  }

  /** Изменения копятся и уходят в источники одним flush в главном потоке. */
  private void changed(boolean live, boolean line) {
    // Line changes take priority over the live flag; a pin change marks either the live source or
    // the ordinary pin source.
    if (line) linesDirty = true; else if (live) liveDirty = true; else pinsDirty = true;
    if (flushPosted) return;
    flushPosted = true;
    // Many setter calls in one main-loop turn cost a single flush, because later calls see
    // flushPosted and return.
    main.post(this::flush);
  }

  private void flush() {
    // The flag is cleared first, so a change made while flushing posts a new flush instead of
    // being lost.
    flushPosted = false;
    if (pinsDirty) { pinsDirty = false; send(PINS, false); }
    if (liveDirty) { liveDirty = false; send(LIVE, true); }
    if (linesDirty) {
      linesDirty = false;
      List<Feature> features = new ArrayList<>();
      for (Line line : lines) {
        if (!line.visible || line.points.size() < 2) continue;
        List<Point> coords = new ArrayList<>(line.points.size());
        for (LatLng p : line.points) coords.add(Point.fromLngLat(p.longitude, p.latitude));
        Feature feature = Feature.fromGeometry(LineString.fromLngLats(coords));
        feature.addStringProperty("color", rgba(line.color));
        feature.addNumberProperty("w", line.width / density);
        feature.addNumberProperty("z", line.zIndex);
        features.add(feature);
      }
      // The source is updated only while the style is fully loaded; the dirty flag has already
      // been cleared either way.
      GeoJsonSource src = style.isFullyLoaded() ? (GeoJsonSource) style.getSource(LINES) : null;
      if (src != null) src.setGeoJson(FeatureCollection.fromFeatures(features));
    }
  }

  private void send(String source, boolean live) {
    List<Feature> features = new ArrayList<>();
    for (Pin pin : pins) {
      // Pins are filtered by the live flag, so each source gets only its own pins; hidden pins and
      // pins without an icon are left out entirely.
      if (pin.live != live || !pin.visible || pin.image == null) continue;
      Feature feature = Feature.fromGeometry(Point.fromLngLat(pin.at.longitude, pin.at.latitude));
      feature.addNumberProperty("id", pin.id);
      feature.addStringProperty("icon", pin.image);
      feature.addNumberProperty("rot", pin.rotation);
      feature.addNumberProperty("alpha", pin.alpha);
      feature.addNumberProperty("z", pin.zIndex);
      feature.addBooleanProperty("flat", pin.flat);
      JsonArray offset = new JsonArray();
      // The icon is drawn centred on the point, so it is shifted by the anchor's distance from the
      // centre; for a 96×96 px bitmap at density 3 with anchor (0.5, 1.0) the offset is [0, -16].
      offset.add((0.5f - pin.anchorU) * pin.width / density);
      offset.add((0.5f - pin.anchorV) * pin.height / density);
      feature.addProperty("offset", offset);
      features.add(feature);
    }
    GeoJsonSource src = style.isFullyLoaded() ? (GeoJsonSource) style.getSource(source) : null;
    if (src != null) src.setGeoJson(FeatureCollection.fromFeatures(features));
  }

  private static String rgba(int color) {
    // For example 0x80FF0000 becomes "rgba(255,0,0,0.502)", because alpha is 128/255.
    return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)",
        Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
  }

  /**
   * Keyed by identity: two different Bitmap objects with the same pixels get separate style
   * images.
   */
  private String use(Bitmap bitmap) {
    String name = images.get(bitmap);
    if (name == null) {
      name = "pin" + (nextId++);
      images.put(bitmap, name);
      style.addImage(name, bitmap);
    }
    Integer count = imageUses.get(name);
    imageUses.put(name, count == null ? 1 : count + 1);
    return name;
  }

  /** Когда спрайт больше никем не используется, он удаляется из стиля. */
  private void release(String name) {
    if (name == null) return;
    Integer count = imageUses.get(name);
    // While other pins still use the image, only the count goes down.
    if (count != null && count > 1) { imageUses.put(name, count - 1); return; }
    imageUses.remove(name);
    // A reverse scan finds the bitmap by its name, so a later use() of that bitmap registers a new
    // name.
    Bitmap bitmap = null;
    for (Map.Entry<Bitmap, String> e : images.entrySet()) {
      if (e.getValue().equals(name)) bitmap = e.getKey();
    }
    if (bitmap != null) images.remove(bitmap);
    // Removal is posted to the main thread and skipped if the name is back in use or the style is
    // not fully loaded.
    main.post(() -> {
      if (imageUses.containsKey(name) || !style.isFullyLoaded()) return;
      style.removeImage(name);
    });
  }

  @Override public String provider() { return provider; }

  @Override public void setListener(MapSurface.Listener listener) { this.listener = listener; }

  @Override public MapPin addPin(MapPin.Options o) {
    Pin pin = new Pin(nextId++, o);
    pins.add(pin);
    // Pin's constructor stores no image, so a pin without an icon is never sent until setIcon is
    // called.
    if (o.icon != null) pin.setIcon(o.icon);
    changed(pin.live, false);
    return pin;
  }

  @Override public MapLine addLine(MapLine.Options o) {
    Line line = new Line(o);
    lines.add(line);
    changed(false, true);
    return line;
  }

  @Override public void clear() {
    // A copy is iterated because Pin.remove() deletes itself from pins; each pin releases its
    // image and marks its own source.
    for (Pin pin : new ArrayList<>(pins)) pin.remove();
    lines.clear();
    changed(false, true);
  }

  @Override public LatLng target() {
    org.maplibre.android.geometry.LatLng location = map.getCameraPosition().target;
    // If the camera has no target yet, this returns 0,0 instead of null.
    return location == null ? new LatLng(0, 0) : new LatLng(location.getLatitude(), location.getLongitude());
  }
  @Override public float bearing() { return (float) map.getCameraPosition().bearing; }

  private static org.maplibre.android.geometry.LatLng ml(LatLng p) {
    return new org.maplibre.android.geometry.LatLng(p.latitude, p.longitude);
  }

  /** Зум в масштабе Google Maps переводится в масштаб MapLibre. */
  private static double zoom(float gmsZoom) { return gmsZoom - 1d; }

  @Override public void moveTo(LatLng at, float zoom) {
    // The GMS zoom is lowered by one, so a requested 15 becomes MapLibre zoom 14.
    map.moveCamera(CameraUpdateFactory.newLatLngZoom(ml(at), zoom(zoom)));
  }

  @Override public void animateTo(LatLng at, float zoom, float tilt, float bearing, int ms) {
    CameraPosition camera = new CameraPosition.Builder()
        .target(ml(at)).zoom(zoom(zoom)).tilt(tilt).bearing(bearing).build();
    // With ms of zero or less, the animation uses MapLibre's default duration.
    if (ms > 0) map.animateCamera(CameraUpdateFactory.newCameraPosition(camera), ms);
    else map.animateCamera(CameraUpdateFactory.newCameraPosition(camera));
  }

  @Override public void fit(LatLngBounds bounds, int padding, boolean animate) {
    org.maplibre.android.geometry.LatLngBounds ml;
    try {
      // If building the bounds throws, the camera moves to the centre at GMS zoom 15, which is
      // MapLibre zoom 14.
      ml = new org.maplibre.android.geometry.LatLngBounds.Builder()
          .include(ml(bounds.southwest)).include(ml(bounds.northeast)).build();
    } catch (RuntimeException e) {
      // Границы не построились — просто встаём на центр.
      moveTo(bounds.getCenter(), 15f);
      return;
    }
    if (animate) map.animateCamera(CameraUpdateFactory.newLatLngBounds(ml, padding));
    else map.moveCamera(CameraUpdateFactory.newLatLngBounds(ml, padding));
  }

  @Override public android.graphics.Point toScreen(LatLng at) {
    PointF point = map.getProjection().toScreenLocation(ml(at));
    // Screen coordinates are rounded to whole pixels.
    return new android.graphics.Point(Math.round(point.x), Math.round(point.y));
  }

  /**
   * Only top and bottom padding are set; left and right are always zero.
   */
  @Override public void setPadding(int top, int bottom) { map.setPadding(0, top, 0, bottom); }

  @Override public String attribution() {
    return "yandex".equals(provider) ? "© Яндекс Карты" : ATTRIBUTION;
  }

  @Override public boolean hasLogo() { return false; }

  /** Пересоздаёт офлайн-слой с новой версией в url тайлов. */
  @Override public void offlineChanged() {
    // Without a fully loaded style nothing changes, and the version is not bumped either.
    if (!style.isFullyLoaded()) return;
    offlineVersion++;
    addOfflineLayer();
  }

  /** После уничтожения слушатель и отложенные flush больше не вызываются. */
  @Override public void destroy() {
    listener = null;
    // Removing every pending message also drops queued flushes and image removals.
    main.removeCallbacksAndMessages(null);
  }

  /**
   * A marker that is drawn only as a feature in the PINS or LIVE source; every setter marks its
   * source dirty and leaves drawing to flush().
   */
  private final class Pin implements MapPin {
    final int id;
    LatLng at;
    String image;
    /**
     * The size of the current bitmap in pixels, which send() uses for the anchor offset.
     */
    int width;
    int height;
    // После remove() иконка больше не ставится.
    boolean removed;
    final float anchorU;
    final float anchorV;
    final boolean flat;
    final boolean live;
    float rotation;
    float zIndex;
    float alpha;
    boolean visible;
    Object tag;
    String title;

    /**
     * The live flag is final, so a pin stays in the source it was created for.
     */
    Pin(int id, Options o) {
      this.id = id;
      at = o.at;
      anchorU = o.anchorU;
      anchorV = o.anchorV;
      flat = o.flat;
      live = o.live;
      rotation = o.rotation;
      zIndex = o.zIndex;
      alpha = o.alpha;
      visible = o.visible;
      title = o.title;
    }

    @Override public LatLng getPosition() { return at; }
    @Override public void setPosition(LatLng value) { at = value; changed(live, false); }

    @Override public void setIcon(Bitmap bitmap) {
      if (removed || bitmap == null) return;
      String old = image;
      // The new name is taken before the old one is released, so setting the same bitmap again
      // moves its count 1→2→1 and the style image stays.
      image = use(bitmap);
      width = bitmap.getWidth();
      height = bitmap.getHeight();
      release(old);
      changed(live, false);
    }

    @Override public void setRotation(float value) {
      // Rotation and visibility mark the source only when the value actually changes; position and
      // alpha mark it on every call.
      if (rotation != value) { rotation = value; changed(live, false); }
    }

    @Override public void setVisible(boolean value) {
      if (visible != value) { visible = value; changed(live, false); }
    }

    @Override public boolean isVisible() { return visible; }

    @Override public void setAlpha(float value) { alpha = value; changed(live, false); }

    @Override public void setTag(Object value) { tag = value; }

    @Override public Object getTag() { return tag; }

    /**
     * The removed flag makes a second call a no-op, so the image count drops only once and setIcon
     * can no longer attach a bitmap.
     */
    @Override public void remove() {
      if (removed) return;
      removed = true;
      pins.remove(this);
      release(image);
      image = null;
      changed(live, false);
    }
  }

  /**
   * A polyline kept only in the lines list; every setter rebuilds the whole lines source on the
   * next flush.
   */
  private final class Line implements MapLine {
    List<LatLng> points;
    int color;
    float width;
    float zIndex;
    boolean visible;

    Line(Options o) {
      // The points are copied on construction, in getPoints and in setPoints, so the caller's list
      // and this line never share storage.
      points = new ArrayList<>(o.points);
      color = o.color;
      width = o.width;
      zIndex = o.zIndex;
      visible = o.visible;
    }

    @Override public List<LatLng> getPoints() { return new ArrayList<>(points); }
    @Override public void setPoints(List<LatLng> value) {
      // A null list becomes empty, and flush() skips any line with fewer than two points.
      points = value == null ? new ArrayList<>() : new ArrayList<>(value);
      changed(false, true);
    }
    @Override public int getColor() { return color; }
    @Override public void setColor(int value) { color = value; changed(false, true); }
    @Override public void setWidth(float value) { width = value; changed(false, true); }
    @Override public void setZIndex(float value) { zIndex = value; changed(false, true); }
    @Override public void setVisible(boolean value) { visible = value; changed(false, true); }
    @Override public boolean isVisible() { return visible; }
    /**
     * If the line is no longer in the list, this still schedules a rebuild of the lines source.
     */
    @Override public void remove() { lines.remove(this); changed(false, true); }
  }
}
