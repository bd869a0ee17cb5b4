/*
 * Holds one taximeter sample that never changes after construction: a location that may be null,
 * the milliseconds since the previous sample, an order state id, a waiting flag and a wall-clock
 * time. TaximeterParams creates points from live updates, from store keys or from protobuf
 * messages, and turns them back into messages with saveToState.
 */
package rf.taxisoft.driver.android_base.core.taximeter;

import android.location.Location;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.utils.LocationUtils;

public class WayPoint {
  /**
   * Milliseconds since the previous point, as computed by TaximeterParams.update.
   */
  private final int _time;
  private final Location _location;
  private final int _orderState;
  private final boolean _isWait;
  private final DateTime _dateTime;

  public WayPoint(final Location location, final int time, final int orderState, final boolean isWait, final DateTime dateTime) {
    this._time = time;
    this._location = location;
    this._orderState = orderState;
    this._isWait = isWait;
    this._dateTime = dateTime;
  }

  /**
   * A message without a location gives a null location; the datetime is read as UTC milliseconds.
   */
  public WayPoint(final Objects.WayPoint wp) {
    this._time = wp.getTime();
    if(wp.hasLocation())
      this._location = LocationUtils.convertMessagesLocationToLocation(wp.getLocation());
    else
      this._location = null;
    this._orderState = wp.getState();
    this._isWait = wp.getIsWait();
    this._dateTime = new DateTime(wp.getDatetime(), DateTimeZone.UTC);
  }

  public int getTime() { return _time; }

  public Location getLocation() { return _location; }

  public int getOrderStateId() { return _orderState; }

  public boolean isWait() { return _isWait; }

  public DateTime getDateTime() { return _dateTime; }

  /**
   * The location is left out when null, which the message constructor turns back into null; the
   * datetime is written as UTC milliseconds, so a round trip keeps the same instant.
   */
  public Objects.WayPoint saveToState() {
    final Objects.WayPoint.Builder b = Objects.WayPoint.newBuilder();
    b
      .setTime(_time)
      .setState(_orderState)
      .setIsWait(_isWait)
      .setDatetime(_dateTime.toDateTime(DateTimeZone.UTC).getMillis())
    ;
    if(_location != null)
      b.setLocation(LocationUtils.convertLocationToMessagesLocation(_location));
    return b.build();
  }
}
