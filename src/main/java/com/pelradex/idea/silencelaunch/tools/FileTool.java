/*
 * Reads and writes whole text files as UTF-8; both methods catch IOException and print it, so a
 * failed read yields null and a failed write only logs.
 */
package com.pelradex.idea.silencelaunch.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 文件读写工具，统一使用UTF-8编码
 */
public class FileTool {

    /**
     * 读取文件中的全部文本
     *
     * @param file 文件
     * @return 文件内容，文件不存在或无法读取时返回null
     */
    public String getStringFromFile(File file) {
        // isFile is false for a missing path and for a directory, so both return null before any
        // stream opens.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are gathered in 4 KB chunks and decoded once at the end, so a multi-byte
            // character split between chunks stays whole.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 将文本写入文件，替换原有内容
     *
     * @param text 文本
     * @param file 文件
     */
    public void saveTextToFile(String text, File file) {
        // The false append flag truncates the file, so the text replaces all earlier content.
        try (OutputStream out = new FileOutputStream(file, false)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
