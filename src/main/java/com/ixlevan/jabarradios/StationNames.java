/*
 * getDefaultStationId ignores its context and always answers the app name's id, and getStationName
 * resolves any string id through the given context.
 */
package com.ixlevan.jabarradios;

import android.content.Context;

/** The name a station shares when nothing plays: a string resource id, by default the app's name. */
final class StationNames {
    private StationNames() {
    }

    static int getDefaultStationId(Context context) {
        return R.string.app_name;
    }

    static String getStationName(Context context, int stationId) {
        return context.getString(stationId);
    }
}
