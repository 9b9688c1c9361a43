/*
 * Declares ProfileState with one private static field of its own type.
 */
package com.lanvolia.heart.util.dw038update.leprofiles.state;

public class ProfileState {
    private static ProfileState instance;
}
