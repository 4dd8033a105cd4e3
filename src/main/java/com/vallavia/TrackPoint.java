package com.vallavia;

/**
 * A point of the user's track. The app only declares a queue of them.
 */
public class TrackPoint {
}
