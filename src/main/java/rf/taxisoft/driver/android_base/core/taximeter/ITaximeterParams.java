/*
 * Declares the state a taximeter works from: an origin price, applied markups held in a
 * SparseArray, waiting that is started, stopped and updated with an OrderState, and persistence to
 * an IStore or to a protobuf TaximeterState. processPoints and processMarkups begin at a start
 * index and pass a caller's state object to each processor call, and processPoints may fail with
 * ProcessorParamsLostException. IMetadata carries the start index handed to saveState and
 * commitSaveState.
 */
package rf.taxisoft.driver.android_base.core.taximeter;

import android.util.SparseArray;

import rf.taxisoft.driver.android_base.core.Markup;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.Rate;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.store.IStore;

public interface ITaximeterParams {

    interface IMetadata{
        int getStartIndex();
        void putStartIndex(int val);
    }

    double getOriginPrice();
    void setOriginPrice(double val);
    boolean isMarkupApplied(Markup markup);

    void addMarkup(Markup markup);

    void removeMarkup(Markup markup);

    SparseArray<Markup> getAppliedMarkups();

    void save(IStore store);

    void load(IStore store, Rate rate);

    <T> int processPoints(int startIndex, T target, IWayPointProcessor<T> wayPointProcessor) throws ProcessorParamsLostException;

    <T>void processMarkups(int startIndex, T target, IMarkupProcessor<T> markupProcessor);

    void startWait(OrderState state);

    void stopWait(OrderState state);

    void update(OrderState state);

    boolean isWaiting();

    int getRevision();

    Objects.TaximeterState saveState(IPrice price, IMetadata metadata);

    void updateState(Objects.TaximeterState state, Rate rate);

    void commitSaveState(IMetadata metadata);
}
