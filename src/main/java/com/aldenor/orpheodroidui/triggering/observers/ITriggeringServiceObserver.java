package com.aldenor.orpheodroidui.triggering.observers;

import com.aldenor.orpheodroidmodel.triggering.Trigger;

/**
 * Observer of the triggering service: told when a trigger opens its stop and when the visitor
 * leaves a trigger.
 */
public interface ITriggeringServiceObserver {

    /**
     * Called when a trigger has been triggered.
     *
     * @param trigger The trigger.
     * @return true to stop notifying the observers registered before this one, false else.
     */
    boolean triggerStop(Trigger trigger);

    /**
     * Called when the visitor leaves a trigger.
     *
     * @param trigger The trigger left.
     */
    void exitTrigger(Trigger trigger);
}
