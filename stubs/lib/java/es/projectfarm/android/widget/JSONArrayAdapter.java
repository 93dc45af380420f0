// Stand-in for es.projectfarm.android.widget.JSONArrayAdapter (projectfarm's BaseAdapter over a JSONArray).
package es.projectfarm.android.widget;

import android.widget.BaseAdapter;

import org.json.JSONArray;

/**
 * An adapter over a JSONArray whose items are the array's elements. The array is never null.
 */
public abstract class JSONArrayAdapter extends BaseAdapter {

    private JSONArray array = new JSONArray();

    public JSONArrayAdapter() {
    }

    public JSONArray getArray() {
        return array;
    }

    /** Stores the array (null means empty) and notifies the observers. */
    public void setArray(JSONArray array) {
        this.array = array != null ? array : new JSONArray();
        notifyDataSetChanged();
    }

    public int getCount() {
        return array.length();
    }

    public Object getItem(int position) {
        return array.opt(position);
    }

    public long getItemId(int position) {
        return position;
    }
}
