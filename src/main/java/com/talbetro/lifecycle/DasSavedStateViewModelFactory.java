/*
 * On each create call the factory checks the requested class and reads C from its DasViewModel
 * type argument. It builds the configuration from the held Resources, builds the view model, and
 * sets the configuration on it before returning it. Every configuration this factory makes
 * receives the same Resources given at construction. A failure at any step stops the call, so no
 * half-built view model is ever returned.
 */
package com.talbetro.lifecycle;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.AbstractSavedStateViewModelFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.talbetro.config.Configuration;
import com.talbetro.util.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;

/**
 * Creates DasViewModels with their configuration. The configuration class is the view model's
 * type argument C of DasViewModel, resolved by reflection, so the view model class must bind C to
 * a real class. That class is created through its public (Resources) constructor, which gives it
 * its defaults.
 */
public class DasSavedStateViewModelFactory extends AbstractSavedStateViewModelFactory {

    private final Resources resources;

    public DasSavedStateViewModelFactory(@NonNull final Resources resources, @NonNull final FragmentActivity owner, final Bundle defaults) {
        // The owner supplies the SavedStateRegistry, and the defaults Bundle gives the default
        // values for each SavedStateHandle.
        super(owner, defaults);

        this.resources = resources;
    }

    /**
     * Throws IllegalArgumentException for a class that is not a DasViewModel, and RuntimeException
     * when the view model or its configuration cannot be instantiated.
     */
    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    protected <T extends ViewModel> T create(@NonNull final String key, @NonNull final Class<T> modelClass, @NonNull final SavedStateHandle handle) {
        if (!DasViewModel.class.isAssignableFrom(modelClass)) {
            throw new IllegalArgumentException(modelClass.getName() + " is not a " + DasViewModel.class.getName());
        }

        // Index 0 is C, the only type parameter of DasViewModel.
        final Class<?> configurationClass = ReflectionUtils.getGenericTypeParameterClass(modelClass, DasViewModel.class, 0);

        try {
            // The configuration is built first, so one that cannot be made stops the call before
            // any view model exists. getConstructor finds only public constructors, so a
            // non-public one ends in NoSuchMethodException, wrapped below.
            final Configuration configuration = (Configuration) configurationClass.getConstructor(Resources.class).newInstance(resources);
            final DasViewModel<Configuration> viewModel = (DasViewModel<Configuration>) modelClass.getConstructor().newInstance();

            // The configuration is set before the view model is returned, so callers of this
            // factory never receive one with a null configuration.
            viewModel.setConfiguration(configuration);

            return (T) viewModel;
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException exception) {
            throw new RuntimeException("Cannot create an instance of " + modelClass.getName(), exception);
        }
    }
}
