/*
 * Tracks the device position from the GPS provider, with the network provider as a coarser second
 * source, and publishes it through three events. The constructor calls init, which registers a
 * network listener first and then this object for GPS. GPS fixes go through setLocation, which
 * moves the state between search, fixed and error, optionally runs the fix through a
 * LocationFilter and timestamps it. Network fixes only go through setPassiveLocation. Readers get
 * copies of the stored Location objects, and the state, last fixes and update time are guarded by
 * this object's monitor.
 */
package rf.taxisoft.driver.android_base.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;

import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.tasks.Event;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.utils.DriveMotion;
import rf.taxisoft.driver.android_base.core.utils.LocationFilter;
import rf.taxisoft.driver.android_base.core.utils.LocationFreshness;

public class LocationService implements LocationListener {
  private static final Logger logger = Logger.getForCurrentClass();

  private static final String USED_PROVIDER = LocationManager.GPS_PROVIDER;
  private static final long MIN_TIME_FOR_GPS_UPDATE = 1000;
  private static final float MIN_DISTANCE_FOR_GPS_UPDATE = 0;

  private static final String PASSIVE_PROVIDER = LocationManager.NETWORK_PROVIDER;
  // Maximum age of a fix (ms) before getLastLocation(true) treats it as stale
  private static final long LOCATION_UPDATE_MAX_TIME = 30000;

  /**
   * Values carried by the state-changed event; STATE_ERROR goes with a code in _lastError.
   */
  public static final int STATE_SEARCH = 0;
  public static final int STATE_FIXED = 1;
  public static final int STATE_ERROR = -1;

  private static final int ERROR_NO_ERROR = 0;
  private static final int ERROR_LOCATION_SERVICE_NOT_PRESENT = 1;
  private static final int ERROR_REQUIRED_PROVIDER_DISABLED = 2;
  private static final int ERROR_TEMPORARILY_UNAVAILABLE = 3;
  private static final int ERROR_PERMISSION = 100;
  private static final int ERROR_OUT_OF_SERVICE = 3;

  private static final int NUMBER_OF_SATTELITES_FOR_FIX = 4;

  private final Context _context;
  private final LocationManager _manager;
  private int _state = STATE_SEARCH;
  private int _lastError = ERROR_NO_ERROR;
  /**
   * Last GPS fix after filtering; null until the first fix arrives.
   */
  private Location _lastLocation;
  /**
   * Last fix from the network provider, kept even while GPS is fresher.
   */
  private Location _lastAnyQualityLocation;
  /**
   * elapsedRealtime in ms when _lastLocation was stored, read by the staleness check.
   */
  private long _lastLocationUpdateTime;

  private Event<Integer> _stateChangedEvent = new Event<>(true);
  private Event<Location> _locationChangedEvent = new Event<>(true);
  private Event<Location> _locationAnyQualityChangedEvent = new Event<>(true);

  /**
   * Optional; while null, GPS fixes are stored unchanged.
   */
  private LocationFilter _filter;

  public LocationService(final Context context) {
    _context = context;
    _manager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
    if(_manager == null)
      setError(ERROR_LOCATION_SERVICE_NOT_PRESENT);
    init();
  }

  public void setLocationFilter(LocationFilter filter) {
    _filter = filter;
  }

  public ITask<Integer> getOnStateChangedEvent() {
    return _stateChangedEvent;
  }

  public ITask<Location> getLocationChangedEvent() {
    return _locationChangedEvent;
  }

  public ITask<Location> getAnyQualityLocationChangedEvent() {
    return _locationAnyQualityChangedEvent;
  }

  /**
   * Reports whether GPS is enabled in system settings, not whether the hardware exists.
   */
  public boolean isProviderPresent() {
    return _manager.isProviderEnabled(USED_PROVIDER);
  }

  public synchronized int getState() {
    return _state;
  }

  public Location getLastLocation() {
    return getLastLocation(true);
  }

  /**
   * Copies the fix reference and its time under the lock, then checks age outside it. With
   * checkTime, a fix stored more than 30000 ms ago yields null: stored at 100000 ms and read at
   * 131000 ms gives age 31000, so null. Otherwise a copy is returned, so callers cannot change the
   * stored fix.
   */
  public Location getLastLocation(boolean checkTime) {
    Location l, loc;
    long time;

    synchronized(this) {
      l = loc = _lastLocation;
      time = _lastLocationUpdateTime;
    }

    if(l == null)
      return null;

    // проверяем на устаревание
    if(checkTime && (SystemClock.elapsedRealtime() - time > LOCATION_UPDATE_MAX_TIME))
      loc = null;
    else
      loc = new Location(l);

    return loc;
  }

  /**
   * Picks between the GPS and network fixes by their elapsed-realtime nanosecond timestamps,
   * passing -1 for a missing fix, and lets LocationFreshness.preferGps decide; the chosen fix is
   * copied.
   */
  public synchronized Location getAnyQualityLastLocation() {
    long gpsNs = _lastLocation == null ? -1L : _lastLocation.getElapsedRealtimeNanos();
    long any = _lastAnyQualityLocation == null ? -1L : _lastAnyQualityLocation.getElapsedRealtimeNanos();
    long nowNs = SystemClock.elapsedRealtimeNanos();

    Location l = LocationFreshness.preferGps(gpsNs, any, nowNs)
        ? _lastLocation
        : _lastAnyQualityLocation;
    return l == null ? null : new Location(l);
  }

