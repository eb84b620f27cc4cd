/*
 * Attaches a fragment to the activity built by DasActivityTest.start and checks that it uses the
 * activity's own view model and configuration. It also checks that fragment lifecycle listeners
 * get every event in the order the listeners were added, through to onDestroyed.
 */
package com.talbetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.talbetro.activity.DasActivityTest;
import com.talbetro.activity.DasActivityTest.TestActivity;
import com.talbetro.activity.DasActivityTest.TestConfiguration;
import com.talbetro.activity.DasActivityTest.TestViewModel;
import com.talbetro.config.Configuration;
import com.talbetro.lifecycle.DasViewModel;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DasFragmentTest {
    // V is bound one level below DasFragment's direct subclass, as for the capture fragments.
    public static class BaseFragment<C extends Configuration, V extends DasViewModel<C>> extends DasFragment<C, V> {}

    public static class TestFragment extends BaseFragment<TestConfiguration, TestViewModel> {}

    /**
     * A dynamic proxy records any interface method as "name method", so the expected list is built
     * from method names alone; returning null suits methods that return nothing.
     */
    private static FragmentLifecycleListener recorder(List<String> events, String name) {
        return (FragmentLifecycleListener) Proxy.newProxyInstance(FragmentLifecycleListener.class.getClassLoader(),
                new Class<?>[] {FragmentLifecycleListener.class}, (proxy, method, args) -> {
                    events.add(name + " " + method.getName());
                    return null;
                });
    }

    @Test
    public void fragmentSharesTheActivityViewModelAndConfiguration() {
        TestActivity activity = DasActivityTest.start().get();
        TestFragment fragment = new TestFragment();
        // commitNow attaches the fragment at once, so its fields can be checked on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();

        // assertSame: the fragment must hold the activity's view model instance, not an equal
        // copy.
        assertSame(activity.viewModel, fragment.viewModel);
        // given was loaded in DasActivityTest.start, so this is the configuration the activity
        // received.
        assertEquals("given", fragment.getConfiguration().getString("name"));
    }

    @Test
    public void lifecycleListenersFireInTheDocumentedOrder() {
        ActivityController<TestActivity> controller = DasActivityTest.start();
        TestFragment fragment = new TestFragment();
        List<String> events = new ArrayList<>();
        // Added before the fragment is committed, so onAttached is recorded.
        fragment.addLifecycleListener(recorder(events, "1"));
        fragment.addLifecycleListener(recorder(events, "2"));
        controller.get().getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
        // The activity is already resumed, so committing brings the fragment up to resumed; it
        // then follows pause, stop and destroy.
        controller.pause().stop().destroy();

        // Each event reaches the listeners in the order added; onDestroy drops them before detach.
        List<String> expected = new ArrayList<>();
        for (String event : Arrays.asList("onAttached", "onBeforeCreated", "onCreated", "onActivityCreated", "onStarted",
                "onBeforeResumed", "onResumed", "onAfterResumed", "onBeforePaused", "onPaused", "onAfterPaused",
                "onBeforeStopped", "onStopped", "onBeforeDestroyed", "onDestroyed")) {
            expected.add("1 " + event);
            expected.add("2 " + event);
        }
        // Compared as one list, so any extra, missing, repeated or reordered call fails.
        assertEquals(expected, events);
    }
}
