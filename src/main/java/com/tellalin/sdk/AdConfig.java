/*
 * A value object that identifies one ad request and serves as the map key for cached ads and
 * banners. equals and hashCode cover every field, so two configs built the same way find each
 * other's entries. clone gives AdManager its own copy of the caller's config.
 */
package com.tellalin.sdk;

import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.enums.OutStreamVideoType;

import java.io.Serializable;

/**
 * One ad request: the format, whether it is rewarded, the app's screen it is for, and for
 * banners and in-feed video the space it has.
 */
public class AdConfig implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * The fields are public and mutable; AdManager stores clones as its map keys, so changing a
     * caller's config afterwards does not move a stored entry.
     */
    public AdFormat adFormat;
    public boolean isRewarded;
    public String screenName;
    public OutStreamVideoType outStreamVideoType = OutStreamVideoType.NONE;
    public int sWidth;
    public int sHeight;

    public AdConfig(AdFormat adFormat, boolean isRewarded, String screenName) {
        this.adFormat = adFormat;
        this.isRewarded = isRewarded;
        this.screenName = screenName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AdConfig)) {
            return false;
        }
        AdConfig other = (AdConfig) o;
        return adFormat == other.adFormat && isRewarded == other.isRewarded
                && outStreamVideoType == other.outStreamVideoType
                && sWidth == other.sWidth && sHeight == other.sHeight
                && (screenName == null ? other.screenName == null : screenName.equals(other.screenName));
    }

    @Override
    public int hashCode() {
        int result = adFormat != null ? adFormat.hashCode() : 0;
        result = 31 * result + (isRewarded ? 1 : 0);
        result = 31 * result + (screenName != null ? screenName.hashCode() : 0);
        result = 31 * result + (outStreamVideoType != null ? outStreamVideoType.hashCode() : 0);
        // Uses the same multiplier-31 scheme as above, written inline: the result times 31 plus
        // sWidth, then times 31 plus sHeight. With every field null, zero or false, the hash is 0.
        return 31 * (31 * result + sWidth) + sHeight;
    }

    @Override
    public AdConfig clone() {
        try {
            // A shallow copy field by field; changing a field on the copy leaves the original as
            // it was.
            return (AdConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        // Leaves out the size and the video type, so log lines can read the same for configs that
        // differ only there.
        return screenName + " " + adFormat + (isRewarded ? " rewarded" : "");
    }
}
