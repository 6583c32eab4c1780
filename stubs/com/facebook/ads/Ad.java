package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network, which can't be had here: the type of an ad that
 * listeners are handed.
 */
public interface Ad {
}
