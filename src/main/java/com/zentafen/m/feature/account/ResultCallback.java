package com.zentafen.m.feature.account;

/**
 * 结果回调接口.
 */
public interface ResultCallback<T> {
    /**
     * 返回结果
     *
     * @param resultCode 结果码
     * @param result     最终需要的操作数据
     */
    void onResult(int resultCode, T result);

    /**
     * 取消时
     */
    void onCancel();
}
