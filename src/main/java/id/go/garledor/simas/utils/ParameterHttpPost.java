/*
 * Collects string key/value pairs in a HashMap and renders them as a URL-encoded form string, a
 * ContentJson, or multipart-style text; json and val fill the map and return this for chaining.
 * Output order follows HashMap iteration, not insertion order.
 */
package id.go.garledor.simas.utils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

public class ParameterHttpPost {
    public HashMap<String, String> data;

    public ParameterHttpPost(){
        data    = new HashMap<>();
    }

    /**
     * Copies every key of o as a string, overwriting an existing entry with the same key.
     */
    public ParameterHttpPost json(ContentJson o){
        Iterator<?> keys = o.keys();

        while( keys.hasNext() ){
            String key = (String)keys.next();
            data.put(key, o.getString(key));
        }

        return this;
    }

    /**
     * A null value is ignored, leaving any earlier value for the key.
     */
    public ParameterHttpPost val(String key, String val){
        if(val == null)
            return this;

        if(data.containsKey(key))
            data.remove(key);

        data.put(key, val);
        return this;
    }

    public ParameterHttpPost val(String key, int val){
        if(data.containsKey(key))
            data.remove(key);

        data.put(key, val+"");
        return this;
    }

    public String build(){
        StringBuilder bh = new StringBuilder();

        try {
            Iterator<?> keys = data.keySet().iterator();

            while( keys.hasNext() ){
                String key = (String)keys.next();
                // Only values are URL-encoded, so {q="a b"} gives q=a+b; an exception stops the
                // loop and returns what was built so far.
                bh.append((bh.length() > 0 ? "&" : "") + key + "=" + URLEncoder.encode( data.get(key), "UTF-8") );
            }
        }catch(Exception e){ }

        return bh.toString();
    }

    public ContentJson toJson(){
        ContentJson cj = new ContentJson();

        for (String key : data.keySet()) {
            cj.put(key, data.get(key));
        }

        return cj;
    }

    public String toMetaPart(){
        StringBuilder bh = new StringBuilder();

        try {
            Iterator<?> keys = data.keySet().iterator();

            while (keys.hasNext()) {
                String key = (String) keys.next();

                bh.append("-----------------------------boundary\r\n");
                bh.append("Content-Disposition: form-data; name=\""+key+"\"" + "\r\n\r\n");
                bh.append("" + data.get(key) + "\r\n");
            }
        }catch(Exception e){ }

        return bh.toString();
    }
}
