/*
 * Stand-in for the AMap search SDK's GeocodeResult (com.amap.api.services.geocoder), written for this project
 * from the app's calls; it is not the SDK's code. The app only names the type (forward geocoding
 * is never asked for).
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
