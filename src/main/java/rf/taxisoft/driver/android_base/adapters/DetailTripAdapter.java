/*
 * Shows the stops of a trip in a RecyclerView whose rows can be reordered and swiped away,
 * followed by a last row that offers to add a destination. update copies the addresses and appends
 * a null entry for that row, and the bind, move and dismiss code all expect it to stay last. Each
 * stop's position picks its icon: the first is the start, the last real one the finish and the
 * rest are intermediate stops. Clicks, deletes and proposed moves go to the IItemListener, which
 * can veto a move.
 */
package rf.taxisoft.driver.android_base.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.Address;
import rf.taxisoft.driver.android_base.utils.ItemTouchHelperAdapter;
import rf.taxisoft.driver.android_base.utils.ItemTouchHelperViewHolder;

public class DetailTripAdapter extends RecyclerView.Adapter<DetailTripAdapter.ItemViewHolder>
        implements ItemTouchHelperAdapter {

    public interface MoveItemListener {
        void moveItem();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Any move from or onto the last position is ignored so the add-destination row stays at
        // the end, yet true is still returned; with [A, B, C, null], dragging onto index 3 does
        // nothing.
        if(fromPosition == _addresses.size() - 1 || toPosition == _addresses.size() - 1) {
            return true;
        }
        // The listener sees the move before the list changes, and returning false cancels it.
        if(!_listener.onMove(fromPosition, toPosition))
            return true;
        Collections.swap(_addresses, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // Both rows are rebound because their position decides the icon, for example a stop
        // dragged to index 0 becomes the start.
        notifyItemChanged(fromPosition);
        notifyItemChanged(toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the entry directly without calling the listener's onDelete; rebinding the
        // previous row lets it take the finish icon when the last stop was removed.
        _addresses.remove(position);
        notifyItemRemoved(position);
        if(position > 0) {
            notifyItemChanged(position - 1);
        }
    }

    public interface IItemListener{
        void onClick(Address address);
        void onDelete(Address address);
        boolean onMove(int position1, int position2);
    }

    private final IItemListener _listener;
    private final List<Address> _addresses;

    public DetailTripAdapter(IItemListener listener){
        _listener = listener;
        _addresses = new ArrayList<>();
    }

    /**
     * addresses must not be null; the list is copied and a null entry appended, so [A, B] becomes
     * [A, B, null] and getItemCount returns 3.
     */
    public void update(List<Address> addresses){
        _addresses.clear();
        _addresses.addAll(addresses);
        _addresses.add(null);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.frg_trip_details_item, parent, false);
        return new ItemViewHolder(v, _listener);
    }

    public void moveItemListener(MoveItemListener mListener) {
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        int count = _addresses.size() ;

        // The trailing null entry is bound as the add-destination row.
        if(position == count - 1){
            holder.bind(null, 0);
        }else{
            Address a = _addresses.get(position);
            int type = 1;
            if(position == 0){
                type = 0;
            }else if(position == _addresses.size() - 2){
                type = 2;
            }
            holder.bind(a, type);
        }
    }

    @Override
    public int getItemCount() {
        return _addresses.size();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            ItemTouchHelperViewHolder {
        ImageView _icon;
        TextView _name;
        ImageView _delete;
        IItemListener _listener;
        Address _address;

        ItemViewHolder(View v, IItemListener listener){
            super(v);
            _listener = listener;
            v.setOnClickListener(this);
            _name = v.findViewById(R.id.name);
            _delete = v.findViewById(R.id.delete);
            // The delete button forwards whatever address the holder was last bound to.
            _delete.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    onDelete();
                }
            });
            _icon = v.findViewById(R.id.icon);
        }

        /**
         * Type 0 hides the delete button so the start cannot be removed from its row, types 1 and
         * 2 show it, and the placeholder row hides it and uses a grey text colour.
         */
        void bind(Address a, int type){
            _address = a;
            if(a == null){
                _name.setText("Add destination");
                _name.setTextColor(0xFFAEACAC);
                _delete.setVisibility(View.GONE);
                _icon.setImageResource(R.drawable.add_point);
            }else{
                _name.setText(a.getName());
                _name.setTextColor(0xFF000000);
                switch (type){
                    case 0:
                        _icon.setImageResource(R.drawable.map_order);
                        _delete.setVisibility(View.GONE);
                        break;
                    case 1:
                        _icon.setImageResource(R.drawable.map_adr);
                        _delete.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        _icon.setImageResource(R.drawable.marker_finish);
                        _delete.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

        @Override
        public void onClick(View v) {
            // On the placeholder row _address is null, so the listener receives null for a click
            // there.
            _listener.onClick(_address);
        }

        public void onDelete(){
            _listener.onDelete(_address);
        }

        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemClear() {

        }
    }
}
