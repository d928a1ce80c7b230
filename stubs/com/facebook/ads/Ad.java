// Stand-in for the Facebook Audience Network SDK: an ad that its listeners are told about.
package com.facebook.ads;

public interface Ad {
}
