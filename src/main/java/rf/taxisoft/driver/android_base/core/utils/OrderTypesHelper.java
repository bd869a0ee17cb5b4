/*
 * Six order filters, Free and My, each in an Any, Now or Preliminary variant. Each constant stores
 * an int code. is() switches on that code and tests an Order's type through OrderTypes.isFree,
 * isMy and isPreliminary.
 */
package rf.taxisoft.driver.android_base.core.utils;

import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.OrderTypes;

public enum OrderTypesHelper{
    FreeAny(0),FreeNow(1),FreePreliminary(2),
    MyAny(3),MyNow(4),MyPreliminary(5);
    /**
     * These codes must match the constructor arguments given to the constants above, because is()
     * switches on the stored code and not on the ordinal.
     */
    private static final int FREE_ANY = 0;
    private static final int FREE_NOW = 1;
    private static final int FREE_PRE = 2;
    private static final int MY_ANY = 3;
    private static final int MY_NOW = 4;
    private static final int MY_PRE = 5;
    private int type;
    OrderTypesHelper(int type) {
        this.type = type;
    }

    /**
     * The Now variants require a type that is not preliminary, and the Preliminary variants
     * require one that is. A code with no matching case returns false. The Order must be non-null,
     * because its type is read directly.
     */
    public boolean is(Order o){
        switch(type){
            case FREE_ANY:{
                return OrderTypes.isFree(o.getType());
            }
            case FREE_NOW:{
                return OrderTypes.isFree(o.getType()) && !OrderTypes.isPreliminary(o.getType());
            }
            case FREE_PRE:{
                return OrderTypes.isFree(o.getType()) && OrderTypes.isPreliminary(o.getType());
            }
            case MY_ANY:{
                return OrderTypes.isMy(o.getType());
            }
            case MY_NOW:{
                return OrderTypes.isMy(o.getType()) && !OrderTypes.isPreliminary(o.getType());
            }
            case MY_PRE:{
                return OrderTypes.isMy(o.getType()) && OrderTypes.isPreliminary(o.getType());
            }

        }
        return false;
    }
}
