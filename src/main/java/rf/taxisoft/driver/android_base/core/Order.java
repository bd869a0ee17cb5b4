/*
 * Driver-side model of a taxi order, built from a protobuf message, with rate and zone looked up
 * through the core. Optional message fields are copied only when present; otherwise the field
 * keeps null, zero or its initializer. The type is a bit set read through OrderTypes. equals and
 * hashCode compare the message-derived data. loadFromOrder uses equals to decide whether a newer
 * copy of the same order changes anything before copying every field over.
 */
package rf.taxisoft.driver.android_base.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class Order {

    /**
     * Kept apart from the order data: it is not read from the message, not compared by equals or
     * hashCode, and not copied by loadFromOrder.
     */
    private long _newness;
    public void setNewness(long newness) {
        _newness = newness;
    }
    public long getNewness() {return _newness;}

	protected int _id;
    protected int _type;
    protected int _rateId;
    protected Rate _rate;
    protected GeoAddress _from;
    protected List<GeoAddress> _to;
    protected String _comment;
    protected DateTime _time;
    protected int _zoneId;
    protected GeoZone _zone;
    protected double _price = 0;

    protected String _clientName;
    protected String _clientPhone;
    protected String _clientPhoto;
    protected String _clientRating;
    protected int _clientId;

    protected DateTime _arrivalTime;

    private Objects.PayType _payType;
    private Objects.CalcType _tariffType;
    /**
     * The message constructor always assigns this, possibly as an empty list; the null checks
     * below cover the initializer.
     */
    private List<Objects.OrderProperties> _hiddenProperties = null;

    /**
     * Null means the message carried no promo price, unlike _price, which falls back to 0.
     */
    private Double _pricePromo = null;
    private int _cityId = 0;

    /**
     * _id must be set before loadFromOrder, which refuses a source with a different id. Every
     * other field is still at its default, so if the source equals such a bare order, nothing is
     * copied, not even the fields equals ignores. _newness is never copied.
     */
    protected Order(Order order) {
        _id = order._id;
        loadFromOrder(order);
    }
	
	public Order(Objects.Order order, TaxiCore core) {
		_id = order.getId();
        _type = order.getType();

        _rateId = order.getRateId();
        // Resolved through the core at construction time; later changes in the core do not reach
        // this field.
        _rate = core.getRateById(_rateId);

        if(order.hasFrom()) {
            _from = new GeoAddress(order.getFrom());
        }

        // Unlike _from, the destination list is always created, and it is empty when the message
        // has no destinations.
        _to = new ArrayList<>(order.getToCount());
        for (Objects.Address to : order.getToList())
            _to.add(new GeoAddress(to));

        if(order.hasComment()) {
            _comment = order.getComment();
        }

        if(order.hasPrice()) {
            _price = order.getPrice();
        }

        if(order.hasTime()) {
            // The message time is in seconds; multiplying by 1000L in long arithmetic gives
            // milliseconds for Date, so 1500 becomes 1500000.
            _time = new DateTime(new Date(order.getTime() *1000L));
        }

        if(order.hasZoneId()) {
            _zoneId = order.getZoneId();
            // A zone id of 0 or less is kept, but no zone is looked up, so getZone returns null.
            if(_zoneId>0) {
                _zone = core.getZoneById(_zoneId);
            }
        }

        if(order.hasClient()) {
            Objects.ClientInfo client =order.getClient();
            if(client.hasId()) {
                _clientId = client.getId();
            }

            if(client.hasName()) {
                _clientName = client.getName();
            }

            if(client.hasPhone()) {
                _clientPhone = client.getPhone();
            }

            if(client.hasAvatar()) {
                _clientPhoto = client.getAvatar();
            }

            if(client.hasRate()) {
                _clientRating = client.getRate();
            }
        }

        if(order.hasArrivalTime()) {
            _arrivalTime =  new DateTime(new Date(order.getArrivalTime() *1000L));
        }

        if(order.hasPayType()) _payType = order.getPayType();
        if(order.hasTariffType()) _tariffType = order.getTariffType();

        // A repeated protobuf field, so this is an empty list rather than null when absent.
        _hiddenProperties = order.getHiddenPropertiesList();
        if(order.hasPricePromo()) _pricePromo = order.getPricePromo();

        if(order.hasZoneCityId()) _cityId = order.getZoneCityId();
	}
	
	public int getId() {
		return _id;
	}
	public int getType() {
		return _type;
	}

    public int getZoneId() {return _zoneId;}
	public Rate getRate() {
		return  _rate;
	}
	public GeoAddress getFrom() {
		return _from;
	}
	public List<GeoAddress> getTo() {
		return _to;
	}
	public String getComment() {
		return _comment;
	}
	public double getPrice() {
		return _price;
	}
	public DateTime getTime() {return _time;}
    public GeoZone getZone() {return _zone;}

    public String getClientName() {
        return _clientName;
    }
    public String getClientPhone() {
        return _clientPhone;
    }
    public int getClientId() {return _clientId;}

    /**
     * A client with no id, or id 0, counts as no client even if a name or phone was set.
     */
    public boolean hasClient() {
        return _clientId != 0;
    }
    public String getAvatar() {
        return _clientPhoto;
    }

    public boolean isFree() {
        return OrderTypes.isFree(_type);
    }
    public boolean isMy() {
        return OrderTypes.isMy(_type);
    }
	public boolean isPreliminary() {
        return OrderTypes.isPreliminary(_type);
    }
    public boolean isMyPreliminary() {return OrderTypes.isMyPreliminary(_type); }
    public boolean isFreePreliminary() {return OrderTypes.isFreePreliminary(_type);}
    public boolean isCashless() {return  OrderTypes.isCashless(_type);}

    public Objects.PayType payType() {return  _payType;}
    public Objects.CalcType tariffType() { return  _tariffType;}

    public boolean hasArrivalTime() {
        return _arrivalTime != null;
    }

    public DateTime getArrivalTime() {
        return _arrivalTime;
    }

    /**
     * Joins destination names with newlines, so two addresses named A and B give "A\nB". With no
     * destinations, the given default is returned unchanged.
     */
    public String formatToAddresses(final String defaultAddresses) {
        if (!hasToAddresses())
            return defaultAddresses;

        StringBuilder sb = new StringBuilder();
        for (GeoAddress address: _to) {
            if (sb.length() > 0)
                sb.append("\n");

            sb.append(address.getName());
        }
        return sb.toString();
    }

    public boolean hasToAddresses() {
        return _to != null && !_to.isEmpty();
    }

    public boolean isHiddenDestination() {
        return _hiddenProperties != null && _hiddenProperties.contains(Objects.OrderProperties.DESTINATION);
    }

    public boolean isHiddenPrice() {
        return _hiddenProperties != null && _hiddenProperties.contains(Objects.OrderProperties.PRICE);
    }

    /**
     * PRICE and DESTINATION go through their dedicated checks; any other property uses the same
     * list lookup.
     */
    public boolean isHidden(Objects.OrderProperties orderProperty) {
        if (orderProperty == Objects.OrderProperties.PRICE)
            return isHiddenPrice();

        if (orderProperty == Objects.OrderProperties.DESTINATION)
            return isHiddenDestination();

        return _hiddenProperties != null && _hiddenProperties.contains(orderProperty);
    }

    public String getClientRating() {
        return _clientRating;
    }

    public Double pricePromo() {return _pricePromo;}
    public int cityId() {return  _cityId;}

    /**
     * Ignores _newness, _rate, _zone, _clientPhoto and _clientRating.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Order)) return false;

        Order order = (Order) o;

        if (_id != order._id) return false;
        if (Double.compare(order._price, _price) != 0) return false;
        if (_rateId != order._rateId) return false;
        if (_type != order._type) return false;
        if (_zoneId != order._zoneId) return false;
        if (_comment != null ? !_comment.equals(order._comment) : order._comment != null)
            return false;
        if (_from != null ? !_from.equals(order._from) : order._from != null) return false;
        if (_time != null ? !_time.equals(order._time) : order._time != null) return false;
        if (_to != null ? !_to.equals(order._to) : order._to != null) return false;
        if (_clientId != order._clientId) return false;
        if (_clientName != null ? !_clientName.equals(order._clientName) : order._clientName != null)
            return false;
        if (_clientPhone != null ? !_clientPhone.equals(order._clientPhone) : order._clientPhone != null)
            return false;
        if (_arrivalTime != null ? !_arrivalTime.equals(order._arrivalTime) : order._arrivalTime != null)
            return false;
        if (_payType != null ? !_payType.equals(order._payType) : order._payType != null)
            return false;
        if (_tariffType != null ? !_tariffType.equals(order._tariffType) : order._tariffType != null)
            return false;
        if (_pricePromo != null ? !_pricePromo.equals(order._pricePromo) : order._pricePromo != null)
            return false;
        if (_hiddenProperties != null ? !_hiddenProperties.equals(order._hiddenProperties) : order._hiddenProperties != null)
            return false;

        return _cityId == order._cityId;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = _id;
        result = 31 * result + _type;
        result = 31 * result + _rateId;
        result = 31 * result + _zoneId;
        result = 31 * result + (_from != null ? _from.hashCode() : 0);
        result = 31 * result + (_to != null ? _to.hashCode() : 0);
        result = 31 * result + (_comment != null ? _comment.hashCode() : 0);
        temp = Double.doubleToLongBits(_price);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (_time != null ? _time.hashCode() : 0);
        result = 31 * result + (_clientName != null ? _clientName.hashCode() : 0);
        result = 31 * result + (_clientPhone != null ? _clientPhone.hashCode() : 0);
        result = 31 * result + _clientId;
        result = 31 * result + (_arrivalTime != null ? _arrivalTime.hashCode() : 0);
        result = 31 * result + ( _payType != null ? _payType.hashCode() : 0);
        result = 31 * result + ( _tariffType != null ? _tariffType.hashCode() : 0);
        result = 31 * result + (_hiddenProperties != null ? _hiddenProperties.hashCode() : 0);
        result = 31 * result + (_pricePromo != null ? _pricePromo.hashCode() : 0);
        result = 31 * result + _cityId;
        return result;
    }

    /**
     * Returns false, copying nothing, for null, a different id, or an equal order. Otherwise it
     * copies every field, including the rate, zone, photo and rating that equals ignores, and
     * returns true, meaning the compared data differed. References are shared rather than
     * duplicated, so the destination and hidden property lists become the source's list objects.
     */
    protected boolean loadFromOrder(Order order) {
        if(order==null || getId() != order.getId())
            return  false;

        if(equals(order))
            return false;

        _type = order._type;
        _rateId = order._rateId;
        _zoneId = order._zoneId;
        _from = order._from;
        _to = order._to;
        _comment = order._comment;
        _price = order._price;
        _time = order._time;
        _zone = order._zone;
        _rate = order._rate;
        _clientName = order._clientName;
        _clientPhone = order._clientPhone;
        _clientPhoto = order._clientPhoto;
        _clientRating = order._clientRating;
        _clientId = order._clientId;
        _arrivalTime = order._arrivalTime;
        _payType = order._payType;
        _tariffType = order._tariffType;
        _hiddenProperties = order._hiddenProperties;
        _pricePromo = order._pricePromo;
        _cityId = order._cityId;

        return true;
    }
}
