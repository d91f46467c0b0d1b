/*
 * Describes a video and moves it between a JSON object, an Android Bundle and back. The date
 * travels as a string: JSON and Bundle input are parsed with Tools.parseDate, and getBundle writes
 * it with Tools.formatDate. A Video rebuilt from its own Bundle therefore goes through that format
 * pair.
 */
package cn.jalvivo.l2etv.datas;

import android.os.Bundle;

import cn.jalvivo.l2etv.utils.Tools;

import java.util.Date;

import org.json.JSONObject;

public class Video {
    public String name;
    public String _id;
    public String tags;
    public String des;
    public Date date;
    public String cover;
    public String hash;

    public Video(JSONObject obj) {
        name = Tools.readFrom(obj,"name");
        _id = Tools.readFrom(obj,"_id");
        cover = Tools.readFrom(obj,"cover");
        des = Tools.readFrom(obj,"des");
        String str = Tools.readFrom(obj,"date");
        if (str!=null) {
            date = Tools.parseDate(str);
        }
        hash = Tools.readFrom(obj,"hash");
        tags = Tools.readFrom(obj,"tags");
    }

    public Video(Bundle bundle) {
        name = bundle.getString("name");
        _id = bundle.getString("_id");
        cover = bundle.getString("cover");
        des = bundle.getString("des");
        // A missing date key leaves date null instead of calling the parser.
        String str = bundle.getString("date");
        if (str!=null) {
            date = Tools.parseDate(str);
        }
        hash = bundle.getString("hash");
        tags = bundle.getString("tags");
    }

    /**
     * Only non-null fields are stored, and the Bundle constructor reads absent keys back as null,
     * so nulls survive the round trip.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        if (name!=null) {
            bundle.putString("name", name);
        }
        if (_id!=null) {
            bundle.putString("_id", _id);
        }
        if (cover!=null) {
            bundle.putString("cover", cover);
        }
        if (des!=null) {
            bundle.putString("des", des);
        }
        if (date!=null) {
            bundle.putString("date", Tools.formatDate(date));
        }
        if (hash!=null) {
            bundle.putString("hash", hash);
        }
        if (tags!=null) {
            bundle.putString("tags", tags);
        }
        return bundle;
    }

}
