/*
 * Base fragment that turns each Android lifecycle callback into events for registered listeners,
 * and that builds its view model and configuration when it is created. The lifecycle overrides are
 * final, so a subclass reacts to lifecycle steps by adding a FragmentLifecycleListener rather than
 * by overriding. In onCreate the view model is fetched first and the configuration is then read
 * from it, filled from the hosting activity's intent and stored back, before any listener hears of
 * creation. Errors are passed to exception listeners through notifyException, and there are
 * helpers for display size, navigation bar height and rotation.
 */
package com.talbetro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.talbetro.config.Configuration;
import com.talbetro.display.DisplayOrientation;
import com.talbetro.display.DisplayUtils;
import com.talbetro.lifecycle.DasSavedStateViewModelFactory;
import com.talbetro.lifecycle.DasViewModel;
import com.talbetro.log.Log;
import com.talbetro.util.ReflectionUtils;
import com.talbetro.vdlibraryimageprocessing.ValiDas;

import java.util.LinkedList;
import java.util.Objects;

public abstract class DasFragment<C extends Configuration, V extends DasViewModel<C>> extends Fragment {
    private static final String ACTIVITY_IS_NULL = "Activity is null.";
    private static final String DISPLAY_IS_NULL = "Display is null.";
    private static final String WINDOW_MANAGER_IS_NULL = "Window manager is null.";
    /**
     * Used by runOnUiThread for its warning when no activity is attached.
     */
    private static final String LOG_TAG = DasFragment.class.getSimpleName();
    /**
     * Null until onCreate runs initializeConfiguration; getConfiguration throws while it is null.
     */
    private C configuration;
    /**
     * push inserts at the head, so the list holds listeners newest first; the same listener may be
     * added twice and is then notified twice.
     */
    private LinkedList<FragmentExceptionListener> exceptionListenerList = new LinkedList<>();
    /**
     * Cleared at the end of onDestroy, so listeners must be added again for a new fragment
     * instance.
     */
    private LinkedList<FragmentLifecycleListener> lifecycleListenerList = new LinkedList<>();
    /**
     * Set in onCreate through an activity-scoped ViewModelProvider.
     */
    protected V viewModel;

    private void fireFragmentExceptionEvent(final FragmentExceptionEvent fragmentEvent)
    {
        // Listeners are notified in reverse order of the list.
        Object listenerList[] = exceptionListenerList.toArray();
        int numListeners = listenerList.length;

        // Because push puts new listeners at the head, walking from the last index down notifies
        // them in the order they were added: adding A then B gives [B, A], so A runs at index 1
        // and then B at index 0.
        for (int i = numListeners - 1; i >= 0; i--) {
            FragmentExceptionListener listener = (FragmentExceptionListener)listenerList[i];
            fragmentEvent.dispatch(listener);
        }
    }

    private void fireFragmentLifecycleEvent(final FragmentLifecycleEvent fragmentEvent)
    {
        // Listeners are notified in reverse order of the list.
        Object listenerList[] = lifecycleListenerList.toArray();
        int numListeners = listenerList.length;

        for (int i = numListeners - 1; i >= 0; i--) {
            FragmentLifecycleListener listener = (FragmentLifecycleListener)listenerList[i];
            fragmentEvent.dispatch(listener);
        }
    }

    private void fireOnActivityCreated() {
        // Each fire method wraps one listener call in a FragmentLifecycleEvent so that a single
        // loop in fireFragmentLifecycleEvent serves every lifecycle step.
        fireFragmentLifecycleEvent(new FragmentLifecycleEvent() {
            @Override
            public void dispatch(FragmentLifecycleListener listener) {
                listener.onActivityCreated(DasFragment.this);
            }
        });
    }

    private void fireOnAfterPaused() {
        fireFragmentLifecycleEvent(new FragmentLifecycleEvent() {
            @Override
            public void dispatch(FragmentLifecycleListener listener) {
                listener.onAfterPaused(DasFragment.this);
            }
        });
    }

    private void fireOnAfterResumed() {
        fireFragmentLifecycleEvent(new FragmentLifecycleEvent() {
            @Override
            public void dispatch(FragmentLifecycleListener listener) {
                listener.onAfterResumed(DasFragment.this);
            }
        });
    }

    /**
     * The context is final so that the anonymous event can capture it and pass it on to each
     * listener.
     */
    private void fireOnAttached(final Context context)
    {
        fireFragmentLifecycleEvent(new FragmentLifecycleEvent() {
            @Override
            public void dispatch(FragmentLifecycleListener listener) {
                listener.onAttached(DasFragment.this, context);
            }
        });
    }

    private void fireOnBeforeCreated(final Bundle savedInstanceState)
    {
        fireFragmentLifecycleEvent(new FragmentLifecycleEvent() {
            @Override
            public void dispatch(FragmentLifecycleListener listener) {
                listener.onBeforeCreated(DasFragment.this, savedInstanceState);
            }
        });
    }

