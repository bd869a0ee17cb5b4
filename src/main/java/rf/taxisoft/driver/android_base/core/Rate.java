/*
 * Wraps a protobuf tariff, indexing its markups by id and turning its jam settings and currency
 * into small value types, while Rate() exposes the raw message for price calculations. Pileup
 * options exist only when the rate carries the jam flag set to true, so hasPileup is false when
 * the flag is absent or false.
 */
package rf.taxisoft.driver.android_base.core;

import android.util.SparseArray;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class Rate {
    private final int _id;
    private String _name;
    private SparseArray<Markup> _markups;
    private Objects.Rate _rate;
    private PileupOptions _pileup;
    private Currency _currency;
    private int _cityId = 0;

    public Rate(Objects.Rate rate) {
        _rate = rate;
        _id = rate.getId();
        _name = rate.getName();
        _markups = new SparseArray<>(rate.getMarkupsCount());
        // Markups are keyed by id; a repeated id keeps the last one.
        for (Objects.Markup m : rate.getMarkupsList()) {
            Markup markup = new Markup(m);
            _markups.put(markup.getId(), markup);
        }
        if (rate.hasJamEnabled()) {
            if (rate.getJamEnabled()) {
                _pileup = new PileupOptions(rate);
            }
        }
        _currency = new Currency(rate.getCurrency());
    }

    public Objects.Rate Rate() {
        return _rate;
    }

    public int getId() { return _id; }
    public Markup getMarkupById(int id) { return _markups.get(id); }
    public String getName() { return _name; }
    public SparseArray<Markup> getMarkups() { return _markups; }
    public int getCityId() { return _cityId; }

    public boolean hasPileup() { return _pileup != null; }
    public PileupOptions getPileup() { return _pileup; }
    public Currency currency() { return _currency; }
    public boolean allowTaxometr() { return _rate.getManualTaximeter(); }

    public static class PileupOptions {
        private final float _toTimeSpeed;
        private final int _toTimeDuration;
        private final float _toKmSpeed;
        private final int _toKmDuration;

        /**
         * Speeds arrive in km/h and are divided by 3.6 to give m/s, and durations are multiplied
         * by 1000 to give milliseconds; 36 km/h becomes 10 m/s and 5 becomes 5000.
         */
        public PileupOptions(Objects.PileupOptions o) {
            _toTimeSpeed = (float)(o.getToTimeSpeed() / 3.6); // from km/h in !m/s!
            _toTimeDuration = o.getToTimeDuration() * 1000;
            _toKmSpeed = (float)(o.getToKmSpeed() / 3.6);
            _toKmDuration = o.getToKmDuration() * 1000;
        }

        /**
         * Reads the same four values from the rate's jam fields, using 0 for any field that is
         * absent.
         */
        public PileupOptions(Objects.Rate r) {
            _toTimeSpeed = r.hasJamOnSpeed() ? r.getJamOnSpeed() / 3.6f : 0.0f;
            _toTimeDuration = r.hasJamOnSeconds() ? r.getJamOnSeconds() * 1000 : 0;
            _toKmSpeed = r.hasJamOffSpeed() ? r.getJamOffSpeed() / 3.6f : 0.0f;
            _toKmDuration = r.hasJamOffSeconds() ? (r.getJamOffSeconds() * 1000) : 0;
        }

        public float getToTimeSpeedMetersInSec() { return _toTimeSpeed; }
        public int getToTimeDurationMs() { return _toTimeDuration; }
        public float getToKmSpeedMetersInSec() { return _toKmSpeed; }
        public int getToKmDurationMs() { return _toKmDuration; }
    }

    public static class Currency {
        private final int _id;
        private final String _sign;
        private final boolean _signAfter;
        private final int _units;

        public Currency(Objects.Currency o) {
            _id = o.getId();
            // A missing sign becomes an empty string.
            _sign = o.hasSign() ? o.getSign() : "";
            _signAfter = o.getAfter();
            _units = o.getUnits();
        }

        public String sign() { return _sign; }
        public boolean signAfter() { return _signAfter; }
    }
}
