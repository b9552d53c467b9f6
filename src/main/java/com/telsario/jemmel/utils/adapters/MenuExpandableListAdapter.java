/*
 * Adapts a list of drawer headers, and a map from each header to its sub-entries, for an
 * ExpandableListView, and marks the row that matches MainActivity's lastSelectedGroup and
 * lastSelectedChild. Headers and sub-entries are drawn by the same bind method with the row_menu
 * layout. A lastSelectedChild of -1 marks the header itself rather than one of its sub-entries.
 */
package com.telsario.jemmel.utils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsario.jemmel.MainActivity;
import com.telsario.jemmel.R;
import com.telsario.jemmel.models.ExpandedMenuModel;

import java.util.HashMap;
import java.util.List;

/**
 * The drawer's entries: each header with its icon and name, and the sub-entries of the headers
 * that have some. The row that MainActivity last selected shows as selected.
 */
public class MenuExpandableListAdapter extends BaseExpandableListAdapter {

    private final MainActivity activity;
    private final List<ExpandedMenuModel> headers;
    private final HashMap<ExpandedMenuModel, List<ExpandedMenuModel>> children;

    public MenuExpandableListAdapter(Context context, List<ExpandedMenuModel> headers,
                                     HashMap<ExpandedMenuModel, List<ExpandedMenuModel>> children) {
        // The context must be a MainActivity or the cast throws; its selection fields are read
        // again on every redraw of a row.
        this.activity = (MainActivity) context;
        this.headers = headers;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header absent from the map, or mapped to null, has no sub-entries.
        List<ExpandedMenuModel> list = children.get(headers.get(groupPosition));
        return list == null ? 0 : list.size();
    }

    @Override
    public ExpandedMenuModel getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public ExpandedMenuModel getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount, this expects the header to have a list in the map.
        return children.get(headers.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids are only positions, which change when entries move, so they are not stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return bind(getGroup(groupPosition), convertView, parent,
                groupPosition == activity.lastSelectedGroup && activity.lastSelectedChild == -1);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A sub-entry is marked only when both its group and its index match, e.g. group 2 with
        // lastSelectedChild -1 marks the header but none of its sub-entries.
        return bind(getChild(groupPosition, childPosition), convertView, parent,
                groupPosition == activity.lastSelectedGroup && childPosition == activity.lastSelectedChild);
    }

    private View bind(ExpandedMenuModel item, View convertView, ViewGroup parent, boolean selected) {
        // A recycled row keeps what it showed before, so the icon, the name and the state are all
        // set again below.
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.row_menu, parent, false);
        ((ImageView) row.findViewById(R.id.iv_icon)).setImageResource(item.getIconRes());
        ((TextView) row.findViewById(R.id.tv_menu_name)).setText(item.getName());
        // activated, since the list resets the selected state of its rows
        row.setActivated(selected);
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
