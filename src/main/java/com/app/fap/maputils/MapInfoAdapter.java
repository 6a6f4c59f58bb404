/*
 * Static fields shared app-wide: any assignment replaces the values for every reader, with no
 * synchronization.
 */
package com.app.fap.maputils;

/**
 * Distance and duration of the route last drawn, shown in the itinerary popup; empty when there is
 * none.
 */
public class MapInfoAdapter {

    public static String distance = "";
    public static String duration = "";
}
