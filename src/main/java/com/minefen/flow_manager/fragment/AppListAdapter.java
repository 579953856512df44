/*
 * Binds one list of app maps to rows of a layout using SimpleAdapter's key-to-view mapping, with
 * its own view reuse. getView inflates a row once and stores its target views in an array as the
 * row's tag. fillRow then copies each map value into the matching view and attaches a fresh
 * AppItemClickListener.
 */
package com.minefen.flow_manager.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.minefen.flow_manager.Activity.Main;

import java.util.List;
import java.util.Map;

/**
 * 自定义Item重新整理数据，提高效率
 * 
 */
class AppListAdapter extends SimpleAdapter {
    private int[] toIds;
    private String[] fromKeys;
    private LayoutInflater inflater;
    private int layoutResId;
    // 适配内的数据列表
    private List items;
    private ViewBinder viewBinder;
    final AppListFragment owner;

    public AppListAdapter(AppListFragment appListFragment, Main activity,
            List data, int resource,
            String[] from, int[] to) {
        super(activity, data, resource, from, to);
        this.owner = appListFragment;
        items = data;
        layoutResId = resource;
        fromKeys = from;
        toIds = to;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Only a new row pays for findViewById. A recycled convertView already carries the holder
     * array, with one slot per id in toIds, and a slot is null if the layout lacks that id.
     */
    private View createRow(int position, View convertView,
            ViewGroup parent, int resource) {
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
            final int[] to = toIds;
            final int count = to.length;
            final View[] holder = new View[count];
            for (int i = 0; i < count; i++) {
                holder[i] = convertView.findViewById(to[i]);
            }
            convertView.setTag(holder);

        }
        fillRow(position, convertView);

        return convertView;
    }

    /**
     * Key i of fromKeys goes to holder view i, so fromKeys needs at least as many entries as
     * toIds, in the same order.
     */
    private void fillRow(int position, View convertView) {
        final Map dataSet = (Map) items.get(position);
        if (dataSet == null) {
            return;
        }

        final ViewBinder binder = viewBinder;
        final View[] holder = (View[]) convertView.getTag();
        // A new listener on each bind keeps a recycled row pointing at its current map rather than
        // the one it showed last.
        convertView.setOnClickListener(new AppItemClickListener(
                AppListAdapter.this, dataSet));

        final String[] from = fromKeys;
        final int[] to = toIds;
        final int count = to.length;

        for (int i = 0; i < count; i++) {
            final View v = holder[i];
            if (v != null) {
                final Object data = dataSet.get(from[i]);
                // Null values bind as empty text, and the check below covers a toString that
                // returns null.
                String text = data == null ? "" : data.toString();
                if (text == null) {
                    text = "";
                }

                boolean bound = false;
                // A binder that returns true has handled the view, which skips the default text or
                // image binding.
                if (binder != null) {
                    bound = binder.setViewValue(v, data, text);

                }

                if (!bound) {
                    if (v instanceof TextView) {
                        setViewText((TextView) v, text);
                    } else if (v instanceof ImageView) {
                        // Icon values from AppListLoader are Drawables. Any other value is tried
                        // as an Integer resource id, and a value of neither type throws
                        // ClassCastException from setResourceImage.
                        try {
                            setDrawableImage((ImageView) v,
                                    (Drawable) data);
                        } catch (ClassCastException e) {
                            setResourceImage((ImageView) v, data);
                        }

                    } else {
                        // Any view other than a TextView or ImageView stops the bind with this
                        // exception.
                        throw new IllegalStateException(v.getClass().getName()
                                + " is not a view that can be bounds by this SimpleAdapter");
                    }
                }
            }
        }

    }

    /**
     * Sets the image of an ImageView from a Drawable value.
     */
    private void setDrawableImage(ImageView v, Drawable value) {
        v.setImageDrawable(value);
    }

    /**
     * Sets the image of an ImageView from an image resource id value.
     */
    private void setResourceImage(ImageView v, Object value) {
        v.setImageResource(((Integer) value).intValue());
    }

    @Override
    public View getView(int position, View convertView,
            ViewGroup parent) {
        return createRow(position, convertView, parent,
                layoutResId);
    }
}
