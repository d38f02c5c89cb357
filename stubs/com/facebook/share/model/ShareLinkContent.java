// Stand-in for the Facebook SDK's ShareLinkContent: a link to share with a quote; nothing reads it.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
    private ShareLinkContent() {}

    public static class Builder {
        public Builder setQuote(String quote) {
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent();
        }
    }
}
