package com.lanvolia.heart.util.dw038update.leprofiles.listener;

/**
 * LE profile events listener held by ProfileListenerHolder; no event is delivered to it yet.
 */
public interface LeProfileCallback {
}
