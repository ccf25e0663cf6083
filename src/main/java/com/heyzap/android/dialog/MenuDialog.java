/*
 * Dialog that shows a list of strings in the content area of HeyzapDialog. add appends to the
 * list, and onCreate binds the list to an ArrayAdapter. Tapping an item closes the dialog and
 * passes the item's name to the single listener.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A list of named items; tapping one dismisses the dialog and hands its name to the listener.
 * Items are added before the first show.
 */
public class MenuDialog extends HeyzapDialog {

    /**
     * The adapter is built on this list in onCreate, which is why items are added before the first
     * show.
     */
    private ArrayList<String> items = new ArrayList<String>();
    private MenuItemClickListener listener;

    public interface MenuItemClickListener {
        public void onMenuItemClick(String itemName);
    }

    public MenuDialog(Context context) {
        super(context);
    }

    public void add(String itemName) {
        items.add(itemName);
    }

    public void setOnMenuItemClickListener(MenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView list = new ListView(getContext());
        // simple_list_item_1 shows each string as one line of text.
        list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the callback, so the listener may open another
                // dialog. A listener must be set before any item is tapped.
                dismiss();
                listener.onMenuItemClick(items.get(position));
            }
        });
        // Called after super.onCreate, so the content view that setView needs already exists.
        setView(list);
    }
}
