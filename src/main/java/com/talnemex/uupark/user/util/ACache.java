/*
 * Stores and loads values by string key, one file per key under the app cache directory, written
 * with Java serialization. get returns one shared instance per directory path. Because read, write
 * and remove are synchronized on that instance, calls for the same directory run one at a time.
 * Reads go through AppObjectInputStream so the app's own classes resolve. Failures are logged and
 * become a null result instead of an exception.
 */
package com.talnemex.uupark.user.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 简单的文件缓存：每个键一个文件，存放在 getCacheDir()/ACache 下，内容为 Java 序列化的值。
 * 同一目录只有一个实例。
 */
public class ACache {

    /**
     * Keyed by absolute path and guarded by synchronizing on the map itself in get.
     */
    private static final Map<String, ACache> INSTANCES = new HashMap<>();

    private final File mDir;

    private ACache(File dir) {
        mDir = dir;
    }

    public static ACache get(Context context) {
        // Only the path is used here; the directory itself is created lazily by write.
        File dir = new File(context.getCacheDir(), "ACache");
        String path = dir.getAbsolutePath();
        synchronized (INSTANCES) {
            ACache cache = INSTANCES.get(path);
            if (cache == null) {
                cache = new ACache(dir);
                INSTANCES.put(path, cache);
            }
            return cache;
        }
    }

    /**
     * Uses the same storage as the Serializable overload, since String is Serializable.
     */
    public void put(String key, String value) {
        write(key, value);
    }

    /**
     * 保存可序列化对象；int 等基本类型会自动装箱后走这里。
     */
    public void put(String key, Serializable value) {
        write(key, value);
    }

    /**
     * 读取 put(String, String) 存入的字符串；没有或不是字符串时返回 null。
     */
    public String getAsString(String key) {
        Object value = read(key);
        // A value stored as another type, for example an Integer, gives null here, not its text.
        return value instanceof String ? (String) value : null;
    }

    /**
     * 读取 put 存入的对象；没有时返回 null。
     */
    public Object getAsObject(String key) {
        return read(key);
    }

    public synchronized boolean remove(String key) {
        // Returns false when no file exists for the key or when deletion fails.
        return file(key).delete();
    }

    private File file(String key) {
        // The file name is the key's String.hashCode in decimal and may be negative, for example
        // "-1234". A null key throws NullPointerException.
        return new File(mDir, String.valueOf(key.hashCode()));
    }

    private synchronized void write(String key, Object value) {
        // If the directory cannot be created, the value is dropped and later reads of that key
        // return null.
        if (!mDir.exists() && !mDir.mkdirs()) {
            MLog.e("ACache: 无法创建目录 " + mDir);
            return;
        }
        ObjectOutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so a put replaces the earlier value.
            out = new ObjectOutputStream(new FileOutputStream(file(key)));
            out.writeObject(value);
        } catch (IOException e) {
            MLog.e("ACache: 写入失败 " + key + ", " + e);
        } finally {
            close(out);
        }
    }

    private synchronized Object read(String key) {
        File file = file(key);
        // A missing file is an ordinary miss and returns null without logging.
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new AppObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Unreadable data, or a stored class that no longer matches, also gives null.
            MLog.e("ACache: 读取失败 " + key + ", " + e);
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 用加载本类的 ClassLoader 解析类，读回应用自己的模型类（如 TUser）。
     */
    private static class AppObjectInputStream extends ObjectInputStream {

        AppObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                // initialize=false loads the class without running its static initializers. Names
                // this loader cannot find go to the default resolution.
                return Class.forName(desc.getName(), false, ACache.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}
