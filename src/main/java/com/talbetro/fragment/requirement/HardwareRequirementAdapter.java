/*
 * Covers met and failed per feature and met and failed for the whole set. The bodies ignore source
 * and feature and keep no state, so one instance can be shared.
 */
package com.talbetro.fragment.requirement;

/**
 * Empty HardwareRequirementListener, so a listener overrides only the results it needs.
 */
public class HardwareRequirementAdapter implements HardwareRequirementListener {

    @Override
    public void onHardwareRequirementFailed(final Object source, final String feature) {
    }

    @Override
    public void onHardwareRequirementMet(final Object source, final String feature) {
    }

    @Override
    public void onHardwareRequirementsFailed(final Object source) {
    }

    @Override
    public void onHardwareRequirementsMet(final Object source) {
    }
}
