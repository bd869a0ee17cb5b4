package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android.core.R;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

/**
 * How the price of the active order is calculated. The id equals the number of the protocol
 * CalcType.
 */
public enum TariffType {
    Fixed(Objects.CalcType.FIXED, R.string.tariff_fixed, new FixedCalc()),
    PreCalc(Objects.CalcType.PRELIMINARY, R.string.tariff_precalc, new PrecalcCalc()),
    Taximeter(Objects.CalcType.TAXIMETER, R.string.calc_type_taximeter, new NewCalc()),
    Combined(Objects.CalcType.COMBINED, R.string.calc_type_combined, new TaximetrWithPrecalcCalc());

    private final Objects.CalcType _type;
    private final int _nameRes;
    private final ITariffCalc _calc;

    TariffType(Objects.CalcType type, int nameRes, ITariffCalc calc) {
        _type = type;
        _nameRes = nameRes;
        _calc = calc;
    }

    /**
     * Fixed for an id without a type, so the server's price is kept.
     */
    public static TariffType getById(int id) {
        for (TariffType type : values()) {
            if (type.getId() == id)
                return type;
        }
        return Fixed;
    }

    public int getId() {
        return _type.getNumber();
    }

    public Objects.CalcType getType() {
        return _type;
    }

    public int getNameRes() {
        return _nameRes;
    }

    public ITariffCalc getCalc() {
        return _calc;
    }

    /**
     * The type the driver may switch to from this one: a precalculated price may be replaced by
     * the taximeter. Null when no switch is possible.
     */
    public TariffType getNext() {
        return this == PreCalc ? Taximeter : null;
    }

    public boolean canSwitch() {
        return getNext() != null;
    }
}
