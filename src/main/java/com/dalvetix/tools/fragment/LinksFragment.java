/*
 * Builds four link groups from SupportLink values and fills an ExpandableListView through
 * ExpandableListAdapter. It reopens each group as the session recorded it and handles taps on
 * plain rows. Groups are matched to STATE_KEYS by position, so adding, removing or reordering a
 * group here needs the same change to the keys. Rows of type LINK are left to the adapter's own
 * button.
 */
package com.dalvetix.tools.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.dalvetix.tools.R;
import com.dalvetix.tools.adapter.ExpandableListAdapter;
import com.dalvetix.tools.constant.LinkItemType;
import com.dalvetix.tools.constant.SupportLink;
import com.dalvetix.tools.helper.SessionManager;
import com.dalvetix.tools.model.LinkGroup;
import com.dalvetix.tools.model.LinkItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Support tab: the buy, developer, follow and rate links in groups that open as they were left.
 */
public class LinksFragment extends Fragment {
    /**
     * Session keys of the groups' expanded state, in the group order the adapter saves them.
     */
    private static final String[] STATE_KEYS = {"state_buy", "state_dev", "state_follow", "state_rate"};

    /**
     * Fragments need a public no-argument constructor so the system can re-create them.
     */
    public LinksFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_links, container, false);
        List<LinkGroup> groups = new ArrayList<>();
        // The list fixes group order; the map only pairs each group with its rows.
        Map<LinkGroup, List<LinkItem>> items = new HashMap<>();

        addGroup(groups, items, new LinkGroup(getString(R.string.link_group_buy), R.drawable.link_group_buy, SupportLink.BUY.getIcon()),
                SupportLink.BUY);
        addGroup(groups, items, new LinkGroup(getString(R.string.link_group_developer), R.drawable.link_group_developer, SupportLink.DEVELOPER.getIcon()),
                SupportLink.DEVELOPER, SupportLink.GITHUB);
        addGroup(groups, items, new LinkGroup(getString(R.string.link_group_follow), R.drawable.link_group_follow, SupportLink.TWITTER.getIcon()),
                SupportLink.FACEBOOK, SupportLink.TWITTER, SupportLink.LINKED_IN, SupportLink.GOOGLE_PLUS, SupportLink.YOUTUBE);
        addGroup(groups, items, new LinkGroup(getString(R.string.link_group_rate), R.drawable.link_group_rate, SupportLink.RATING.getIcon()),
                SupportLink.RATING, SupportLink.SUPPORT);

        ExpandableListView listView = view.findViewById(R.id.expandable_list);
        ExpandableListAdapter adapter = new ExpandableListAdapter(groups, items, getContext());
        listView.setAdapter(adapter);
        // A group never collapsed before opens expanded.
        for (int i = 0; i < STATE_KEYS.length; i++) {
            // Missing keys default to true, so on first launch all four groups open.
            if (SessionManager.getInstance().getBoolean(STATE_KEYS[i], true)) {
                listView.expandGroup(i);
            }
        }
        // LINK items open through their Go button; a LIST row opens its link here.
        listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            LinkItem item = (LinkItem) adapter.getChild(groupPosition, childPosition);
            // Returning false leaves the click to the list's default handling.
            if (item.getType() != LinkItemType.LIST) {
                return false;
            }
            // SUPPORT is recognised by its link and sends mail instead of opening a viewer.
            if (SupportLink.SUPPORT.getLink().equals(item.getLink())) {
                sendMail();
            } else {
                // Any other LIST row opens its link as a URI in whatever app handles ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
            }
            // Returning true marks the click as handled.
            return true;
        });

        return view;
    }

    /**
     * BUY and DEVELOPER show their address with a Go button; the others are rows with an icon.
     */
    private static void addGroup(List<LinkGroup> groups, Map<LinkGroup, List<LinkItem>> items,
                                 LinkGroup group, SupportLink... links) {
        List<LinkItem> list = new ArrayList<>();
        for (SupportLink link : links) {
            // Only BUY and DEVELOPER become LINK items; the other link in the developer group is a
            // LIST row.
            LinkItemType type = link == SupportLink.BUY || link == SupportLink.DEVELOPER ? LinkItemType.LINK : LinkItemType.LIST;
            list.add(new LinkItem(type, link.getText(), link.getLink(), link.getIcon()));
        }
        groups.add(group);
        items.put(group, list);
    }

    private void sendMail() {
        // ACTION_SENDTO with a mailto URI offers only mail apps; the address and subject come from
        // resources.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.support_email), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));
        startActivity(intent);
    }
}
