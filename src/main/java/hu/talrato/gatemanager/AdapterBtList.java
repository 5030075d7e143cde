/*
 * Shows the strings of a wrapped ArrayAdapter as list rows, putting each string into the tvTitle
 * view of an inflated list_bt layout.
 */
package hu.talrato.gatemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class AdapterBtList extends BaseAdapter {
    private final Context context;
    private ArrayAdapter<String> connects;

    AdapterBtList(Context context, ArrayAdapter<String> connects) {
        this.context = context;
        this.connects = connects;
    }

    @Override
    public int getCount() {
        // A null source is shown as an empty list.
        if (connects == null) return 0;
        return connects.getCount();
    }

    @Override
    public Object getItem(int position) {
        return connects.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = convertView;
        // Reuses a recycled row when one is given; otherwise it inflates list_bt without attaching
        // it to parent.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_bt, null);
        }

        TextView title = rowView.findViewById(R.id.tvTitle);

        // set values.
        title.setText(connects.getItem(position));

        return rowView;
    }
}
