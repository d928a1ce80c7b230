// Stand-in for the Fyber SDK: the format that onAdNotAvailable names (the stand-in never calls it,
// so it names no format).
package com.fyber.ads;

public enum AdFormat {
}
