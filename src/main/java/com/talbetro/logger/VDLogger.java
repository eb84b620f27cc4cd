package com.talbetro.logger;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbetro.logger.android.AndroidLogger;
import com.talbetro.logger.exception.VDLoggerConfigurationException;
import com.talbetro.logger.exception.VDLoggerNoLoggerException;
import com.talbetro.logger.firebase.FirebaseConfiguration;
import com.talbetro.logger.firebase.FirebaseLogger;
import com.talbetro.logger.interfaces.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 *  VDLogger class, logger implementation for Android their very own log system
 *  and implementation for Firebase so we can log our messages in the Firebase system
 */

public class VDLogger {
    private static final String TAG = "VDLogger";

    /**
     * Source-retained marker for the logger type arguments; it does not exist at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Loggers{}

    /**
     * Bit values: ANDROID is 1, FIREBASE is 2. addLogger matches single values only, so an OR-ed 3
     * adds no logger.
     */
    public static final int ANDROID = 0x01;
    public static final int FIREBASE = ANDROID << 1;

    /**
     * Loggers receive each call in the order they were added.
     */
    private List<Logger> loggers = new ArrayList<>();

    /**
     * Created lazily without its own lock. Every caller is a static synchronized method, so the
     * class lock guards creation.
     */
    private static VDLogger instance;

    private VDLogger() {}

    private static VDLogger getInstance()
    {
        if(instance == null)
        {
            instance = new VDLogger();
        }
        return instance;
    }

    /**
     * Add a logger to the loggers to have output to
     *
     * @param type           Which logger to add
     * @param configuration  Configuration to be used with logger (can be null for some loggers)
     *
     * @throws VDLoggerConfigurationException Raised when the configuration type doesn't match the logger type
     */
    public static synchronized void addLogger(@Loggers int type, @Nullable Configuration configuration) throws VDLoggerConfigurationException
    {
        // A type matching no case is ignored silently, without an exception.
        switch (type)
        {
            case ANDROID:
                // No duplicate check: adding ANDROID twice makes every message appear twice.
                getInstance().loggers.add(new AndroidLogger());
                break;
            case FIREBASE:
            {
                // Exact class comparison: a subclass of FirebaseConfiguration is rejected like a
                // null one.
                if(configuration != null && configuration.getClass() == FirebaseConfiguration.class)
                {
                    getInstance().loggers.add(new FirebaseLogger((FirebaseConfiguration)configuration));
                }
                else
                {
                    throw new VDLoggerConfigurationException();
                }
            }
            break;
        }
    }

    /**
     * Ends the logger session.
     *
     * @param force  When set to true the execution is forced.
     */
    public static synchronized void endSession(boolean force)
    {
        // Every logger is ended and then removed. A later startSession throws until loggers are
        // added again.
        for(Logger logger: getInstance().loggers)
        {
            logger.endSession(force);
        }

        getInstance().loggers.clear();
    }


    /**
     * Logs the message on the output of the underlying logger.
     *
     * @param tag      String tag for the message.
     * @param message  String message for message.
     */
    public static synchronized void log(@NonNull String tag, @NonNull String message)
    {
        // With no loggers added, this and the other log methods do nothing.
        for(Logger logger: getInstance().loggers)
        {
            logger.log(tag, message);
        }
    }


     /**
     * Logs the message on the output of the underlying logger.
     *
     * @param tag      String tag for the message.
     * @param message  String formatted message for message.
     * @param params   The objects to format in the message
     */
    public static synchronized void logFormat(@NonNull String tag, @NonNull String message, @Nullable Object ... params)
    {
        for(Logger logger: getInstance().loggers)
        {
            logger.logFormat(tag, message, params);
        }
    }

    /**
     * Logs the message on the output of the underlying logger with the LoggerName set to the LogTag Field.
     *
     * @param tag       String tag for the message.
     * @param message   String message for message.
     * @param params    The objects to format in the message
     */
    public static synchronized void logFormatTag(String tag, @NonNull String message, @Nullable Object ... params)
    {
        for(Logger logger: getInstance().loggers)
        {
            logger.logFormatTag(tag, message, params);
        }
    }

    /**
     * Logs the message on the output of the underlying logger with the LoggerName set to the LogTag Field.
     *
     * @param tag      String tag for the message.
     * @param message  String message for message.
     */
    public static synchronized void logTag(String tag, @NonNull String message)
    {
        for(Logger logger: getInstance().loggers)
        {
            logger.logTag(tag, message);
        }
    }

    /**
     * Starts the session for all loggers that are added and fails when no loggers are added
     *
     * @param context Context of the logger to use
     *
     * @throws VDLoggerNoLoggerException raised when no loggers are added (use the addLogger before calling this function to add a logger)
     */
    public static synchronized void startSession(@NonNull Context context) throws VDLoggerNoLoggerException
    {
        // Fails before any logger starts, so a session never starts with an empty list.
        if(getInstance().loggers.size() == 0)
        {
            throw new VDLoggerNoLoggerException();
        }

        for(Logger logger: getInstance().loggers)
        {
            logger.startSession(context);
        }
    }

    /**
     * Logs the message and a bundle of parameters as key value pairs to the output of the underlying logger.
     *
     * @param tag      String tag for the message.
     * @param message  String message for message.
     * @param bundle   Bundle with key-value pairs.
     */
    public static synchronized void log(@NonNull String tag, @NonNull String message, @Nullable Bundle bundle)
    {
        for(Logger logger: getInstance().loggers)
        {
            logger.log(tag, message, bundle);
        }
    }

    /**
     * Logs the message and a bundle of parameters as key value pairs to the output of the underlying logger.
     *
     * @param tag      String tag for the message.
     * @param bundle   Bundle with key-value pairs.
     * @param message  String message for message.
     * @param params   The objects to format in the message
     */
    public static synchronized void logFormat(@NonNull String tag, @Nullable Bundle bundle, @NonNull String message, @Nullable Object ... params)
    {
        for(Logger logger: getInstance().loggers)
        {
            logger.logFormat(tag, bundle, message, params);
        }
    }

}
