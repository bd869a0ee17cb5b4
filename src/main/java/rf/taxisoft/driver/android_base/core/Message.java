/*
 * Holds a message with optional id, title and date, built directly or from a protobuf message
 * whose missing optional fields keep their defaults.
 */
package rf.taxisoft.driver.android_base.core;

import org.joda.time.DateTime;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class Message {

  private int _id = 0;
  private String _title;
  private String _text;
  private DateTime _date;

  public Message(String title, DateTime date, String text) {
    _title = title;
    _date = date;
    _text = text;
  }

  public Message(Objects.Message m) {
    if(m.hasId())
      _id = m.getId();

    if(m.hasTitle())
      _title = m.getTitle();

    _text = m.getText();

    // The timestamp is in seconds; multiplying by 1000L gives milliseconds in long arithmetic, so
    // 90 becomes 90000.
    if(m.hasTimestamp())
      _date = new DateTime(m.getTimestamp() * 1000L);
  }

  public int getId() {
    return _id;
  }

  public String getTitle() {
    return _title;
  }

  public String getText() {
    return _text;
  }

  public DateTime getDate() {
    return _date;
  }

  public boolean hasTitle() {
    return _title != null && !_title.isEmpty();
  }
}
