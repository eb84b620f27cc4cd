/*
 * Immutable holder of six strings for the Firebase logger. Every field is final and set once in
 * the constructor, and each getter returns its field unchanged. The class is final, so no subclass
 * can add mutable state.
 */
package com.talbetro.logger.firebase;

import com.talbetro.logger.Configuration;

/**
 * Settings of the Firebase logger: the user the session belongs to and the Firebase project.
 */
public final class FirebaseConfiguration extends Configuration {
    private final String userId;
    private final String userSuffix;
    private final String applicationId;
    private final String projectId;
    private final String storageBucket;
    private final String module;

    /**
     * Nothing is checked here: null or empty values are stored as given, so any validation falls
     * to whoever reads them.
     */
    public FirebaseConfiguration(String userId, String userSuffix, String applicationId, String projectId,
                                 String storageBucket, String module) {
        this.userId = userId;
        this.userSuffix = userSuffix;
        this.applicationId = applicationId;
        this.projectId = projectId;
        this.storageBucket = storageBucket;
        this.module = module;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserSuffix() {
        return userSuffix;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getStorageBucket() {
        return storageBucket;
    }

    public String getModule() {
        return module;
    }
}
