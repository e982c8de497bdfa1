package com.zf.socialgamingnetwork;

/**
 * Game network module (achievements, leaderboards) registered under GameView.GameNetworkJNIKey.
 */
public interface GameNetwork {
}
