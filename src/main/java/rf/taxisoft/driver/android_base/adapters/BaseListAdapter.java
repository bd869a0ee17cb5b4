/*
 * Base for list adapters that hold a typed item list and reuse row views through a filler object
 * per row. getView inflates a row only when no recycled view is given, lets the filler look up its
 * child views once in bindView and stores the filler in the view tag. It then calls fillView for
 * each position, so subclasses only supply createFiller and its layout.
 */
package rf.taxisoft.driver.android_base.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {

    public List<T> getItems(){
        return _items;
    }

    protected List<T> _items;

    protected LayoutInflater _inflater;
    public BaseListAdapter(Context context){
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Stores the given list itself, not a copy, so later changes to it show on the next redraw;
     * null is allowed and counts as empty.
     */
    public void refresh(List<T> items){
        _items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _items == null ? 0 : _items.size();
    }

    /**
     * Missing data or an out-of-range position gives null rather than an exception, for example
     * position 3 when the list has 3 items.
     */
    public T getTypedItem(int position){
        if(!checkBounds(position))
            return null;
        return _items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getTypedItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = getTypedItem(position);
        // With no item the recycled view is returned untouched, and it may be null.
        if(item == null)
            return convertView;
        IBaseFiller filler;
        View v;
        if(convertView == null){
            filler = createFiller();
            v = _inflater.inflate(filler.getLayoutResource(), parent, false);
            filler.bindView(v);
            v.setTag(filler);
        }else {
            v = convertView;
            filler = (IBaseFiller) v.getTag();
            // A recycled view without a filler tag is bound in place, on the assumption that it
            // has the layout this adapter inflates.
            if(filler == null){
                filler = createFiller();
                filler.bindView(v);
                v.setTag(filler);
            }
        }
        filler.fillView(item);
        return v;
    }

    protected boolean checkBounds(int position){
        if(_items == null)
            return false;
        if(position < 0 || position >= _items.size())
            return false;
        return true;
    }

    /**
     * Requires an accessible no-argument constructor; any reflection failure is rethrown
     * unchecked.
     */
    protected IBaseFiller<T> createFromType(@NonNull Class<? extends IBaseFiller<T>> type){
        try {
            return type.newInstance();
        }catch (Exception e){
            throw new RuntimeException("createFromType error", e);
        }
    }

    public abstract IBaseFiller<T> createFiller();

    public interface IBaseFiller<T>{
        @LayoutRes
        int getLayoutResource();
        void bindView(View v);
        void fillView(T item);
    }
}
