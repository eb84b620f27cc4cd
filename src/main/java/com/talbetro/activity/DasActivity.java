/*
 * Gives the SDK's screens a common start-up path. A caller writes the configuration into the
 * intent through startActivity. onCreate then obtains the view model, loads the intent's values
 * into its configuration and only afterwards fires the created event, so listeners and subclasses
 * see a ready configuration. Each event iterates over a snapshot of the listener list.
 */
package com.talbetro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.talbetro.config.Configuration;
import com.talbetro.lifecycle.DasSavedStateViewModelFactory;
import com.talbetro.lifecycle.DasViewModel;
import com.talbetro.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity of the SDK's screens. It is started with its configuration in the intent
 * (startActivity), keeps that configuration in an activity-scoped view model that its DasFragments
 * share, and reports its lifecycle to registered listeners. The view model class is resolved from
 * type argument V by reflection, so a concrete subclass must bind V to a real class.
 */
public abstract class DasActivity<C extends Configuration, V extends DasViewModel<C>> extends AppCompatActivity {

    /**
     * Kept in insertion order. The same listener added twice is notified twice per event.
     */
    private final List<ActivityLifecycleListener> lifecycleListenerList = new ArrayList<>();

    /**
     * Set in onCreate, before the created event.
     */
    public V viewModel;

    /**
     * Saves the configuration into the intent and starts it. From a context that is not an
     * activity, such as the application, the activity starts in a new task.
     */
    public static void startActivity(final Context context, final Intent intent, final Configuration configuration) {
        // Written before the flag and the start, so the started activity finds the values in
        // getIntent() when initializeConfiguration runs.
        configuration.save(intent);

        // The platform rejects a start from a non-activity context without FLAG_ACTIVITY_NEW_TASK,
        // hence the flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    public static void startActivity(final Context context, final Class<?> activityClass, final Configuration configuration) {
        startActivity(context, new Intent(context, activityClass), configuration);
    }

    /**
     * Listeners are notified in the order they were added. Adding one in the subclass constructor
     * lets it receive the created event.
     */
    public void addActivityLifecycleListener(final ActivityLifecycleListener listener) {
        lifecycleListenerList.add(listener);
    }

    /**
     * The view model's configuration, with the values of the intent loaded over its defaults.
     * Available from the created event on.
     */
    public C configuration() {
        // Calling this before onCreate has set viewModel throws NullPointerException.
        return viewModel.getConfiguration();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initializeViewModel() {
        // Index 1 is V, the second type parameter of DasActivity.
        final Class clazz = ReflectionUtils.getGenericTypeParameterClass(getClass(), DasActivity.class, 1);

        // A new factory is built on every create, but ViewModelProvider uses it only when this
        // activity has no instance yet. After a rotation the existing view model, with its
        // configuration, is reused.
        final DasSavedStateViewModelFactory factory = new DasSavedStateViewModelFactory(getResources(), this, new Bundle());

        // Scoped to this activity: its DasFragments get the same view model.
        viewModel = (V) new ViewModelProvider(this, factory).get(clazz);
    }

    private void initializeConfiguration() {
        // Takes the current configuration, overlays the intent's values and stores it back. On
        // recreation the same intent is loaded again over the configuration the view model kept.
        final C configuration = viewModel.getConfiguration();

        configuration.load(getIntent());

        viewModel.setConfiguration(configuration);
    }

    /**
     * The array is a snapshot, so a listener may add or remove listeners while being notified;
     * such changes apply from the next event on.
     */
    private ActivityLifecycleListener[] listeners() {
        return lifecycleListenerList.toArray(new ActivityLifecycleListener[0]);
    }

    /**
     * The created event fires after super.onCreate, the view model and the configuration.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The order matters: the view model must exist before initializeConfiguration reads it,
        // and listeners are notified only after both steps.
        super.onCreate(savedInstanceState);

        initializeViewModel();
        initializeConfiguration();

        for (final ActivityLifecycleListener listener : listeners()) {
            listener.onCreated(this, savedInstanceState);
        }
    }

    /**
     * The resumed event fires after super.onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        for (final ActivityLifecycleListener listener : listeners()) {
            listener.onResumed(this);
        }
    }

    /**
     * The paused event fires after super.onPause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        for (final ActivityLifecycleListener listener : listeners()) {
            listener.onPaused(this);
        }
    }

    /**
     * The before-destroyed event fires before super.onDestroy, while the fragments still exist.
     */
    @Override
    protected void onDestroy() {
        for (final ActivityLifecycleListener listener : listeners()) {
            listener.onBeforeDestroyed(this);
        }

        super.onDestroy();
    }
}
