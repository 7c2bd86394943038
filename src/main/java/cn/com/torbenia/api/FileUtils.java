/*
 * Thin static wrappers over java.nio.file that read a whole file into bytes, write bytes over a
 * file, and test for a file in a folder.
 */
package cn.com.torbenia.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 文件读写
 */
public class FileUtils {

    // 读取文件为字节数组
    public static byte[] FileToBytes(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    // 字节数组写入文件（覆盖）
    public static void FileFromBytes(byte[] data, String path) throws IOException {
        Files.write(Paths.get(path), data);
    }

    // 目录下是否存在该文件
    public static boolean isFileExists(String dir, String fileName) {
        // False for a directory or a missing path, because isFile needs a regular file.
        return new File(dir, fileName).isFile();
    }
}
