/*
 * Holds one configuration reference and no other state. It stays null until setConfiguration is
 * called, which the factory does right after construction, and it keeps that value until it is set
 * again.
 */
package com.talbetro.lifecycle;

import androidx.lifecycle.ViewModel;

import com.talbetro.config.Configuration;

/**
 * View model shared by a DasActivity and its fragments. It holds the screen's configuration, so the
 * configuration survives configuration changes with it. DasSavedStateViewModelFactory creates it
 * through its public no-argument constructor and gives it a configuration of type C.
 */
public class DasViewModel<C extends Configuration> extends ViewModel {

    private C configuration;

    public C getConfiguration() {
        return configuration;
    }

    public void setConfiguration(final C configuration) {
        this.configuration = configuration;
    }
}
