/*
 * Records a taxi trip as a list of way points, together with the applied markups, the origin price
 * and the waiting state. Each update() call appends one point holding the latest location, the
 * milliseconds since the previous point, the order state and the wait flag. While waiting,
 * update() can end the wait once speed or distance from the wait start passes the company limits.
 * save/load write and read everything in an IStore under numbered keys, and
 * saveState/commitSaveState build a protobuf message of the points not yet posted. load and
 * updateState skip incoming data whose revision is lower than the one held, except a message
 * revision of -1.
 */
package rf.taxisoft.driver.android_base.core.taximeter;

import android.location.Location;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import rf.taxisoft.driver.android_base.core.LocationService;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.Markup;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.Rate;
import rf.taxisoft.driver.android_base.core.StaticConfig;
import rf.taxisoft.driver.android_base.core.TaxiCore;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.store.IStore;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;

public class TaximeterParams implements ITaximeterParams {
  private final static Logger LOGGER = Logger.getForCurrentClass();

  /**
   * Store keys; the %d formats take a markup or point index, so point i keeps its five fields
   * under keys ending in i.
   */
  private final static String KEY_REVISION = "KEY_REVISION";
  private final static String KEY_SAVE_TIME = "KEY_SAVE_TIME";
  private final static String KEY_ORIGIN_PRICE = "KEY_ORIGIN_PRICE";
  private final static String KEY_WAIT_START_LOCATION = "KEY_WAIT_START_LOCATION";
  private final static String KEY_IS_WAITING = "KEY_IS_WAITING";
  private final static String KEY_MARKUP_COUNT = "KEY_MARKUP_COUNT";
  private final static String KEY_LAST_POST_POINT = "KEY_LAST_POST_POINT";
  private final static String KEY_WP_COUNT = "KEY_MP_COUNT";
  private final static String KEY_MARKUP_I_FORMAT = "KEY_MARKUP_%d";
  private final static String KEY_WP_TIME_I_FORMAT = "KEY_MP_TIME_%d";
  private final static String KEY_WP_LOCATION_I_FORMAT = "KEY_MP_LOCATION_%d";
  private final static String KEY_WP_DATETIME_I_FORMAT = "KEY_MP_DATETIME_%d";
  private final static String KEY_WP_STATE_I_FORMAT = "KEY_MP_STATE_%d";
  private final static String KEY_WP_WAIT_I_FORMAT = "KEY_MP_WAIT_%d";

  private final static int CACHED_VALUE_DISABLED = 0;
  /**
   * Marks a stop-wait limit that has not yet been read from the company settings.
   */
  private final static int CACHED_VALUE_RECALC = -1;

  /**
   * Carries the point count captured in saveState over to commitSaveState, so the posted index
   * moves only when the caller commits.
   */
  public static class Metadata implements IMetadata {
    private int _startIndex = 0;

    @Override
    public void putStartIndex(int i) {
      _startIndex = i;
    }

    @Override
    public int getStartIndex() {
      return _startIndex;
    }
  }

  private final TaxiCore _core;
  /**
   * Bumped by every save and taken over from load or updateState; compared against incoming
   * revisions to drop older data.
   */
  private int _revision = 0;
  private double _originPrice = 0.;

  private final LocationService _locationService;

  /**
   * List positions are the point ids used by processPoints, the store key indices and the protobuf
   * startFrom offset.
   */
  private List<WayPoint> _wayPoints = new LinkedList<>();
  /**
   * elapsedRealtime of the last recorded point, the base for the next point's time delta.
   */
  private long _lastTime;
  private SparseArray<Markup> _appliedMarkups = new SparseArray<>();
  private boolean _isWaiting;
  private Location _waitStartLocation;
  /**
   * Index of the first point not yet included in a committed saveState.
   */
  private int _lastPostPoint = 0;
  /**
   * Set when updateState swaps in a new list; the next save then rewrites every stored point,
   * because the old stored indices no longer match.
   */
  private boolean _wayPointsReplaced = false;
  private int _cachedStopWaitDistance = CACHED_VALUE_RECALC;
  private int _cachedStopWaitSpeed = CACHED_VALUE_RECALC;


  public TaximeterParams(final TaxiCore core) {
    this._core = core;
    _locationService = core.getLocationService();
    _lastTime = SystemClock.elapsedRealtime();
  }

  @Override
  public synchronized void setOriginPrice(final double p) { _originPrice = p; }

  @Override
  public synchronized double getOriginPrice() { return _originPrice; }

  @Override
  public int getRevision() { return _revision; }

  /**
   * Markups are keyed by id, so adding a second markup with the same id replaces the first.
   */
  @Override
  public synchronized boolean isMarkupApplied(final Markup markup) { return _appliedMarkups.get(markup.getId()) != null; }

