package com.mediatek.wearable.a;

/** Stand-in for a MediaTek wearable SDK client type: only used as a field type by the app. */
public class b {
}
