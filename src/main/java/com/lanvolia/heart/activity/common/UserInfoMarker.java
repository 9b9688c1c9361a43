/*
 * Declares an empty marker interface that has no methods.
 */
package com.lanvolia.heart.activity.common;

public interface UserInfoMarker {

}
