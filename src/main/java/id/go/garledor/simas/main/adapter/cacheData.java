/*
 * Holds one list row: its JSON data, a style code that the adapters use as the view type, three
 * flags and a nested row list. Each value is set through chaining setters that return the same
 * object.
 */
package id.go.garledor.simas.main.adapter;

import id.go.garledor.simas.utils.ContentJson;

import java.util.ArrayList;

public class cacheData {

    ContentJson     data;
    /**
     * 0 equals STYLE_DATA in both adapters, so rows without setStyle bind as data cards.
     */
    private int     style = 0;
    private boolean animation = false;
    private boolean editable = false;
    private boolean removeable = false;

    /**
     * Starts empty; setDatas replaces the stored reference with the list passed in.
     */
    ArrayList<cacheData> cacheDatas = new ArrayList<>();

    public cacheData setData(ContentJson param) {
        data = param;
        return this;
    }

    public ContentJson getData() {
        return data;
    }

    public cacheData setStyle(int param) {
        style = param;
        return this;
    }

    public cacheData setAnimation(boolean param) {
        animation = param;
        return this;
    }

    public cacheData setEditable(boolean param) {
        editable = param;
        return this;
    }

    public cacheData setRemoveable(boolean param) {
        removeable = param;
        return this;
    }

    public int getStyle() {
        return style;
    }

    public cacheData setDatas(ArrayList<cacheData> param) {
        cacheDatas = param;
        return this;
    }

    public boolean getAnimation() {
        return animation;
    }

    public boolean getEditable() {
        return editable;
    }

    public boolean getRemoveable() {
        return removeable;
    }

    public ArrayList<cacheData> getDatas() {
        return cacheDatas;
    }
}