  /**
   * Returns early when the state is unchanged, so listeners only see transitions. Any non-error
   * state clears _lastError. The event is raised outside this block's lock.
   */
  private void setState(int state) {
    synchronized (this) {
      if(_state == state)
        return;
      _state = state;
      if(_state != STATE_ERROR)
        _lastError = ERROR_NO_ERROR;
    }

    _stateChangedEvent.raise(state);
  }

  /**
   * _lastError is written after setState, because setState clears it for non-error states; when
   * the state is already error, only the code changes.
   */
  private void setError(int error) {
    logger.debug("setError %d", error);
    setState(STATE_ERROR);
    _lastError = error;
  }

  /**
   * Network registration runs first; its failures are only logged, while GPS permission or
   * provider problems set the error state.
   */
  private void init() {
    initPassive();
    initUsed();
  }

  /**
   * Without fine location permission the state becomes error and no GPS updates are requested.
   * Updates are requested every 1000 ms with no distance threshold before checking that GPS is
   * enabled, so this listener stays registered for onProviderEnabled even when GPS is off. When
   * GPS is enabled, the last known GPS fix, which may be null, seeds setLocation.
   */
  private void initUsed() {
    if(ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED) {
      setError(ERROR_PERMISSION);
      return;
    }

    _manager.requestLocationUpdates(USED_PROVIDER, MIN_TIME_FOR_GPS_UPDATE,
        MIN_DISTANCE_FOR_GPS_UPDATE, this);

    if(!isProviderPresent()) {
      setError(ERROR_REQUIRED_PROVIDER_DISABLED);
      return;
    }

    Location lastLoc = _manager.getLastKnownLocation(USED_PROVIDER);
    setLocation(lastLoc);
  }

  /**
   * Missing coarse permission only logs an error and leaves the network feed off. The anonymous
   * listener forwards fixes to setPassiveLocation and ignores provider events. Any exception from
   * registration or the last-known lookup is logged and swallowed.
   */
  private void initPassive() {
    // noinspection ResourceType
    if(ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED) {
      logger.error("Access coarse location error");
      return;
    }

    try {
      LocationListener _passiveListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
          setPassiveLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int state, Bundle extras) {

        }
      };
      _manager.requestLocationUpdates(PASSIVE_PROVIDER, 1000L, 0.0f, _passiveListener);

      Location loc = _manager.getLastKnownLocation(PASSIVE_PROVIDER);

      setPassiveLocation(loc);
    }
    catch (Exception e) {
      logger.error(e, "initPassive");
    }
  }

  /**
   * A null fix moves FIXED back to SEARCH but leaves ERROR as it is, and raises the location event
   * with null while keeping _lastLocation. A real fix sets FIXED, passes the raw location to
   * DriveMotion, then stores the filtered one and raises both events with it.
   */
  private synchronized void setLocation(Location location) {
    if(location == null) {
      if(getState() == STATE_FIXED)
        setState(STATE_SEARCH);
      _locationChangedEvent.raise(null);
    }
    else {
      setState(STATE_FIXED);
      DriveMotion.onLocation(location);
      if(_filter != null)
        _lastLocation = _filter.process(location);
      else
        _lastLocation = location;
      _lastLocationUpdateTime = SystemClock.elapsedRealtime();
      _locationChangedEvent.raise(_lastLocation);
      _locationAnyQualityChangedEvent.raise(_lastLocation);
    }
  }

  /**
   * Always stores the network fix, even null, but raises the any-quality event only when
   * LocationFreshness.isGpsFresh reports the last GPS fix as not fresh, with -1 meaning there is
   * no GPS fix.
   */
  private synchronized void setPassiveLocation(Location location) {
    _lastAnyQualityLocation = location;

    long gpsNs = _lastLocation == null ? -1L : _lastLocation.getElapsedRealtimeNanos();
    long nowNs = SystemClock.elapsedRealtimeNanos();
    if(!LocationFreshness.isGpsFresh(gpsNs, nowNs))
      _locationAnyQualityChangedEvent.raise(location);
  }

  @Override
  public void onLocationChanged(Location location) {
    setLocation(location);
  }

  /**
   * Only GPS status counts. OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE both set the
   * temporarily-unavailable error. AVAILABLE only logs the extras bundle and does not leave the
   * error state.
   */
  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    if(!USED_PROVIDER.equals(provider))
      return;

    switch (status) {
      case LocationProvider.OUT_OF_SERVICE:
      case LocationProvider.TEMPORARILY_UNAVAILABLE:
        setError(ERROR_TEMPORARILY_UNAVAILABLE);
        break;
      case LocationProvider.AVAILABLE:
        if(extras == null) {
          break;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Contain %d Pairs", extras.keySet().size()));

        for(String k : extras.keySet()) {
          Object o = extras.get(k);
          sb.append("\n\r");
          sb.append(String.format("Key: %s ValueType: %s Value: ", k,
              (o == null) ? "NULL" : o.getClass().getCanonicalName()));
          sb.append(o);
        }
        logger.debug("onStatusChanged bundle: %s", sb.toString());
        break;
      default:
        break;
    }

  }

  /**
   * Re-enabling GPS returns to SEARCH; FIXED follows with the next fix.
   */
  @Override
  public void onProviderEnabled(String provider) {
    if(!USED_PROVIDER.equals(provider))
      return;

    setState(STATE_SEARCH);
  }

  @Override
  public void onProviderDisabled(String provider) {
    if(!USED_PROVIDER.equals(provider))
      return;

    setError(ERROR_REQUIRED_PROVIDER_DISABLED);
  }

}
