package com.aldenor.orpheodroidui.triggering.factory;

import android.content.Context;

import com.aldenor.orpheodroidui.triggering.manager.ITriggeringManager;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.aldenor.orpheodroidui.triggering.strategy.IShouldTriggerStrategy;

import java.util.HashMap;

/**
 * Builds the parts of the triggering service; the class is named by the resource
 * trigger_service_factory_class.
 */
public interface ITriggeringServiceFactory {

    /**
     * @return the triggering managers keyed by their TriggeringService.MANAGER_TYPE_* name.
     */
    HashMap<String, ITriggeringManager> createTriggeringManagers(Context context, TriggeringService service);

    /**
     * @return the strategy deciding whether a trigger plays its stop.
     */
    IShouldTriggerStrategy createShouldTriggerStrategy(Context context, TriggeringService service);
}
