// Stand-in for the Webtrekk Android SDK's TrackingParameter (com.webtrekk.webtrekksdk), which is not served here.
package com.webtrekk.webtrekksdk;

import java.util.EnumMap;
import java.util.Map;

/**
 * Parameters of one tracking request, as Webtrekk.track(TrackingParameter) sends them.
 */
public class TrackingParameter
{
    public enum Parameter
    {
        /**
         * Only ACTION_NAME here; the SDK's Parameter enum has many more keys.
         */
        ACTION_NAME
    }

    private final EnumMap<Parameter, String> values = new EnumMap<Parameter, String>(Parameter.class);

    public TrackingParameter add(Parameter key, String value)
    {
        values.put(key, value);
        return this;
    }

    Map<Parameter, String> getValues()
    {
        return values;
    }
}
