package com.ralvevik.client.core;

/**
 * Resource class of this module; it declares no resources.
 */
public final class R {
    private R() {}
}
