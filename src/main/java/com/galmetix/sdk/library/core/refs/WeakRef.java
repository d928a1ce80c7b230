/*
 * A WeakReference to a View under its own type; get() returns null once the view has been
 * collected.
 */
package com.galmetix.sdk.library.core.refs;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A tracked view, held weakly so that tracking never keeps a closed ad's views alive.
 */
public class WeakRef extends WeakReference<View> {

    public WeakRef(View view) {
        super(view);
    }
}
