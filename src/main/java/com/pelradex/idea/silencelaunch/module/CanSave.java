package com.pelradex.idea.silencelaunch.module;

import java.io.Serializable;

/**
 * 需要进行保存的类
 */
public interface CanSave extends Serializable {

    /**
     * 输出一个可被保存的字符串
     *
     * @return 可被保存的字符串
     */
    String toSavedString();

    /**
     * 通过字符串重新加载对象
     *
     * @param savedString 已构建好的保存字符串
     */
    void loadSavedString(String savedString);
}
