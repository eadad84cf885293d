/*
 * Lists the support and community entries shown to the user. Each entry holds a target string, a
 * label and a drawable icon resource, all read through the getters. Most targets are web
 * addresses, but SUPPORT holds the text sendMail() instead, so it cannot be opened like the
 * others.
 */
package com.dalvetix.tools.constant;

import android.support.annotation.DrawableRes;

import com.dalvetix.tools.R;

public enum SupportLink {
    BUY("https://vendor.example/beacon-device.html", "Buy Online", R.drawable.buy_dalvetix_online),
    DEVELOPER("https://vendor.example/developer-program.html", "Developer Program", R.drawable.developer_page),
    GITHUB("https://github.com/acmevendor", "Repositories", R.drawable.github),
    FACEBOOK("https://www.facebook.com/acmevendor", "Acme Vendor", R.drawable.facebook),
    TWITTER("https://twitter.com/acmevendor", "@AcmeVendor", R.drawable.twitter),
    LINKED_IN("https://www.linkedin.com/groups/acmevendor", "iBeacon Solution Platform", R.drawable.linkedin),
    GOOGLE_PLUS("https://plus.google.com/acmevendor/posts", "+Acme Vendor", R.drawable.google_plus),
    YOUTUBE("https://www.youtube.com/channel/acmevendor", "Acme Vendor Channel", R.drawable.youtube),
    RATING("https://play.google.com/store/apps/details?id=YOUR_APP_ID", "Rate Our App", R.drawable.rate_our_app),
    SUPPORT("sendMail()", "Email Us", R.drawable.mail);

    private String link = null;
    private String text = null;
    /**
     * The annotation marks this as a drawable resource id, which lets lint check that only
     * drawable references are passed in.
     */
    private @DrawableRes int icon;

    SupportLink(String link, String text, int icon) {
        this.link = link;
        this.text = text;
        this.icon = icon;
    }

    public String getLink() {
        return link;
    }

    public String getText() {
        return text;
    }

    public int getIcon() {
        return icon;
    }
}
