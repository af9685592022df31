package com.aldenor.orpheodroidui.languages.uart;

import java.util.Map;

/**
 * The routes of one application in {@link UartConfig}: for each locale, the route id of each tour
 * key ("default" for no tour).
 */
public class UartAppConfig {

    /**
     * Maps locale, then tour key or "default", to a route id. It is null when the key is absent.
     */
    public Map<String, Map<String, Integer>> languages;
}
