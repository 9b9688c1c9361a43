package com.mediatek.wearable;

/** Stand-in for the MediaTek wearable SDK's controller base (the type e.a(c)/e.b(c) add and remove). */
public class c {
}
