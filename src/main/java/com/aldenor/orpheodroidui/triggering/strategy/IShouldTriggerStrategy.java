package com.aldenor.orpheodroidui.triggering.strategy;

import com.aldenor.orpheodroidmodel.triggering.Trigger;

/**
 * Decides whether a trigger results in playing its stop.
 */
public interface IShouldTriggerStrategy {

    /**
     * @param trigger The trigger to check.
     * @return true if the trigger should be triggered, false else.
     */
    boolean shouldTrigger(Trigger trigger);
}