  @Override
  public synchronized void addMarkup(final Markup markup) { _appliedMarkups.put(markup.getId(), markup); }

  @Override
  public synchronized void removeMarkup(final Markup markup) { _appliedMarkups.remove(markup.getId());  }

  @Override
  public synchronized SparseArray<Markup> getAppliedMarkups() {
    // Returns a new array, so callers cannot change the held set; the Markup objects themselves
    // are shared.
    final SparseArray<Markup> res = new SparseArray<>(_appliedMarkups.size());
    for(int i = 0; i < _appliedMarkups.size(); i++)
      res.put(_appliedMarkups.valueAt(i).getId(), _appliedMarkups.valueAt(i));
    return res;
  }

  @Override
  public synchronized boolean isWaiting() { return _isWaiting; }

  @Override
  public synchronized void startWait(final OrderState orderState) {
    // A repeated startWait neither moves the wait start nor adds a point.
    if(_isWaiting) return;
    _isWaiting = true;
    // May be null without a fix yet; update then takes the first location it gets as the wait
    // start.
    _waitStartLocation = _locationService.getLastLocation();
    // Records a point flagged as waiting, marking the wait start.
    update(orderState);
  }

  @Override
  public synchronized void stopWait(final OrderState orderState) {
    if(!_isWaiting) return;
    _isWaiting = false;
    // Records a point flagged as not waiting, marking the wait end.
    update(orderState);
  }

  @Override
  public synchronized void update(final OrderState orderState) {
    final Location curLocation = _locationService.getLastLocation();

    if(_isWaiting && curLocation != null) {
      if (_waitStartLocation == null) {
        _waitStartLocation = curLocation;
      } else {
        // The speed check runs before the distance check, and a limit of 0 turns its check off.
        // Example: limit 5 m/s and a fix reporting 6 m/s ends the wait.
        if (getStopWaitSpeed() != 0 && curLocation.hasSpeed() && curLocation.getSpeed() > getStopWaitSpeed()) {
          // stopWait clears the flag and calls update, which records the point, so returning here
          // avoids a second point.
          stopWait(orderState);
          return;
        } else if (getStopWaitDistance() != 0 && _waitStartLocation != null) {
          // Example: a 50 m limit and a driver now 60 m from the wait start ends the wait.
          if (LocationUtils.getDistanceInMeters(_waitStartLocation, curLocation) > getStopWaitDistance()) {
            stopWait(orderState);
            return;
          }
        }
      }
    }

    // Milliseconds since the previous point; the first point after construction counts from the
    // constructor.
    final int dt = (int)(SystemClock.elapsedRealtime() - _lastTime);
    _lastTime = SystemClock.elapsedRealtime();
    // A point is stored even without a location, so elapsed time keeps adding up while there is no
    // fix.
    _wayPoints.add(new WayPoint(curLocation, dt, orderState.getId(), _isWaiting, DateTime.now()));
  }

  @Override
  public synchronized <T> int processPoints(final int fromId, final T params, final IWayPointProcessor<T> processor)
      throws ProcessorParamsLostException {
    // A negative fromId starts at 0, and one above the list size makes listIterator throw. The
    // returned size can be passed back as fromId to visit only newer points.
    final ListIterator<WayPoint> it = _wayPoints.listIterator(Math.max(0, fromId));
    while(it.hasNext()) processor.process(it.next(), params);
    return _wayPoints.size();
  }

  @Override
  public synchronized <T> void processMarkups(final int fromId, final T params, final IMarkupProcessor<T> processor) {
    // prepare runs even when nothing follows; fromId is a position in the id-sorted SparseArray,
    // not a markup id.
    processor.prepare();
    for(int i = Math.max(0, fromId); i < _appliedMarkups.size(); i++)
      processor.process(_appliedMarkups.valueAt(i), params);
  }

