/*
 * Prices an order with the precalculated fare, while also running the taximeter calculation into a
 * private cache. Once the taximeter's path plus time cost exceeds the original price raised by the
 * tariff's positive tolerance percentage, only the taximeter calculation runs for that order.
 */
package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android_base.core.taximeter.ITaximeterParams;
import rf.taxisoft.driver.android_base.core.taximeter.PriceCache;

class TaximetrWithPrecalcCalc extends TariffCalcBase {
	private PriceCache _cache = new PriceCache();
	private PrecalcCalc _precalc = new PrecalcCalc();
	private NewCalc _newCalc = new NewCalc();
	
	private boolean _useNew = false;
	private ActiveOrder _order;
	
	@Override
	public void reCalc(ActiveOrder order) {
		// One instance serves every order of this tariff type: the switch and its cache belong to one order.
		if (order != _order) {
			_order = order;
			_cache = new PriceCache();
			_useNew = false;
		}
		order.getPriceCache();
		
		final ITaximeterParams pp = order.getTaximeterParams();
		
		if (_useNew) {
			_newCalc.reCalc(order);
		} else {
			_precalc.reCalc(order);
			if (order.getRate().Rate().getOdErrorPositive() > 0) {
				_newCalc.reCalc(order, _cache);
				
				double maxCost = pp.getOriginPrice() 
					+ order.getRate().Rate().getOdErrorPositive() / 100.0 * pp.getOriginPrice(); 
						
				// This stays true until a different order is passed in. For example, an origin
				// price of 500 with a tolerance of 10 gives a maxCost of 550, so a path plus time
				// cost of 560 switches over.
				_useNew = _cache.getPathCost() + _cache.getTimeCost() > maxCost;
			}
		}
	}
}
