/*
 * Base for simple single-choice list dialogs. A subclass supplies only itemName(). The title comes
 * either from a string resource or from a plain string. show() builds the labels by position, so a
 * tapped index maps straight back into _items. setListener is chainable and may be left unset.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.TaxiSoftApp;

public abstract class SelectView<TItem> extends PopupViewBase {
    public interface IItemSelected<TItem> {
        void itemSelected(TItem item);
    }

    /**
     * Exactly one title source is used: a resource id of 0 means the plain _title string applies.
     */
    protected final int _titleRes;
    protected final String _title;
    protected final List<TItem> _items;

    protected IItemSelected<TItem> _listener;

    public SelectView(List<TItem> items, String title) {
        _title = title;
        _titleRes = 0;
        _items = items;
    }

    public SelectView(List<TItem> items, int titleRes) {
        _titleRes = titleRes;
        _title = null;
        _items = items;
    }

    public SelectView<TItem> setListener(IItemSelected<TItem> itemSelected) {
        _listener = itemSelected;
        return this;
    }

    @Override
    public Dialog show(TaxiSoftApp app, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (_titleRes != 0) {
            builder.setTitle(_titleRes);
        } else {
            builder.setTitle(_title);
        }
        builder.setOnCancelListener(getDefaultCancelListener());
        // The labels are computed once when show() runs, so the clicked index i matches index i of
        // _items as it was at that moment.
        builder.setItems(getNames(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                TItem item = _items.get(i);
                // The dialog is dismissed before the listener runs, so the listener may open
                // another dialog.
                dismiss();
                if (_listener != null)
                    _listener.itemSelected(item);
            }
        });
        return builder.create();
    }

    private String[] getNames() {
        String[] rez = new String[_items.size()];
        for (int i = 0; i < _items.size(); i++) {
            rez[i] = itemName(_items.get(i));
        }
        return rez;
    }

    protected abstract String itemName(TItem item);
}
