/*
 * Supplies the rounding and unit-conversion helpers that tariff calculators in this package share.
 * They convert metres to and from kilometres or miles, round costs to two decimals, and apply
 * several interval-based rounding schemes.
 */
package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

abstract class TariffCalcBase implements ITariffCalc {
    final protected double METERS_TO_MILE       = 0.000621371;
    final protected double METERS_TO_KM         = 0.001;

    /**
     * Rounds to the nearest multiple of interval, with ties going down: with interval 5, 17 → 15,
     * 17.5 → 15 and 18 → 20. A zero or negative interval falls back to a plain ceiling.
     */
    protected double applyRound(double value, float interval){
        if (interval <= 0) return Math.ceil(value);
        else {
            double rem = value % interval;
            if (rem <= interval / 2f) return value - rem;
            else return value - rem + interval;
        }
    }

    /**
     * For example, 12.3456 → 1234.56 → 1235 → 12.35.
     */
    protected double roundCost(double value){
        return Math.round(value*100d)/100d;
    }

    protected double toDistanceUnit(double value, Objects.DistanceUnit unit){
        switch(unit){
            case KM: return METERS_TO_KM*value;
            case MI: return METERS_TO_MILE*value;
            default: return value;
        }
    }

    /**
     * Inverse of toDistanceUnit: 2.5 KM gives about 2500 m and 1 MI about 1609.34 m.
     */
    protected double fromDistanceUnit(double value, Objects.DistanceUnit unit){
        switch(unit){
            case KM: return value / METERS_TO_KM;
            case MI: return value / METERS_TO_MILE;
            default: return value;
        }
    }

    /**
     * Округляет значение по интервалу согласно типу округления.
     * Для UNIT interval задаёт порог дробной части, начиная с которого значение округляется вверх до целого.
     * При нулевом интервале возвращается исходное значение.
     */
    protected double roundCustom(double value, double interval, Objects.RoundType rt){
        // With UNIT and interval 0.3, 4.35 → 5 and 4.2 → 4; with interval 5, ROUND, FLOOR and CEIL
        // map 12 to 10, 10 and 15. A null rt with a nonzero interval throws at the switch.
        if (0 == interval){
            return value;
        } else if (rt == Objects.RoundType.UNIT){
            double floor = Math.floor(value);
            return value - floor >= interval ? floor + 1 : floor;
        }

        switch (rt) {
            case ROUND: return Math.round (value / interval) * interval;
            case FLOOR: return Math.floor(value / interval) * interval;
            case CEIL: return Math.ceil(value / interval) * interval;
            default: return value; // недопустимое значение
        }
    }

    /**
     * Snaps to whole kilometres: with threshold 300, 2300 → 3000 and 2299 → 2000.
     */
    protected double pathCeil(double distanceM, double treshhold){
        if (0 >= treshhold) return distanceM;
        double rem = distanceM % 1000;
        if (rem >= treshhold){
            return distanceM - rem + 1000;
        } else {
            return distanceM - rem;
        }
    }
}
