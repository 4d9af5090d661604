/*
 * Lists, extracts and builds zip archives with java.util.zip. unZip stops on the first I/O error,
 * while unZipBuffered catches errors for each entry and carries on. Both compute a canonical
 * destination prefix and skip any entry that would resolve outside it. zip walks a file or folder
 * recursively through addToZip and names entries relative to the source's parent, so the source's
 * own name becomes the top-level entry.
 */
package com.zentafen.app.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 压缩和解压工具类
 */
public class ZipUtils {
    /**
     * 返回压缩文件中的条目列表
     * @param zipFileURL 压缩文件路径
     * @param isDir 是否包括目录
     * @param isFile 是否包括文件
     * @return 条目列表
     * @throws Exception
     */
    public static List<File> listZipEntries(String zipFileURL, boolean isDir, boolean isFile) throws Exception {
        // The list holds entry names wrapped as relative File objects, not files on disk.
        List<File> dirList = new ArrayList<File>();
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFileURL));
        ZipEntry zipEntry;
        while ((zipEntry = zis.getNextEntry()) != null) {
            String entryName = zipEntry.getName();
            if (zipEntry.isDirectory()) {
                // Zip directory entry names end in "/", so "a/b/" becomes "a/b".
                entryName = entryName.substring(0, entryName.length() - 1);
                File file = new File(entryName);
                // With both isDir and isFile false, the list comes back empty.
                if (isDir) {
                    dirList.add(file);
                }
            } else {
                File file = new File(entryName);
                if (isFile) {
                    dirList.add(file);
                }
            }
        }
        zis.close();
        return dirList;
    }

    /**
     * 解压Zip文件到指定目录
     * @param zipFileURL 压缩文件路径
     * @param destDirStr 解压目标目录
     * @throws Exception
     */
    public static void unZip(String zipFileURL, String destDirStr) throws Exception {
        // 目标目录的规范路径，用于跳过指向目标目录之外的条目
        String destPrefix = new File(destDirStr + File.separator).getCanonicalPath();
        // getCanonicalPath drops the trailing separator, so it is added back. Without it, the
        // prefix "/out" would also match "/outside/x".
        if (!destPrefix.endsWith(File.separator)) {
            destPrefix += File.separator;
        }
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFileURL));
        ZipEntry zipEntry;
        while ((zipEntry = zis.getNextEntry()) != null) {
            String entryName = zipEntry.getName();
            if (zipEntry.isDirectory()) {
                entryName = entryName.substring(0, entryName.length() - 1);
                File destDir = new File(destDirStr + File.separator + entryName);
                // Canonicalising resolves "..". With destination "/d", the entry "../x" becomes
                // "/x/", which fails the prefix test and is skipped. The appended separator lets
                // "/d" itself match "/d/".
                if (!(destDir.getCanonicalPath() + File.separator).startsWith(destPrefix)) {
                    continue;
                }
                destDir.mkdirs();
            } else {
                File file = new File(destDirStr + File.separator + entryName);
                if (!(file.getCanonicalPath() + File.separator).startsWith(destPrefix)) {
                    continue;
                }
                // Parents are created here because a file entry can come before, or without, the
                // entry for its directory.
                file.getParentFile().mkdirs();
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                byte[] b = new byte[1024];
                int len = 0;//读取长度
                // read returns -1 at the end of the current entry, not the end of the archive, so
                // this loop copies exactly one entry.
                while ((len = zis.read(b)) != -1) {
                    fos.write(b, 0, len);
                    fos.flush();
                }
                fos.close();
            }
        }
        // Completion is logged at error level.
        Log.e("ZIPUtils", "unZip finishhhhhhhhh");
        zis.close();
    }

    /**
     * 返回Zip文件中指定文件的inputstream
     * @param zipFileURL zip文件路径
     * @param entryFileName 指定文件名称
     * @return 指定文件的inputstream
     * @throws Exception
     */
    public static InputStream getZipEntryStream(String zipFileURL, String entryFileName) throws Exception {
        // The returned stream reads from the ZipFile opened here.
        ZipFile zipFile = new ZipFile(zipFileURL);
        return zipFile.getInputStream(zipFile.getEntry(entryFileName));
    }

    /**
     * 把文件或文件夹通过基准路径添加到压缩里
     * @param filePath 基准路径
     * @param entryName 每个条目路径
     * @param out 压缩输出流
     */
    private static void addToZip(String filePath, String entryName, ZipOutputStream out) throws Exception {
        // A null stream makes the call do nothing, and nothing is reported.
        if (out == null) {
            return;
        }

        // filePath already ends with a separator, so this join gives the full path on disk.
        File file = new File(filePath + entryName);

        if (file.isFile()) {
            ZipEntry zipEntry = new ZipEntry(entryName);
            FileInputStream in = new FileInputStream(file);
            out.putNextEntry(zipEntry);
            int len = 0;
            byte[] b = new byte[1024 * 4];
            while ((len = in.read(b)) != -1) {
                out.write(b, 0, len);
            }
            in.close();
            out.closeEntry();
        } else {
            String[] files = file.list();
            // An empty directory gets an explicit entry with a trailing separator. Only files
            // produce entries otherwise, so without this the folder would vanish from the archive.
            if (files.length <= 0) {
                out.putNextEntry(new ZipEntry(entryName + File.separator));
                out.closeEntry();
            }
            for (int i = 0; i < files.length; i++) {
                // For example, zip("/sd/photos") calls with "/sd/" and "photos", and a child a.jpg
                // becomes the entry "photos/a.jpg".
                addToZip(filePath, entryName + File.separator + files[i], out);
            }
        }
    }

    /**
     * 把一个文件夹里所有的文件夹和文件压缩输出到指定文件
     * @param srcFilePath 源文件路径
     * @param destFileURL 目标文件路径
     * @throws Exception
     */
    public static void zip(String srcFilePath, String destFileURL) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destFileURL));

        File file = new File(srcFilePath);
        // Passing the parent as the base makes the source's own name the top-level entry.
        addToZip(file.getParent() + File.separator, file.getName(), out);

        // finish writes the archive's central directory before the stream is closed.
        out.finish();
        out.close();
    }

    /**
     * 以内存带缓冲区的解压策略解压
     * @param zipPath 压缩文件路径
     * @param descDir 解压目标目录
     */
    public static void unZipBuffered(String zipPath, String descDir) {
        // 读取zip文件
        try {
            // 目标目录的规范路径，用于跳过指向目标目录之外的条目
            String destPrefix = new File(descDir + File.separator).getCanonicalPath();
            if (!destPrefix.endsWith(File.separator)) {
                destPrefix += File.separator;
            }
            FileInputStream fis = new FileInputStream(zipPath);
            BufferedInputStream bfi = new BufferedInputStream(fis);
            // The file stream is buffered before the zip stream reads it.
            ZipInputStream zis = new ZipInputStream(bfi);
            ZipEntry zipEntry ;
            // 读取zip条目
            while ((zipEntry = zis.getNextEntry()) != null) {
                // 定义一个4k的缓冲区
                byte[] buffer = new byte[1024*4];
                String entryName = zipEntry.getName();
                // Errors inside this block are caught for each entry, so one bad entry is logged
                // and extraction goes on to the next one.
                try {
                    if (zipEntry.isDirectory()) {
                        //去掉最后带有的"/"
                        entryName = entryName.substring(0, entryName.length() - 1);
                        File destDir = new File(descDir + File.separator + entryName);
                        if (!(destDir.getCanonicalPath() + File.separator).startsWith(destPrefix)) {
                            continue;
                        }
                        destDir.mkdirs();
                    } else {
                        // The two-argument File constructor resolves to the same path as joining
                        // descDir, the separator and the name.
                        File curFile = new File(descDir, entryName);
                        if (!(curFile.getCanonicalPath() + File.separator).startsWith(destPrefix)) {
                            continue;
                        }
                        // 确保父目录存在
                        File parent = new File(curFile.getParent());
                        if (!parent.exists()) {
                            parent.mkdirs();
                        }
                        // 写条目到硬盘
                        FileOutputStream fos = new FileOutputStream(curFile);
                        BufferedOutputStream bos = new BufferedOutputStream(fos,1024*4);
                        int count;
                        // Each read fills at most one 4 KB buffer and stops at the end of the
                        // current entry.
                        while ((count = zis.read(buffer, 0, 1024*4)) != -1) {
                            bos.write(buffer, 0, count);
                        }
                        bos.flush();
                        bos.close();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Closing the zip stream also closes the buffered and file streams under it.
            zis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
