package com.brinedor.weather.api.cache;

/**
 *Used to provide cache data vided time
 */
public abstract class CachedData {
    /**
     * How long a cached instance stays usable; the unit is chosen by each subclass.
     */
    public abstract long provideDataVaildTime();
}