  @Override
  public synchronized void save(final rf.taxisoft.driver.android_base.core.store.IStore store) {
    // The revision is bumped before it is written, so each save carries a higher revision than the
    // last.
    store.putInt(KEY_REVISION, ++_revision);
    store.putLong(KEY_SAVE_TIME, System.currentTimeMillis());

    store.putDouble(KEY_ORIGIN_PRICE, _originPrice);

    store.putBool(KEY_IS_WAITING, _isWaiting);
    // Written even when not waiting; load reads it back only if the wait flag is set.
    store.putString(KEY_WAIT_START_LOCATION, LocationUtils.LocationToString(_waitStartLocation));
    store.putInt(KEY_LAST_POST_POINT, _lastPostPoint);

    store.putInt(KEY_MARKUP_COUNT, _appliedMarkups.size());
    for(int i = 0; i < _appliedMarkups.size(); i++) {
      // Only ids are stored; load resolves them against the Rate.
      store.putInt(String.format(KEY_MARKUP_I_FORMAT, i), _appliedMarkups.valueAt(i).getId());
    }

    // only way points not yet in the store are written
    // A replaced list is written in full.
    int startId = _wayPointsReplaced ? 0 : store.getInt(KEY_WP_COUNT, 0);
    // Example: the store holds 10 points and the list has 14, so indices 10 to 13 are written and
    // the count becomes 14.
    _wayPointsReplaced = false;
    store.putInt(KEY_WP_COUNT, _wayPoints.size());
    final ListIterator<WayPoint> it = _wayPoints.listIterator(startId);
    while(it.hasNext()) {
      final WayPoint wp = it.next();
      store.putInt(String.format(KEY_WP_TIME_I_FORMAT, startId), wp.getTime());
      store.putString(String.format(KEY_WP_LOCATION_I_FORMAT, startId), LocationUtils.LocationToString(wp.getLocation()));
      store.putInt(String.format(KEY_WP_STATE_I_FORMAT, startId), wp.getOrderStateId());
      store.putBool(String.format(KEY_WP_WAIT_I_FORMAT, startId), wp.isWait());
      // Stored as UTC milliseconds so that load can rebuild the same instant.
      store.putLong(String.format(KEY_WP_DATETIME_I_FORMAT, startId), wp.getDateTime().toDateTime(DateTimeZone.UTC).getMillis());
      startId++;
    }
  }

  @Override
  public synchronized void load(final IStore store, final Rate rate) {
    final int revision = store.getInt(KEY_REVISION, 0);
    // A stored revision equal to the held one still loads; only a lower one skips the whole load.
    if(_revision > revision) return; else _revision = revision;

    // With no save time, the default makes curTime > saveTime false below, so no elapsed time is
    // carried over.
    final long saveTime = store.getLong(KEY_SAVE_TIME, Long.MAX_VALUE);

    _originPrice = store.getDouble(KEY_ORIGIN_PRICE, 0.0);

    _lastPostPoint = store.getInt(KEY_LAST_POST_POINT, 0);

    _isWaiting = store.getBool(KEY_IS_WAITING, false);
    // When not waiting, the previous wait start location is kept.
    if(_isWaiting) _waitStartLocation = LocationUtils.parseFromString(store.getString(KEY_WAIT_START_LOCATION, null));

    final int count = store.getInt(KEY_MARKUP_COUNT, 0);
    for(int i = 0; i < count; i++) {
      final int mId = store.getInt(String.format(KEY_MARKUP_I_FORMAT, i), 0);
      if (mId != 0) {
        // Loaded markups are merged into the current set rather than replacing it, and ids already
        // present are skipped.
        if (_appliedMarkups.get(mId) == null) {
          if (rate != null) {
            final Markup m = rate.getMarkupById(mId);
            if (m != null) {
              _appliedMarkups.put(m.getId(), m);
            } else {
              LOGGER.warning("load markup not found mId=%d", mId);
            }
          } else {
            LOGGER.warning("load rate not present");
          }
        }
      }
    }

    final int wp_count = store.getInt(KEY_WP_COUNT, 0);
    // Points are fully replaced; a missing key gives a null location, a time of 0 or false.
    _wayPoints.clear();
    for(int i = 0; i < wp_count; i++) {
      _wayPoints.add(new WayPoint(
          LocationUtils.parseFromString(store.getString(String.format(KEY_WP_LOCATION_I_FORMAT, i), null)),
          store.getInt(String.format(KEY_WP_TIME_I_FORMAT, i), 0),
          store.getInt(String.format(KEY_WP_STATE_I_FORMAT, i), 0),
          store.getBool(String.format(KEY_WP_WAIT_I_FORMAT, i), false),
          new DateTime(store.getLong(String.format(KEY_WP_DATETIME_I_FORMAT, i), 0L), org.joda.time.DateTimeZone.UTC)
      ));
    }

    // time since saving counts only if the state was saved less than an hour ago
    final long curTime = System.currentTimeMillis();
    final long dt = curTime - saveTime;
    // Example: a save 10 minutes old within the limit moves _lastTime back 600000 ms, so the next
    // point's delta includes the time since saving; otherwise the delta starts from now.
    if(curTime > saveTime && dt < StaticConfig.TAXIMETER_MAX_TIME_DIFF_WHEN_LOAD_MILISEC)
      _lastTime = SystemClock.elapsedRealtime() - dt;
    else
      _lastTime = SystemClock.elapsedRealtime() - 0;
  }

