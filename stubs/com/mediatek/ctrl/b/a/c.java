package com.mediatek.ctrl.b.a;

/**
 * Stand-in for the MediaTek SDK's firmware-transfer listener (called by its short names):
 * a(String) customer info, a(b) info bean, a(int) status (2 sent), b(int) connection state
 * (5 lost), c(int) progress 0..100.
 */
public interface c {
    void a(String msg);

    void a(b bean);

    void a(int status);

    void b(int newState);

    void c(int percentage);
}
