/*
 * Shows each MenuEntry of the menu list as one item_menu row, with the entry's icon resource in
 * menu_icon and its title in menu_title.
 */
package chat.adultos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import chat.adultos.R;
import chat.adultos.model.MenuEntry;

public class MenuAdapter extends ArrayAdapter<MenuEntry> {

    public MenuAdapter(Context context, ArrayList<MenuEntry> entries) {
        super(context, 0, entries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is and only its icon and title are reset. A new row is
        // inflated against parent without being attached, because the list attaches the rows it
        // gets back.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_menu, parent, false);
        MenuEntry entry = getItem(position);
        ((ImageView) row.findViewById(R.id.menu_icon)).setImageResource(entry.getIcon());
        ((TextView) row.findViewById(R.id.menu_title)).setText(entry.getTitle());
        return row;
    }
}
