/*
 * Wraps a protobuf markup whose price is either a fixed amount or a percentage of the order's main
 * cost. A missing type defaults to fixed price, and two markups are equal when their ids match.
 */
package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class Markup {

  private final int _id;
  private final String _name;
  private final double _price;
  private final Objects.MarkupType _type;
  private final boolean _noEdit;

  public Markup(Objects.Markup markup) {
    _id = markup.getId();
    _name = markup.getName();
    _price = markup.getPrice();
    if(markup.hasType())
      _type = markup.getType();
    else
      _type = Objects.MarkupType.FixedPrice;
    // A missing noEdit flag reads as false.
    _noEdit = markup.hasNoEdit() && markup.getNoEdit();
  }

  public int getId() {
    return _id;
  }

  public String getName() {
    return _name;
  }

  /**
   * For any type other than FixedPrice, _price is a percentage: a main cost of 500 and _price of
   * 10 give 500 * 0.10 = 50.
   */
  public double getPrice(ActiveOrder order) {
    if(Objects.MarkupType.FixedPrice == _type) {
      return _price;
    }

    return order.getPrices().getMainCost() * (_price / 100.0d);
  }

  public Objects.MarkupType type() {
    return _type;
  }

  public double priceOrPercent() {
    return _price;
  }

  public boolean hasNoEdit() {
    return _noEdit;
  }

  @Override
  public boolean equals(Object o) {
    if(this == o)
      return true;
    if(!(o instanceof Markup))
      return false;

    Markup m = (Markup) o;
    return _id == m._id;
  }

  @Override
  public int hashCode() {
    return _id;
  }
}
