/* Stand-in for the SensorsData analytics SDK (the served SDK lacks members the app calls): called members only. */
package com.sensorsdata.analytics.android.sdk;

import org.json.JSONObject;

public interface SensorsDataDynamicSuperProperties {
    JSONObject getDynamicSuperProperties();
}
