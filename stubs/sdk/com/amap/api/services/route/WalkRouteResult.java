// Stand-in for the AMap search SDK: the answer to a walking route search (the app starts none).
package com.amap.api.services.route;

/**
 * Empty here, while the SDK's result carries the walking paths it found.
 */
public class WalkRouteResult {
}
