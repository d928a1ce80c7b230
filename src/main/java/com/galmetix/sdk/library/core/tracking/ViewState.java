package com.galmetix.sdk.library.core.tracking;

/**
 * Where a view stands against the visible ad views of a pass.
 */
public enum ViewState {
    /** On the chain from a visible ad view up to its window's root. */
    PARENT_VIEW,
    /** Off every chain, drawn after an ad view: it may cover the ad. */
    OBSTRUCTION_VIEW,
    /** Off every chain, drawn before any ad view: it lies under the ad. */
    UNDERLYING_VIEW
}
