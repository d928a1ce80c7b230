/*
 * Hands out a new JsonBuilder on every call, so no builder is ever shared between two passes.
 */
package com.galmetix.sdk.library.core.builder;

/**
 * Gives the tracker a fresh builder for each pass.
 */
public class BuilderFactory {

    public JsonBuilder createBuilder() {
        return new JsonBuilder();
    }
}
