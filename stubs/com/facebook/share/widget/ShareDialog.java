// Stand-in for the Facebook SDK's ShareDialog: there is no Facebook app to share through, so show() does nothing.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public ShareDialog(Activity activity) {}

    public void show(ShareLinkContent content) {}
}
