package rf.taxisoft.driver.android_base.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import rf.taxisoft.driver.android_base.R;

/**
 * Works on the caller's list directly. Items are read on each getView call.
 */
public class frgAddressBookItemAdapter extends BaseAdapter {
    Context ctx;
    ArrayList<AddressBookItem> objects;
    LayoutInflater inflater;

    public frgAddressBookItemAdapter(Context context, ArrayList<AddressBookItem> items) {
        ctx = context;
        objects = items;
        inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when items move.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.address_book_item, null);
        }

        AddressBookItem p = getAddress(position);



        // заполняем View в пункте списка данными из объектов
        ((TextView) view.findViewById(R.id.address_book_item_name)).setText(p.name);
        TextView t = ((TextView) view.findViewById(R.id.address_book_item_subTitle));
        // Without an address the subtitle is cleared, so a recycled row does not keep a previous
        // item's address.
        if (p.address != null) {
            t.setText(p.address);
        } else {
            t.setText("");
        }
       return view;
    }

    // адрес по позиции
    AddressBookItem getAddress(int position) {
        return ((AddressBookItem) getItem(position));
    }


}
