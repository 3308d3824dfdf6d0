/*
 * Static helpers for files and folders on local storage, built on java.io.File, that report
 * results as booleans, nulls or defaults instead of throwing. Most methods that take a path first
 * reject null or empty strings. Several run paths through cleanPath so that relative parts and
 * ".." are resolved before parents, names or prefixes are compared. create and copy build on
 * exists, mkdirs and delete, while delete and size recurse through folder trees. File-system
 * exceptions are caught and logged with BioLog.
 */
package com.alipay.zoloz.config.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.alipay.mobile.security.bio.utils.BioLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Java自带的文件工具类
 */

public class FileUtil {
  public static final String TAG = "FileUtil";
  /** 16K. */
  private static final int IO_BUFFER_SIZE = 16 * 1024;

  public static boolean create(String path) {
    return create(path, false);
  }

  /**
   * create file.
   *
   * @param path file path.
   */
  public static boolean create(String path, boolean force) {
    if (TextUtils.isEmpty(path)) {
      return false;
    }

    // Any existing entry counts as success, even when it is a folder rather than a file.
    final boolean exists = exists(path);
    if (exists) {
      return true;
    }
    // Parent folders are made first because createNewFile fails when they are missing; a failure
    // here surfaces as the exception caught below and a false result.
    mkdirs(getParent(path), force);

    // create new file.
    try {
      return new File(path).createNewFile();
    } catch (Exception e) {
      BioLog.e(e);
    }

    return false;
  }

  public static boolean mkdirs(String path) {
    return mkdirs(path, false);
  }

  /**
   * mkdir.
   *
   * @param path folder.
   */
  public static boolean mkdirs(String path, boolean force) {
    final File folder = new File(path);
    // With force, a plain file sitting on the folder path is deleted so the folder can take its
    // place; without force that case returns false.
    boolean exists = exists(path);
    if (exists) {
      if (!isFolder(path)) {
        if (!force) {
          return false;
        } else {
          delete(folder);
        }
      }
    }
    try {
      folder.mkdirs();
    } catch (Exception e) {
      BioLog.e(e);
    }

    // Success is judged by existence afterwards, so a folder that already existed (where mkdirs
    // itself returns false) still yields true.
    return exists(folder);
  }

  public static boolean move(String srcPath, String destPath) {
    return move(srcPath, destPath, false);
  }

