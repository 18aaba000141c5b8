/*
 * Wraps an org.json JSONObject kept in items instead of using the inherited JSONObject state, with
 * chainable put methods and getters that swallow exceptions. Getters that catch return null, 0,
 * 0.0, 0L or false when a key is missing or holds the wrong type. Arrays without a named key live
 * under the key "array": the String constructor wraps a top-level JSON array there,
 * put(ContentJson) appends to it, and get(int) and remove(int) use it. Nested objects come back as
 * new wrappers around the same inner JSONObject, so changes made through them show up in the
 * parent.
 */
package id.go.garledor.simas.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentJson extends JSONObject
{
  /**
   * Holds all the content; inherited JSONObject methods not overridden here, such as length(), act
   * on the empty superclass object rather than on items.
   */
  JSONObject items;

  public ContentJson()
  {
    super();
    items = new JSONObject();
  }

  /**
   * Examples: "{\"a\":1}" is kept as an object, "[1,2]" becomes {"array":[1,2]}, and "x" fails
   * both parses and leaves items as an empty object, because it is assigned before the put that
   * throws.
   */
  public ContentJson(String value) {
      try {
          items = new JSONObject(value);
      } catch (Exception e) { }
      // not an object: try to wrap it as an array under "array"
      if (null == items) {
          try {
              items = new JSONObject();
              items.put("array", new JSONArray(value));
          } catch (Exception e) { }
      }
  }

  /**
   * Keeps the given reference, so puts through this wrapper also change object.
   */
  public ContentJson(JSONObject object)
  {
    super();
    items = object;
  }
  
  /**
   * JSONObject.put rejects NaN and infinite doubles with an exception; that exception is swallowed
   * here, so the key is left as it was.
   */
  public ContentJson put(String key, double value)
  {
    try { items.put(key, value); } catch (Exception e) { }
    return this;
  }

  public ContentJson put(String key, int value)
  {
    try { items.put(key, value); } catch (Exception e) { }
    return this;
  }
  
  public ContentJson put(String key, long value)
  {
    try { items.put(key, value); } catch (Exception e) { }
    return this;
  }
  
  public ContentJson put(String key, boolean value)
  {
    try { items.put(key, value); } catch (Exception e) { }
    return this;
  }
  
  public ContentJson put(String key, String value)
  {
    try { items.put(key, value); } catch (Exception e) { }
    return this;
  }

  /**
   * Creates "array" on first use, so two calls on an empty wrapper give {"array":[{...},{...}]};
   * if "array" holds a non-array, getJSONArray throws and nothing is added.
   */
  public ContentJson put(ContentJson json)
  {
    try {
        if (!items.has("array")) items.put("array", new JSONArray());
        items.getJSONArray("array").put(json.items);
    } catch (Exception e) { }
    return this;
  }

  public ContentJson put(String key, ContentJson value)
  {
    // Stores value's inner object itself, so later puts on value also appear here; a null value
    // throws and is swallowed.
    try { items.put(key, value.items); } catch (Exception e) { }
    return this;
  }

  public ContentJson remove(int index)
  {
    try { items.getJSONArray("array").remove(index); } catch (Exception e) { }
    return this;
  }

  public ContentJson remove(String key)
  {
    try { items.remove(key); } catch (Exception e) { }
    return this;
  }
  
  public Iterator keys() {
    return items.keys();
  }
  
  public boolean has(String key) {
    return items.has(key);
  }
  
  public boolean isNull(String key) {
    return items.isNull(key);
  }
  
  /**
   * Gives 0 for an empty array and also for a missing or non-array key; the list getters rely on
   * this to return empty lists.
   */
  public int getArraySize(String key) {
      int r = 0;
      try { r = items.getJSONArray(key).length(); } catch (Exception e) { }
      return r;
  }
  
  public String toString() {
    if (items == null) return null;
    try { return items.toString(); } catch (Exception e) { }
    return null;
  }
  
  public ContentJson get(String key) {
    if (items == null) return null;
    try { return new ContentJson(items.getJSONObject(key)); } catch (Exception e) { }
    return null;
  }

  public ContentJson getArr(String key) {
    if (items == null) return null;
    // Serializes and reparses the array, so the result is a separate copy in {"array":[...]} form
    // that get(int) and getArraySize("array") can read.
    try { return new ContentJson(items.getJSONArray(key).toString()); } catch (Exception e) { }
    return null;
  }

  public ContentJson get(int pos) {
    if (items == null) return null;
    try {
        return new ContentJson(items.getJSONArray("array").getJSONObject(pos));
    } catch (Exception e) { }
    return null;
  }

  public List<ContentJson> getList(String key) {
      List<ContentJson> res = new ArrayList<>();
      // Elements that are not objects become null entries, e.g. [{"a":1},5] yields a wrapper
      // followed by null.
      for (int i=0; i < getArraySize(key); i++) res.add(get(key, i));
      return res;
  }

    public List<String> getListString(String key) {
        List<String> res = new ArrayList<>();
        for (int i=0; i < getArraySize(key); i++) res.add(getString(key, i));
        return res;
    }
  
  public ContentJson get(String key, int index) {
    if (items == null) return null;
    try { return new ContentJson(items.getJSONArray(key).getJSONObject(index)); } catch (Exception e) { }
    return null;
  }
  
  public String getString(String key) {
    try { return items.getString(key); } catch (Exception e) { }
    return null;
  }

  public String getString(String key, String defaultValue) {
    // isNull is true for a missing key and for a JSON null, so both cases yield defaultValue.
    if (items.isNull(key)) return defaultValue;
    else return getString(key);
  }

  public String getString(String key, int index) {
    try { return items.getJSONArray(key).getString(index); } catch (Exception e) { }
    return null;
  }
  
  public double getDouble(String key) {
    try { return items.getDouble(key); } catch (Exception e) { }
    return 0.0d;
  }
  
  public int getInt(String key) {
    // A stored 0 and a missing or unconvertible value both return 0, so callers cannot tell them
    // apart.
    try { return items.getInt(key); } catch (Exception e) { }
    return 0;
  }

  public int getInt(String key, int index) {
    try { return items.getJSONArray(key).getInt(index); } catch (Exception e) { }
    return 0;
  }
  
  public long getLong(String key) {
    try { return items.getLong(key); } catch (Exception e) { }
    return 0L;
  }

  public long getLong(String key, int index) {
    try { return items.getJSONArray(key).getLong(index); } catch (Exception e) { }
    return 0L;
  }
  
  public boolean getBoolean(String key) {
    try { return items.getBoolean(key); } catch (Exception e) { }
    return false;
  }
}
