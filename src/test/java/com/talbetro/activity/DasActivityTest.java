/*
 * Tests DasActivity with a minimal configuration, view model and activity. start() is shared with
 * DasFragmentTest: it launches the activity through DasActivity.startActivity from the
 * application, checks the new-task flag, and builds the activity from the recorded intent. The
 * tests then check that the loaded configuration reaches the activity and that lifecycle listeners
 * run in the order they were added.
 */
package com.talbetro.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.talbetro.config.Configuration;
import com.talbetro.lifecycle.DasViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DasActivityTest {
    /**
     * The constructor loads name=default, so reading any other name later shows the value came
     * through the intent.
     */
    public static class TestConfiguration extends Configuration {
        public TestConfiguration(Resources resources) {
            load(Collections.singletonMap("name", "default"));
        }
    }

    public static class TestViewModel extends DasViewModel<TestConfiguration> {}

    public static class TestActivity extends DasActivity<TestConfiguration, TestViewModel> {
        public final List<String> events = new ArrayList<>();

        public TestActivity() {
            // Registered in the constructor, before onCreate, so the created event is already
            // recorded.
            addActivityLifecycleListener(new RecordingActivityListener(events, "1"));
            addActivityLifecycleListener(new RecordingActivityListener(events, "2"));
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so that the AppCompat theme is in place when the activity
            // builds its views.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }
    }

    /** Starts TestActivity from the application with name=given, as the SDK's facade does. */
    public static ActivityController<TestActivity> start() {
        Application application = RuntimeEnvironment.getApplication();
        TestConfiguration configuration = new TestConfiguration(application.getResources());
        // Overrides name after construction, so the activity must see the loaded value, given, and
        // not default.
        configuration.load(Collections.singletonMap("name", "given"));
        DasActivity.startActivity(application, TestActivity.class, configuration);

        // Under Robolectric, startActivity launches nothing; the shadow records the intent, which
        // is then checked and used to build the activity.
        Intent intent = shadowOf(application).getNextStartedActivity();
        // Started from an Application context, the intent must carry FLAG_ACTIVITY_NEW_TASK,
        // because Android demands a new task outside an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup drives the activity through create, start and resume, so the controller returned
        // holds a resumed activity.
        return Robolectric.buildActivity(TestActivity.class, intent).setup();
    }

    @Test
    public void configurationGivenToStartActivityReachesTheActivity() {
        TestActivity activity = start().get();
        assertEquals("given", activity.configuration().getString("name"));

        // From an activity, no new task.
        DasActivity.startActivity(activity, new Intent(activity, TestActivity.class), activity.configuration());
        // Started from an activity, the same call must leave FLAG_ACTIVITY_NEW_TASK clear.
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void lifecycleListenersFireInTheOrderAdded() {
        ActivityController<TestActivity> controller = start();
        // Continues from the resumed state that setup left.
        controller.pause().stop().destroy();

        // Started and stopped are missing because RecordingActivityListener records only created,
        // resumed, paused and beforeDestroyed; in each pair, listener 1 comes before 2.
        assertEquals(Arrays.asList("1 created", "2 created", "1 resumed", "2 resumed", "1 paused", "2 paused",
                "1 beforeDestroyed", "2 beforeDestroyed"), controller.get().events);
    }
}
