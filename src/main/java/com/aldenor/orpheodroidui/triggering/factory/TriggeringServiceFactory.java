/*
 * Builds the set of triggering managers a TriggeringService runs, choosing each one from boolean
 * resource flags, and supplies the default strategy that decides whether a trigger may fire.
 * Managers are keyed by type strings such as MANAGER_TYPE_GPS, and each one is built from the
 * service's application context plus the service itself.
 */
package com.aldenor.orpheodroidui.triggering.factory;

import android.content.Context;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.triggering.manager.GpsTriggeringManager;
import com.aldenor.orpheodroidui.triggering.manager.ITriggeringManager;
import com.aldenor.orpheodroidui.triggering.manager.InfraredTriggeringManager;
import com.aldenor.orpheodroidui.triggering.manager.UartTriggeringManager;
import com.aldenor.orpheodroidui.triggering.manager.ble.BleSdkTriggeringManager;
import com.aldenor.orpheodroidui.triggering.manager.ble.BleTriggeringManager;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.aldenor.orpheodroidui.triggering.strategy.DefaultShouldTriggerStrategy;
import com.aldenor.orpheodroidui.triggering.strategy.IShouldTriggerStrategy;

import java.util.HashMap;

/**
 * Default Triggering Service factory
 */
public class TriggeringServiceFactory implements ITriggeringServiceFactory {

    @Override
    public HashMap<String, ITriggeringManager> createTriggeringManagers(Context context, TriggeringService service) {
        // A null service yields null rather than an empty map, so callers must handle both
        // results.
        if ( service == null ) return null;

        final HashMap<String, ITriggeringManager> triggeringManagers = new HashMap<>();

        if (context.getResources().getBoolean(R.bool.gps))
            triggeringManagers.put("MANAGER_TYPE_GPS", new GpsTriggeringManager(service.getApplicationContext(), service));

        if (context.getResources().getBoolean(R.bool.neo_infrared))
            triggeringManagers.put("MANAGER_TYPE_INFRARED", new InfraredTriggeringManager(service.getApplicationContext(), service));

        // The UART manager is created when either the uart flag or the uart_triggering flag is
        // set.
        if ((context.getResources().getBoolean(R.bool.uart)) || (context.getResources().getBoolean(R.bool.uart_triggering)))
            triggeringManagers.put("MANAGER_TYPE_UART", new UartTriggeringManager(service.getApplicationContext(), service));

        // Both BLE variants share the MANAGER_TYPE_BLE key, so at most one is stored. The plain
        // manager needs ble on and ble_use_sdk off; the SDK manager is chosen whenever ble_use_sdk
        // is on, whatever the ble flag says.
        if (context.getResources().getBoolean(R.bool.ble) && !context.getResources().getBoolean(R.bool.ble_use_sdk))
            triggeringManagers.put("MANAGER_TYPE_BLE", new BleTriggeringManager(service.getApplicationContext(), service));
        else if (context.getResources().getBoolean(R.bool.ble_use_sdk))
            triggeringManagers.put("MANAGER_TYPE_BLE", new BleSdkTriggeringManager(service.getApplicationContext(), service));

        return triggeringManagers;
    }

    @Override
    public IShouldTriggerStrategy createShouldTriggerStrategy(Context context, TriggeringService service) {
        // A new strategy is created on each call, built from both the service and the context.
        return new DefaultShouldTriggerStrategy(service, context);
    }
}
