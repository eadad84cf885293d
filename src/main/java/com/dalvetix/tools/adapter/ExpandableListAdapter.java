/*
 * Shows groups of links in an ExpandableListView. Groups come from dataGroupList and each group's
 * children from dataItemList, keyed by the group object. Both collections are kept as the caller's
 * references, not copied. Expanding or collapsing groups 0 to 3 stores a boolean in SessionManager
 * under a key fixed to that position. Child rows are either LINK items, showing a description, the
 * URL and a button that opens the URL with ACTION_VIEW, or list items with a left icon and a
 * description. Icons are loaded with Context.getDrawable on API 21 and above and
 * Resources.getDrawable below that.
 */
package com.dalvetix.tools.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetix.tools.R;
import com.dalvetix.tools.constant.LinkItemType;
import com.dalvetix.tools.helper.SessionManager;
import com.dalvetix.tools.model.LinkGroup;
import com.dalvetix.tools.model.LinkItem;

import java.util.List;
import java.util.Map;

/**
 * Expandable List Adapter
 */

public class ExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Every group in this list needs an entry in dataItemList. Otherwise the map returns null and
     * getChildrenCount or getChild throws a NullPointerException.
     */
    private final List<LinkGroup> dataGroupList;
    /**
     * Looked up with the LinkGroup objects themselves, so lookups depend on LinkGroup's equals and
     * hashCode.
     */
    private final Map<LinkGroup, List<LinkItem>> dataItemList;

    private final Context context;

    public ExpandableListAdapter(List<LinkGroup> dataGroupList, Map<LinkGroup, List<LinkItem>> dataItemList, Context context) {
        this.dataGroupList = dataGroupList;
        this.dataItemList = dataItemList;
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return dataGroupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return dataItemList.get(dataGroupList.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return dataGroupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return dataItemList.get(dataGroupList.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions serve as ids. A child id is its index within its group.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Keys are tied to positions 0 to 3, so reordering groups changes which key a group writes to.
     * Groups at position 4 and beyond record nothing.
     */
    @Override
    public void onGroupCollapsed(int groupPosition) {
        switch (groupPosition) {
            case 0:
                SessionManager.getInstance().setBoolean("state_buy", false);
                break;
            case 1:
                SessionManager.getInstance().setBoolean("state_dev", false);
                break;
            case 2:
                SessionManager.getInstance().setBoolean("state_follow", false);
                break;
            case 3:
                SessionManager.getInstance().setBoolean("state_rate", false);
                break;
        }
    }

    /**
     * Mirrors onGroupCollapsed, writing true under the same position-based keys.
     */
    @Override
    public void onGroupExpanded(int groupPosition) {
        switch (groupPosition) {
            case 0:
                SessionManager.getInstance().setBoolean("state_buy", true);
                break;
            case 1:
                SessionManager.getInstance().setBoolean("state_dev", true);
                break;
            case 2:
                SessionManager.getInstance().setBoolean("state_follow", true);
                break;
            case 3:
                SessionManager.getInstance().setBoolean("state_rate", true);
                break;
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final LinkGroup data = (LinkGroup) getGroup(groupPosition);
        HolderGroup holder;

        if (convertView == null) {
            // Inflating with a null parent means the root layout params from the group XML are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_group_link, null);
            holder = new HolderGroup(convertView);

            convertView.setTag(holder);
        } else {
            holder = (HolderGroup) convertView.getTag();
        }

        holder.labelGroup.setText(data.getTitle());
        // The group supplies a background resource id as well as its title and icon.
        holder.labelGroup.setBackgroundResource(data.getBackground());

        Drawable drawable;

        // Context.getDrawable exists only from API 21. Below that, the Resources overload is used.
        if (Build.VERSION.SDK_INT >= 21) {
            drawable = context.getDrawable(data.getDrawableLeft());
        } else {
            drawable = context.getResources().getDrawable(data.getDrawableLeft());
        }

        // The icon goes on the left only, sized to its intrinsic bounds.
        holder.labelGroup.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final LinkItem data = (LinkItem) getChild(groupPosition, childPosition);
        HolderItem holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_link, null);
            holder = new HolderItem(convertView);

            convertView.setTag(holder);
        } else {
            holder = (HolderItem) convertView.getTag();
        }

        // Both branches set the visibility of both views, because a recycled child view may last
        // have shown the other kind.
        if (data.getType() == LinkItemType.LINK) {
            holder.labelList.setVisibility(View.GONE);
            holder.viewSingle.setVisibility(View.VISIBLE);

            holder.labelDescription.setText(data.getDescription());
            holder.labelLink.setText(data.getLink());
            // The listener is replaced on every bind, so a recycled row opens the URL of the item
            // it currently shows.
            holder.buttonGo.setOnClickListener(v -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.getLink()))));
        } else {
            holder.labelList.setVisibility(View.VISIBLE);
            holder.viewSingle.setVisibility(View.GONE);

            Drawable drawable;
            holder.labelList.setText(data.getDescription());

            if (Build.VERSION.SDK_INT >= 21) {
                drawable = context.getDrawable(data.getDrawableLeft());
            } else {
                drawable = context.getResources().getDrawable(data.getDrawableLeft());
            }

            holder.labelList.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report themselves selectable, so the list can deliver child click events for
        // them.
        return true;
    }

    /**
     * Caches both child layouts: the single-link block and the plain list label.
     */
    class HolderItem {
        final LinearLayout viewSingle;

        final TextView labelDescription, labelLink, labelList;

        final Button buttonGo;

        public HolderItem(View convertView) {
            viewSingle = convertView.findViewById(R.id.view_item_single);
            labelDescription = convertView.findViewById(R.id.view_item_description);
            labelLink = convertView.findViewById(R.id.view_item_link);
            labelList = convertView.findViewById(R.id.label_item_list);
            buttonGo = convertView.findViewById(R.id.view_item_button);
        }
    }

    class HolderGroup {
        final TextView labelGroup;

        public HolderGroup(View convertView) {
            labelGroup = convertView.findViewById(R.id.group_label);
        }
    }
}
