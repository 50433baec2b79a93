package com.brinedor.weather.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope of a location lookup answer: a success flag and the payload.
 */
public class WrapData<T> {
    /**
     * Maps the JSON "success"; when the key is absent, Gson leaves it false.
     */
    @SerializedName("success")
    private boolean successed;

    private T data;

    public boolean isSuccessed() {
        return successed;
    }

    public T getData() {
        return data;
    }
}
