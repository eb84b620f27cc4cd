package com.talbetro.logger;

/**
 * Configuration handed to {@link VDLogger#addLogger(int, Configuration)}; each logger that needs
 * settings has its own subclass.
 */
public abstract class Configuration {
}
