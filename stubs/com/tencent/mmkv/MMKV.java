// Stand-in for Tencent's MMKV key-value store (its native library does not load here): each id is kept in the app's SharedPreferences.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.HashSet;
import java.util.Set;

/**
 * Values keep the type they were encoded with; decoding a key as another type gives the default.
 * A double is kept as its long bits.
 */
public class MMKV {
  private static Context context;

  private final SharedPreferences store;

  private MMKV(SharedPreferences store) {
    this.store = store;
  }

  /** Returns the root directory the real store would use. */
  public static String initialize(Context context) {
    MMKV.context = context.getApplicationContext();
    return context.getFilesDir().getAbsolutePath() + "/mmkv";
  }

  public static MMKV mmkvWithID(String mmapID) {
    if (context == null) {
      throw new IllegalStateException("You should Call MMKV.initialize() first.");
    }
    return new MMKV(context.getSharedPreferences("mmkv." + mmapID, Context.MODE_PRIVATE));
  }

  public boolean encode(String key, String value) {
    return value == null ? store.edit().remove(key).commit() : store.edit().putString(key, value).commit();
  }

  public boolean encode(String key, boolean value) {
    return store.edit().putBoolean(key, value).commit();
  }

  public boolean encode(String key, int value) {
    return store.edit().putInt(key, value).commit();
  }

  public boolean encode(String key, long value) {
    return store.edit().putLong(key, value).commit();
  }

  public boolean encode(String key, float value) {
    return store.edit().putFloat(key, value).commit();
  }

  public boolean encode(String key, double value) {
    return store.edit().putLong(key, Double.doubleToRawLongBits(value)).commit();
  }

  public boolean encode(String key, byte[] value) {
    return value == null ? store.edit().remove(key).commit()
        : store.edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).commit();
  }

  public boolean encode(String key, Set<String> value) {
    return value == null ? store.edit().remove(key).commit() : store.edit().putStringSet(key, value).commit();
  }

  public String decodeString(String key, String defaultValue) {
    try {
      return store.getString(key, defaultValue);
    } catch (ClassCastException e) {
      return defaultValue;
    }
  }

  public boolean decodeBool(String key, boolean defaultValue) {
    try {
      return store.getBoolean(key, defaultValue);
    } catch (ClassCastException e) {
      return defaultValue;
    }
  }

  public int decodeInt(String key, int defaultValue) {
    try {
      return store.getInt(key, defaultValue);
    } catch (ClassCastException e) {
      return defaultValue;
    }
  }

  public long decodeLong(String key, long defaultValue) {
    try {
      return store.getLong(key, defaultValue);
    } catch (ClassCastException e) {
      return defaultValue;
    }
  }

  public float decodeFloat(String key, float defaultValue) {
    try {
      return store.getFloat(key, defaultValue);
    } catch (ClassCastException e) {
      return defaultValue;
    }
  }

  public double decodeDouble(String key, double defaultValue) {
    try {
      return store.contains(key) ? Double.longBitsToDouble(store.getLong(key, 0)) : defaultValue;
    } catch (ClassCastException e) {
      return defaultValue;
    }
  }

  public byte[] decodeBytes(String key) {
    String value = decodeString(key, null);
    return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
  }

  public Set<String> decodeStringSet(String key) {
    try {
      Set<String> value = store.getStringSet(key, null);
      return value == null ? null : new HashSet<>(value);
    } catch (ClassCastException e) {
      return null;
    }
  }

  public void removeValueForKey(String key) {
    store.edit().remove(key).commit();
  }

  public void removeValuesForKeys(String[] arrKeys) {
    SharedPreferences.Editor editor = store.edit();
    for (String key : arrKeys) {
      editor.remove(key);
    }
    editor.commit();
  }

  public void clearAll() {
    store.edit().clear().commit();
  }

  public boolean containsKey(String key) {
    return store.contains(key);
  }
}
