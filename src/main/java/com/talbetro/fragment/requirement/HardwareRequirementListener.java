/*
 * Results come per feature, naming it, and for the whole set. The source is typed Object, so a
 * listener needs no fragment class.
 */
package com.talbetro.fragment.requirement;

/**
 * Receives the results of the hardware feature checks a capture fragment makes before opening the
 * camera. The source is the fragment that checked; a feature is a PackageManager feature name.
 */
public interface HardwareRequirementListener {

    void onHardwareRequirementFailed(Object source, String feature);

    void onHardwareRequirementMet(Object source, String feature);

    void onHardwareRequirementsFailed(Object source);

    void onHardwareRequirementsMet(Object source);
}
