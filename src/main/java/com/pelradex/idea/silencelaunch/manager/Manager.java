package com.pelradex.idea.silencelaunch.manager;

/**
 * 管理器接口
 */
public interface Manager {

    /**
     * 初始化
     */
    void init();

}
