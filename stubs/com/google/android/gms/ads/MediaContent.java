// Stand-in for the AdMob SDK's MediaContent: the media of a native ad (the stand-in never has one).
package com.google.android.gms.ads;

public interface MediaContent {
}
