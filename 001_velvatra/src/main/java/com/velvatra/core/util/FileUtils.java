/*
 * Chooses a writable directory for the app's files and provides small whole-file helpers.
 * getStorageDir tries the app-specific external files dir, then a folder named after the package
 * on shared external storage, then the internal files dir. The first two must pass the
 * ensureWritableDir probe, and the shared one also needs hasStoragePermission and more than 30 MB
 * reported by getExternalFreeBytes. getPathSize walks directories through getDirectorySize and
 * getFileSize. writeBytes and readText write and read whole files and report errors through
 * printStackTrace rather than throwing.
 */
package com.velvatra.core.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

public class FileUtils {

    /**
     * 获取存储的位置
     */
    public static File getStorageDir(Context context) {
        File file = null;
        // getExternalFilesDir is only tried on API 18 and up; any Throwable from it or from the
        // probe drops through to the shared-storage fallback.
        if (Build.VERSION.SDK_INT >= 18) {
            try {
                File externalFilesDir = context.getExternalFilesDir(null);
                if (externalFilesDir != null) {
                    file = ensureWritableDir(externalFilesDir);
                }
                if (file != null) {
                    return file;
                }
            } catch (Throwable ig) {
            }
        }

        if (file == null) {
            // The package folder on shared storage is used only with write permission; the probe's
            // mkdirs call creates it when missing, so it can exist on disk even when the space
            // check then discards it.
            if (FileUtils.hasStoragePermission(context)) {
                String sb = Environment.getExternalStorageDirectory().getPath() + File.separator + context.getPackageName();
                file = ensureWritableDir(new File(sb));
                // Space is checked after the probe, so with 30 MB or less free a writable folder
                // is still rejected.
                if (!FileUtils.hasEnoughSpace(context)) {
                    file = null;
                }
            }
            if (file == null) {
                // Last resort, returned without a writability probe.
                String path = context.getFilesDir().getAbsoluteFile().getAbsolutePath();
                file = new File(path);
            }
        }
        return file;
    }

    // 通过创建临时子目录检测目录是否可写，可写时返回其绝对路径，否则返回 null
    public static File ensureWritableDir(File file) {
        File file2 = null;
        // A random UUID name keeps the probe from colliding with a real entry; mkdirs also creates
        // the parent directory if it does not exist yet.
        File file3 = new File(file, UUID.randomUUID() + "");
        if (file3.exists()) {
            file3.delete();
        }
        if (file3.mkdirs()) {
            file3.delete();
            file2 = file.getAbsoluteFile();
        }
        return file2;
    }

    public static boolean hasStoragePermission(Context context) {
        if (context == null) {
            return false;
        }
        boolean z = true;
        int checkPermission;
        try {
            // A result of 0 equals PackageManager.PERMISSION_GRANTED; any other value or an
            // exception means no permission.
            checkPermission = context.getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (checkPermission == 0) {
            z = true;
        } else {
            z = false;
        }
        return z;
    }

    public static boolean hasEnoughSpace(Context context) {
        boolean z = false;
        // The threshold is 31,457,280 bytes and must be exceeded; getExternalFreeBytes returns 0
        // when storage is unmounted or permission is missing, so those cases also give false.
        if (getExternalFreeBytes(context) > 30*1024*1024) {
            z = true;
        }
        return z;
    }

    public static long getExternalFreeBytes(Context context) {
        if (!"mounted".equals(Environment.getExternalStorageState()) || !hasStoragePermission(context)) {
            return 0;
        }
        long j = 0;
        try {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(externalStorageDirectory.getPath());
            // Both factors are widened to long before multiplying, since 4096-byte blocks times
            // 1,000,000 free blocks is 4,096,000,000, beyond int range.
            return ((long) statFs.getBlockSize()) * ((long) statFs.getAvailableBlocks());
        }  catch (Exception e) {
            e.printStackTrace();
            return j;
        } catch (Error e) {
            return j;
        }
    }

    public static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    public static String hashName(String str) {
        return Md5Util.md5HexLower(str);
    }

    public static long getPathSize(String path) {
        // An empty path, a missing path or any Throwable while sizing all give 0.
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        File file = new File(path);
        if (!file.exists()) {
            return 0;
        }
        long size=0;
        try {
            //如果是文件夹,获取文件夹大小
            if(file.isDirectory()){
                size = getDirectorySize(file);
            }else{
                size = getFileSize(file);
            }
        } catch (Throwable throwable) {
        }
        return size;
    }

    /**
     * 返回文件大小，文件不存在时创建空文件并返回 0
     */
    public static long getFileSize(File file) throws Exception {
        FileInputStream fis = null;
        long size=0;
        try {
            if (file.exists()) {
                fis = new FileInputStream(file);
                // available() on a freshly opened stream is taken as the file length here.
                size = fis.available();
            } else {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if(null != fis){
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        //返回文件字节大小
        return size;
    }

    /**
     * 获取文件夹大小
     */
    public static long getDirectorySize(File file) throws Exception {
        long size = 0;
        // listFiles returns null when the path is not a readable directory, which counts as size
        // 0; subdirectories are summed recursively.
        File flist[] = file.listFiles();
        if(null != flist){
            for(int i=0;i<flist.length;i++){
                //判断当前对象是否是文件夹,如果是,递归获取
                if(flist[i].isDirectory()){
                    size = size + getDirectorySize(flist[i]);
                }else{
                    size = size + getFileSize(flist[i]);
                }
            }
        }
        return size;
    }

    public static boolean writeBytes(byte[] bytes, File file) {
        FileOutputStream fileOutputStream = null;
        try {
            // Parents are created only when the target does not exist yet; FileOutputStream then
            // truncates and replaces any existing content.
            if(file.getParentFile()!=null&&!file.exists()) {
                file.getParentFile().mkdirs();
            }
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(bytes);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String readText(File file) {
        if (file == null) {
            return null;
        }
        StringBuffer buffer = null;
        String str;
        BufferedReader reader = null;
        try {
            // A missing file makes FileReader throw before the buffer exists, so the result is
            // null; an error mid-read leaves the buffer filled so far, and that partial text is
            // returned.
            reader = new BufferedReader(new FileReader(file));
            buffer = new StringBuffer();
            while ((str = reader.readLine()) != null) {
                // Every line, the last included, gets a trailing \n, so \r\n endings become \n and
                // an empty file returns an empty string.
                buffer.append(str + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
        }
        if (buffer != null) {
            return buffer.toString();
        }
        return null;
    }

}
