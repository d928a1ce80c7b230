// Stand-in for the NativeX SDK's placement names; the adapter only checks that the class exists,
// since its placements are plain names.
package com.nativex.monetization.enums;

public enum NativeXAdPlacement {
}
