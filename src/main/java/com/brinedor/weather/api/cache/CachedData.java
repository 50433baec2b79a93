package com.brinedor.weather.api.cache;

/**
 * Used to provide how long cached data stays valid
 */
public abstract class CachedData {
    /**
     * How long a cached instance stays usable; the unit is chosen by each subclass.
     */
    public abstract long provideDataValidTime();
}
