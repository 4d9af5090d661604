/*
 * Fixes data to one ResponseWrapper so a single Gson parse reads both levels, and getResponse
 * exposes that inner wrapper.
 */
package com.zentafen.m.network.xapi.response.tantu;

/**
 * A tantu answer whose data is a single group's {@link TantuResponse.ResponseWrapper}:
 * {"code": 0, "msg": "", "data": {"code": 0, "msg": "", "data": {...}}}. Successful when both
 * codes are 0 and the wrapper is there.
 */
public class TantuResponse2<T> extends TantuResponse<TantuResponse.ResponseWrapper<T>> {

    public TantuResponse.ResponseWrapper<T> getResponse() {
        return data;
    }

    @Override
    public boolean isSuccess() {
        // Example: outer code 0 and inner code 3 give false; outer code 0 with no data also gives
        // false.
        return super.isSuccess() && data != null && data.isSuccess();
    }
}
