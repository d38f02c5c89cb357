// Stand-in for the Audience Network SDK's Ad: any ad a listener hears about.
package com.facebook.ads;

public interface Ad {
}