  /**
   * move.
   */
  public static boolean move(String srcPath, String destPath, boolean overwrite) {
    if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(destPath)) {
      return false;
    }
    // src not exists.
    if (!exists(srcPath)) {
      return false;
    }
    // With overwrite the destination is removed first, recursively if it is a folder, so the
    // rename can take its place.
    if (exists(destPath)) {
      //overwrite
      if (overwrite) {
        delete(destPath);
      } else {
        return false;
      }
    }
    try {
      File newName = new File(destPath);
      File oldName = new File(srcPath);

      // rename.
      return oldName.renameTo(newName);
    } catch (Exception e) {
      BioLog.e(e);
    }
    return false;
  }

  /**
   * del file.
   */
  public static boolean delete(String path) {
    if (TextUtils.isEmpty(path)) {
      return false;
    }

    return delete(new File(path));
  }

  /**
   * delete folder recursively
   */
  public static boolean delete(File path) {
    // Missing paths count as already deleted, so this returns true for them and for null.
    boolean result = true;
    // not exits.
    if (!exists(path)) {
      return result;
    }
    // file delete directly.
    if (isFile(path)) {
      return path.delete();
    }

    // delete all sub.
    File[] files = path.listFiles();
    // listFiles gives null when the folder cannot be listed, which is reported as failure without
    // deleting anything.
    if (files == null) {
      return false;
    }

    // Children go first because File.delete() removes only empty folders. Any failure makes the
    // result false.
    for (int i = 0; i < files.length; i++) {
      result &= delete(files[i]);
    }

    //must force to delete contain empty directory
    result &= path.delete();

    return result;
  }

  public static File getCacheDirectory(Context context) {
    if (context == null) {
      return null;
    }

    Uri workingDirectory = getWorkingDirectory(context);
    // The File is rebuilt from the URI path, giving the folder "zvideos" inside the app cache
    // directory; the folder is not created here.
    return workingDirectory != null ? new File(workingDirectory.getPath()) : null;
  }

  public static Uri getWorkingDirectory(Context context) {
    // Expects a non-null context; unlike getCacheDirectory it has no null check.
    return Uri.withAppendedPath(Uri.fromFile(context.getCacheDir()), "zvideos");
  }

  public static void deleteAllCache(Context context) {
    // A null context gives a null File, which delete treats as missing and skips.
    FileUtil.delete(getCacheDirectory(context));
  }

  /**
   * file exists.
   */
  public static boolean exists(String path) {
    if (TextUtils.isEmpty(path)) {
      return false;
    }
    return exists(new File(path));
  }

  public static boolean exists(File file) {
    if (file == null) {
      return false;
    }
    return file.exists();
  }

  public static final String getParent(String path) {
    if (TextUtils.isEmpty(path)) {
      return null;
    }

    // Canonicalizing first makes a bare relative name such as "a.txt" report its real parent
    // instead of null.
    path = cleanPath(path);
    return getParent(new File(path));
  }

  public static final String getParent(File file) {
    if (file == null) {
      return null;
    }
    return file.getParent();
  }

  public static boolean childOf(String childPath, String dir) {
    if (TextUtils.isEmpty(childPath) || TextUtils.isEmpty(dir)) {
      return false;
    }
    childPath = cleanPath(childPath);
    dir = cleanPath(dir);
    // The separator is appended so that a sibling sharing a prefix does not match: with dir
    // "/data/app", "/data/apple/x" gives false, and dir itself gives false too.
    if (childPath.startsWith(dir + File.separator)) {
      return true;
    }
    return false;
  }

  public static int childCount(String path) {
    if (!exists(path)) {
      return 0;
    }
    // Counts only direct entries, not nested ones; listFiles returns null for plain files and
    // unlistable folders, and both give 0.
    File[] files = new File(path).listFiles();
    // 很有可能返回null
    if (files == null || files.length == 0) {
      return 0;
    }
    return files.length;
  }

  public static String cleanPath(String path) {
    if (!TextUtils.isEmpty(path)) {
      try {
        File file = new File(path);
        // If canonicalization fails the original string is kept, so callers get back either the
        // canonical path or their own input.
        path = file.getCanonicalPath();
      } catch (Exception e) {
      }
    }
    return path;
  }

  public static long size(String path) {
    if (path == null) {
      return 0;
    }

    return size(new File(path));
  }

  /**
   * Sums file lengths over the whole tree; folders add nothing themselves, and missing or
   * unlistable ones count as 0.
   */
  public static long size(File path) {
    long size = 0;
    if (!exists(path)) {
      return size;
    }

    if (isFile(path)) {
      return path.length();
    }

    // folder: may be null or empty.
    final File[] files = path.listFiles();
    if (files == null || files.length == 0) {
      return size;
    }
    for (File file : files) {
      size += size(file);
    }

    return size;
  }

  public static boolean copy(String srcPath, String destPath) {
    return copy(srcPath, destPath, false);
  }

  public static boolean copy(String srcPath, String destPath, boolean overwrite) {
    if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(destPath)) {
      return false;
    }

    // Identical strings are treated as already copied; different spellings of one file are not
    // detected here.
    if (srcPath.equals(destPath)) {
      return true;
    }

    if (!exists(srcPath) || !isFile(srcPath)) {
      return false;
    }
    //目标文件已经存在
    if (exists(destPath)) {
      if (overwrite) {
        // delete
        delete(destPath);
      } else {
        return false;
      }
    }

    // create also makes any missing parent folders of the destination.
    if (!create(destPath)) {
      return false;
    }

    FileInputStream in = null;
    // Both streams must open before copying; if the output fails, the input already opened is
    // closed in the catch.
    FileOutputStream out;
    try {
      in = new FileInputStream(srcPath);
      out = new FileOutputStream(destPath);
    } catch (Exception e) {
      BioLog.e(e);
      if (in != null) {
        try {
          in.close();
        } catch (Exception closeError) {
          BioLog.e(closeError);
        }
      }
      return false;
    }

    byte[] buffer = new byte[IO_BUFFER_SIZE];
    int len = 0;
    try {
      while ((len = in.read(buffer)) != -1) {
        out.write(buffer, 0, len);
      }
      out.flush();
    } catch (Exception e) {
      BioLog.e(e);
      return false;
    } finally {
      try {
        in.close();
        out.close();
      } catch (Exception e) {
        BioLog.e(e);
      }
    }
    return true;
  }

  public static String fileName(String filePath) {
    if (TextUtils.isEmpty(filePath)) {
      return null;
    }

    // After canonicalization "/a/b/.." becomes "/a", so the name returned is "a".
    filePath = cleanPath(filePath);
    return new File(filePath).getName();
  }

  public static String parentPath(String filePath) {
    if (TextUtils.isEmpty(filePath)) {
      return "";
    }

    filePath = cleanPath(filePath);
    File file = new File(filePath);

    // A root path has no parent; the empty string is returned instead of null, unlike getParent.
    if (file.getParent() == null) {
      return "";
    } else {
      return file.getParent();
    }
  }

  /**
   * A null file gives null, while a null or empty name in the String overload gives an empty
   * string.
   */
  public static String getExtension(File file) {
    if (file == null) {
      return null;
    }

    return getExtension(file.getName());
  }

  public static String getExtension(String fileName) {
    if (TextUtils.isEmpty(fileName)) {
      return "";
    }

    int index = fileName.lastIndexOf('.');

    // A trailing dot or no dot means no extension: "file." and "notes" give "", "a.tar.gz" gives
    // "gz", and ".bashrc" gives "bashrc".
    if (index < 0 || index >= (fileName.length() - 1)) {
      return "";
    }

    return fileName.substring(index + 1);
  }

  public static String getMimeType(File file) {
    if (file == null) {
      return "*/*";
    }

    return getMimeType(file.getName());
  }

  public static String getMimeType(String fileName) {
    if (TextUtils.isEmpty(fileName)) {
      return "*/*";
    }

    String mimeType;

    String extension = getExtension(fileName);
    // Unknown extensions give null here, which falls back to the wildcard type below.
    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    if (TextUtils.isEmpty(mimeType)) {
      mimeType = "*/*";
    }

    return mimeType;
  }

  public static final boolean isFile(String path) {
    if (!exists(path)) {
      return false;
    }
    return isFile(new File(path));
  }

  public static final boolean isFile(File file) {
    if (file == null) {
      return false;
    }
    return file.isFile();
  }

  public static final boolean isFolder(String path) {
    if (!exists(path)) {
      return false;
    }
    return new File(path).isDirectory();
  }

  public static String getText(String filePath) {
    if (!FileUtil.exists(filePath)) {
      return null;
    }

    //设置每次读写内容上限
    final int maxReadCount = 1024;
    String value = null;
    final File file = new File(filePath);
    //不能超过指定值，否则不读
    int fileLen = (int) file.length();
    // Files over 20 × 1024 = 20480 bytes are refused with null before anything is read.
    if (fileLen > maxReadCount * 20) {
      return null;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream(fileLen);

    try {
      BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
      byte[] buf = new byte[maxReadCount];
      int count = 0;
      while ((count = bis.read(buf, 0, maxReadCount)) != -1) {
        baos.write(buf, 0, count);
      }
      bis.close();
      baos.close();
      // The bytes are decoded with the platform default charset; a read error leaves value as
      // null.
      value = baos.toString();
    } catch (Exception e) {
      BioLog.e(e);
    }

    return value;
  }
}
