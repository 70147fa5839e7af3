package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's Overlay: anything a MapView holds in getOverlays().
 */
public class Overlay {
}
