// Stand-in for the AMap search SDK: the answer to an address-to-point search (the app starts none).
package com.amap.api.services.geocoder;

/**
 * Empty, unlike the SDK's result, which lists found addresses.
 */
public class GeocodeResult {
}
