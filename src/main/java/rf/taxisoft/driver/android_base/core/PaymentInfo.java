/*
 * Holds card payment details for one order and turns them into the protobuf PaymentInfo message;
 * the setters fill fields one at a time, and valid() tells whether the required ones are present.
 */
package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class PaymentInfo {

    private final int _orderId;
    private String _number;
    private double _amount;
    private int _created;
    private String _approval;
    private String _pan;

    public PaymentInfo(int orderId) {
        this._orderId = orderId;
    }

    public int getOrderId() {
        return _orderId;
    }

    public void setNumber(String _number) {
        this._number = _number;
    }

    public void setAmount(double _amount) {
        this._amount = _amount;
    }

    public void setCreated(int _created) {
        this._created = _created;
    }

    public void setApproval(String _approval) {
        this._approval = _approval;
    }

    public void setPan(String pan) {
        this._pan = pan;
    }

    /**
     * Requires a non-empty number and a non-zero amount and created value; approval and pan are
     * optional.
     */
    public boolean valid() {
        return (null != _number && !_number.isEmpty() && 0 != _amount && 0 != _created);
    }

    /**
     * Number, amount and created are always copied, so valid() should hold first; approval and pan
     * are set only when non-null.
     */
    public Objects.PaymentInfo makeObjects() {
        Objects.PaymentInfo.Builder builder = Objects.PaymentInfo.newBuilder();
        builder.setNumber(_number);
        builder.setAmount(_amount);
        builder.setCreated(_created);
        if (null != _approval) {
            builder.setApproval(_approval);
        }
        if (null != _pan) {
            builder.setPan(_pan);
        }
        return builder.build();
    }
}
