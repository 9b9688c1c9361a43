package com.mediatek.ctrl.b.a;

/** Stand-in for the MediaTek SDK's firmware-transfer info bean (called by its short name). */
public class b {
}
