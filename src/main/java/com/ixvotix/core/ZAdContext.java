package com.ixvotix.core;

/**
 * Context that the ad modules share.
 */
public interface ZAdContext {
}
