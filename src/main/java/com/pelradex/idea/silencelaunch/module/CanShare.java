package com.pelradex.idea.silencelaunch.module;

/**
 * 可分享的类。
 */
public interface CanShare {

    /**
     * 输出一个可用于分享的字符串
     *
     * @return 可用于分享的字符串
     */
    String toShareString();

    /**
     * 通过字符串重新加载对象
     *
     * @param shareString 已构建好的分享字符串
     */
    void loadShareString(String shareString);
}
