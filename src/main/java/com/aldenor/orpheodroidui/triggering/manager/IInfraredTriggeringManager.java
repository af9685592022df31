package com.aldenor.orpheodroidui.triggering.manager;

/**
 * Triggering manager working on infrared key codes.
 */
public interface IInfraredTriggeringManager extends ITriggeringManager {

    /**
     * Ignores the infrared triggers during the given time.
     *
     * @param duration The pause in milliseconds.
     */
    void pauseInfraredTriggeringDuring(int duration);
}