    private void fireOnBeforeDestroyed() {
        fireFragmentLifecycleEvent(new FragmentLifecycleEvent() {
            @Override
            public void dispatch(FragmentLifecycleListener listener) {
                listener.onBeforeDestroyed(DasFragment.this);
            }
        });
    }

    private void fireOnBeforePaused() {
        fireFragmentLifecycleEvent(new FragmentLifecycleEvent() {
            @Override
            public void dispatch(FragmentLifecycleListener listener) {
                listener.onBeforePaused(DasFragment.this);
            }
        });
    }

    private void fireOnBeforeResumed() {
        fireFragmentLifecycleEvent(new FragmentLifecycleEvent() {
            @Override
            public void dispatch(FragmentLifecycleListener listener) {
                listener.onBeforeResumed(DasFragment.this);
            }
        });
    }

    private void fireOnBeforeStopped() {
        fireFragmentLifecycleEvent(new FragmentLifecycleEvent() {
            @Override
            public void dispatch(FragmentLifecycleListener listener) {
                listener.onBeforeStopped(DasFragment.this);
            }
        });
    }

    private void fireOnCreated(final Bundle savedInstanceState)
    {
        fireFragmentLifecycleEvent(new FragmentLifecycleEvent() {
            @Override
            public void dispatch(FragmentLifecycleListener listener) {
                listener.onCreated(DasFragment.this, savedInstanceState);
            }
        });
    }

    private void fireOnDestroyed()
    {
        fireFragmentLifecycleEvent(new FragmentLifecycleEvent() {
            @Override
            public void dispatch(FragmentLifecycleListener listener) {
                listener.onDestroyed(DasFragment.this);
            }
        });
    }

    private void fireOnDetached()
    {
        fireFragmentLifecycleEvent(new FragmentLifecycleEvent() {
            @Override
            public void dispatch(FragmentLifecycleListener listener) {
                listener.onDetached(DasFragment.this);
            }
        });

    }

    private void fireOnPaused()
    {
        fireFragmentLifecycleEvent(new FragmentLifecycleEvent() {
            @Override
            public void dispatch(FragmentLifecycleListener listener) {
                listener.onPaused(DasFragment.this);
            }
        });
    }

    private void fireOnResumed()
    {
        fireFragmentLifecycleEvent(new FragmentLifecycleEvent() {
            @Override
            public void dispatch(FragmentLifecycleListener listener) {
                listener.onResumed(DasFragment.this);
            }
        });
    }

    private void fireOnStarted()
    {
        fireFragmentLifecycleEvent(new FragmentLifecycleEvent() {
            @Override
            public void dispatch(FragmentLifecycleListener listener) {
                listener.onStarted(DasFragment.this);
            }
        });
    }

    private void fireOnStopped()
    {
        fireFragmentLifecycleEvent(new FragmentLifecycleEvent() {
            @Override
            public void dispatch(FragmentLifecycleListener listener) {
                listener.onStopped(DasFragment.this);
            }
        });

    }

    @SuppressWarnings("unchecked")
    private void initializeConfiguration() {
        // Relies on initializeViewModel having run first, since viewModel is null before it.
        configuration = viewModel.getConfiguration();

        // getActivity is not null-checked here; it is only reached from onCreate after
        // requireActivity has already succeeded.
        Intent intent = getActivity().getIntent();
        configuration.load(intent);

        // Writing the filled configuration back keeps the view model's copy the same as the one
        // getConfiguration returns.
        viewModel.setConfiguration(configuration);
    }

    @SuppressWarnings("unchecked")
    private void initializeViewModel() {
        FragmentActivity activity = requireActivity();
        // Index 1 picks the second type parameter, V, from the concrete subclass, so that class
        // must declare V with a concrete type for this lookup to work.
        Class clazz = ReflectionUtils.getGenericTypeParameterClass(getClass(), DasFragment.class, 1);

        DasSavedStateViewModelFactory factory = new DasSavedStateViewModelFactory(getResources(), activity, new Bundle());

        // The provider is keyed to the activity, so fragments of the same activity that ask for
        // the same class share one view model, and an existing instance is returned instead of a
        // new one.
        ViewModelProvider provider = new ViewModelProvider(activity, factory);
        viewModel = (V) provider.get(clazz);
    }

    /**
     * If no exception listener is registered, the throwable is dropped without any trace.
     */
    protected void notifyException(final Throwable throwable)
    {
        fireFragmentExceptionEvent(new FragmentExceptionEvent() {
            @Override
            public void dispatch(FragmentExceptionListener listener) {
                listener.onException(DasFragment.this, throwable);
            }
        });

    }
    public void addExceptionListener(FragmentExceptionListener listener)
    {
        // push is LinkedList.addFirst; see fireFragmentExceptionEvent for how this sets
        // notification order.
        exceptionListenerList.push(listener);
    }

    public void addLifecycleListener(FragmentLifecycleListener listener)
    {
        lifecycleListenerList.push(listener);
    }

