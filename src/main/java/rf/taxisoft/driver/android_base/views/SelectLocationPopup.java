/*
 * Shows a list of candidate addresses in a cancelable dialog and reports the one tapped. show()
 * builds a themed AlertDialog whose content comes from init(). init() inflates the layout, sets
 * the title and fills a SelectLocationAdapter with the list given to the constructor. onItemClick
 * passes the tapped address to the listener and closes the dialog. setListener returns this, so it
 * can be chained before the popup is shown.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.adapters.SelectLocationAdapter;
import rf.taxisoft.driver.android_base.core.GeoAddress;

public class SelectLocationPopup extends PopupViewBase implements AdapterView.OnItemClickListener {
    public interface ISelectLocationPopupListener {
        void onLocation(GeoAddress location);
    }

    /**
     * Held by reference from the constructor and read only when init() fills the adapter.
     */
    private List<GeoAddress> _locations;
    private SelectLocationAdapter _adapter;
    private ListView _items;
    private LayoutInflater _inflater;
    private ISelectLocationPopupListener _listener;

    public SelectLocationPopup(List<GeoAddress> locations) {
        _locations = locations;
    }

    public SelectLocationPopup setListener(ISelectLocationPopupListener listener) {
        _listener = listener;
        return this;
    }

    @Override
    protected Dialog show(TaxiSoftApp app, Context context) {
        // ContextThemeWrapper applies the AppTheme_Dialog style to the builder and to the inflated
        // content.
        AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme_Dialog));
        b.setCancelable(true);
        b.setView(init(app, context));
        b.setOnCancelListener(getDefaultCancelListener());
        AlertDialog d = b.create();
        // A transparent window background lets the inflated layout's own background form the
        // visible dialog.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    protected View init(TaxiSoftApp app, Context context) {
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = _inflater.inflate(R.layout.select_location_popup, null);

        _items = (ListView) root.findViewById(R.id.items);

        TextView tvTitle = (TextView) root.findViewById(R.id.title);
        tvTitle.setText(R.string.select_location_popup_title);

        _adapter = new SelectLocationAdapter(context);
        _adapter.refresh(_locations);
        _items.setAdapter(_adapter);
        _items.setOnItemClickListener(this);

        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The clicked position indexes the adapter. The listener is optional, and the dialog is
        // dismissed whether or not one is set.
        GeoAddress item = _adapter.getTypedItem(i);
        if (_listener != null)
            _listener.onLocation(item);
        dismiss();
    }
}