  @Override
  public synchronized Objects.TaximeterState saveState(final IPrice price, final IMetadata metadata) {
    final Objects.TaximeterState.Builder stateBuilder = Objects.TaximeterState.newBuilder();
    // The current revision is sent without being bumped.
    stateBuilder.setRevision(_revision);

    stateBuilder.setOriginPrice(_originPrice);

    // Without a price, only the revision, origin price, markups and points are sent.
    if(price != null) {
      LOGGER.debug(price.log());

      stateBuilder.setTotalSecsBeforeRide(price.getTotalTimeBeforeRide());
      stateBuilder.setTotalSecsAfterRide(price.getTotalTimeAfterRide());

      stateBuilder.setWaitSecsBeforeRide(price.getWaitBeforeRide());
      stateBuilder.setWaitSecsAfterRide(price.getWaitAfterRide());

      stateBuilder.setTotalMetersBeforeRide(price.getTotalPathBeforeRide());
      stateBuilder.setTotalMetersAfterRide(price.getTotalPathAfterRide());

      stateBuilder.setTotalStopsCountAfterRide(price.getStopCountAfterRide());

      stateBuilder.setMetersInCity(price.getPathInCity());

      stateBuilder.setMetersOutOfCity(price.getPathOutOfCity());

      stateBuilder.setPileupTime(price.getPileupTime());
    }

    for(int i = 0; i < _appliedMarkups.size(); i++) {
      stateBuilder.addAppliedMarkupIds(_appliedMarkups.valueAt(i).getId());
    }

    final Objects.WayPointsPart.Builder wayPointsBuilder = stateBuilder.getWayPointsBuilder();
    // Only points from _lastPostPoint on are added; startFrom tells the receiver where they sit in
    // the full list.
    final ListIterator<WayPoint> it = _wayPoints.listIterator(_lastPostPoint);
    while(it.hasNext()) {
      wayPointsBuilder.addPoints(it.next().saveToState());
    }
    wayPointsBuilder.setStartFrom(_lastPostPoint);

    // The size is captured now, so points added before the commit are sent again by the next
    // saveState.
    if(metadata != null) metadata.putStartIndex(_wayPoints.size());

    return stateBuilder.build();
  }

  @Override
  public synchronized void commitSaveState(final IMetadata metadata) {
    if(metadata == null) return;
    // With null metadata nothing moves, and the same points are sent again next time.
    _lastPostPoint = metadata.getStartIndex();
  }

  @Override
  public synchronized void updateState(final Objects.TaximeterState state, final Rate rate) {
    // A revision of -1 skips the check and keeps the held revision; it is also the only case that
    // resets the markups from the message.
    if(-1. != state.getRevision() && _revision > state.getRevision()) return;

    if(-1. != state.getRevision()) _revision = state.getRevision();

    if(state.hasOriginPrice()) _originPrice = state.getOriginPrice();

    if(-1. == state.getRevision()) {
      _appliedMarkups.clear();
      // Ids the Rate does not know are dropped with a warning, so the applied set can be smaller
      // than the message list.
      for (final int mId : state.getAppliedMarkupIdsList()) {
        if (_appliedMarkups.get(mId) == null) {
          if (rate != null) {
            final Markup m = rate.getMarkupById(mId);
            if (m != null) {
              _appliedMarkups.put(m.getId(), m);
            } else {
              LOGGER.warning("updateState markup not found mId=%d", mId);
            }
          } else {
            LOGGER.warning("updateState rate not present");
          }
        }
      }
    }

    // Only a message starting from 0 replaces the points; partial lists are ignored. Setting
    // _lastPostPoint to the new size keeps these points from being sent back.
    if(state.hasWayPoints() && state.getWayPoints().getStartFrom() == 0) {
      _wayPoints.clear();
      for(final Objects.WayPoint wp : state.getWayPoints().getPointsList())
        _wayPoints.add(new WayPoint(wp));
      _lastPostPoint = _wayPoints.size();
      _wayPointsReplaced = true;
    }
  }

  private int getStopWaitSpeed() {
    // Without company settings it returns 0, turning the check off, and leaves the cache unset so
    // later calls try again; once read, the value is kept for the object's lifetime.
    if(CACHED_VALUE_RECALC != _cachedStopWaitSpeed) return _cachedStopWaitSpeed;
    if(!_core.getCompanySettings().hasValue()) return 0;
    _cachedStopWaitSpeed = _core.getCompanySettings().getValue().stopWaitBySpeedMS();
    return _cachedStopWaitSpeed;
  }

  private int getStopWaitDistance() {
    // Caches the same way as getStopWaitSpeed.
    if(CACHED_VALUE_RECALC != _cachedStopWaitDistance) return _cachedStopWaitDistance;
    if(!_core.getCompanySettings().hasValue()) return 0;
    _cachedStopWaitDistance = _core.getCompanySettings().getValue().stopWaitByMoveDistanceM();
    return _cachedStopWaitDistance;
  }
}