    public Point getDisplaySize()
    {
        // Reads the default display through the application context, and sizes it using the
        // orientation that ValiDas reports.
        Display display = DisplayUtils.getDefaultDisplay(getActivity().getApplicationContext());
        DisplayOrientation orientation= ValiDas.getDisplayOrientation();
        return DisplayUtils.getSize(display, orientation);
    }

    public int getNavBarHeight()
    {
        Display display = DisplayUtils.getDefaultDisplay(getActivity().getApplicationContext());
        return DisplayUtils.getNavBarHeight(display);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fireOnActivityCreated();
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        fireOnAttached(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and before the view model is built.
        ValiDas.getInstance(getContext());
        super.onCreate(savedInstanceState);
        initializeViewModel();
        initializeConfiguration();
        // Both creation events fire only after the configuration is loaded, so listeners can
        // already call getConfiguration.
        fireOnBeforeCreated(savedInstanceState);
        fireOnCreated(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        // The before event fires ahead of super.onDestroy and the plain event after it, so
        // listeners see both sides of the platform call.
        fireOnBeforeDestroyed();
        super.onDestroy();
        fireOnDestroyed();
        // Only lifecycle listeners are cleared here; exception listeners stay registered.
        lifecycleListenerList.clear();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        fireOnDetached();
    }

    @Override
    public final void onPause() {
        // Unlike onStop and onDestroy, all three pause events fire after super.onPause, so even
        // onBeforePaused runs once the platform pause is done.
        super.onPause();
        fireOnBeforePaused();
        fireOnPaused();
        fireOnAfterPaused();
    }

    @Override
    public final void onResume() {
        // All three resume events fire after super.onResume, in before, plain, after order.
        super.onResume();
        fireOnBeforeResumed();
        fireOnResumed();
        fireOnAfterResumed();
    }

    @Override
    public final void onStart() {
        super.onStart();
        fireOnStarted();
    }

    @Override
    public final void onStop() {
        // onBeforeStopped runs ahead of the platform stop and onStopped runs after it.
        fireOnBeforeStopped();
        super.onStop();
        fireOnStopped();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Final with nothing added, so subclasses cannot hook view creation here.
        super.onViewCreated(view, savedInstanceState);
    }

    protected C getConfiguration()
    {
        return Objects.requireNonNull(
                configuration,
                "The configuration is null and not available before the onCreate and after onDestroy lifecycle events."
        );
    }
    /**
     * LinkedList.remove drops only the first match, so a listener added twice still gets events
     * once more after one call.
     */
    public void removeExceptionListener(FragmentExceptionListener listener)
    {
        exceptionListenerList.remove(listener);
    }

    public void removeLifecycleListener(FragmentLifecycleListener listener)
    {
        lifecycleListenerList.remove(listener);
    }

    /**
     * When the fragment has no activity the runnable is not run and not queued; only a warning is
     * logged.
     */
    public final void runOnUiThread(Runnable runnable)
    {
        android.app.Activity activity = getActivity();

        if(activity != null)
        {
            activity.runOnUiThread(runnable);
        }
        else
        {
            Log.w(LOG_TAG, "Intent to run a runnable on the activity while the activity does (no longer) exist.");
        }
    }

    protected int getWindowRotation() {
        // Each step throws NullPointerException with its own message, so a detached fragment fails
        // here rather than returning a rotation.
        Activity activity = Objects.requireNonNull(getActivity(), ACTIVITY_IS_NULL);
        WindowManager windowManager = Objects.requireNonNull(activity.getWindowManager(), WINDOW_MANAGER_IS_NULL);
        Display display = Objects.requireNonNull(windowManager.getDefaultDisplay(), DISPLAY_IS_NULL);
        return display.getRotation();
    }

    protected int getDisplayRotationDegrees() {
        int rotationDegrees = 0;

        // Keep track of the display rotation.
        final int windowRotation = getWindowRotation();
        // A value outside the four Surface constants leaves rotationDegrees at 0; for example
        // ROTATION_90 gives 90 and ROTATION_270 gives 270.
        switch (windowRotation) {
            case Surface.ROTATION_0:
                rotationDegrees = 0;
                break;
            case Surface.ROTATION_90:
                rotationDegrees = 90;
                break;
            case Surface.ROTATION_180:
                rotationDegrees = 180;
                break;
            case Surface.ROTATION_270:
                rotationDegrees = 270;
                break;
        }

        return rotationDegrees;
    }

    /**
     * One method that applies an event to a listener, shared by the exception and lifecycle events
     * so that each fire loop can stay the same.
     */
    private interface FragmentEvent<L extends FragmentListener>
    {
        void dispatch(L listener);
    }

    private interface FragmentExceptionEvent extends FragmentEvent<FragmentExceptionListener> {}
    private interface FragmentLifecycleEvent extends FragmentEvent<FragmentLifecycleListener>{}
}
