/*
 * Parses an update description from JSON and compares dotted numeric versions.
 */
package cn.jalvivo.update;

import org.json.JSONException;
import org.json.JSONObject;

public class Version {
    public int[] version;
    public String des;
    public String apk;
    public Version(JSONObject jsonObject){
        try {
            version = versionFrom(jsonObject.getString("version"));
            des = jsonObject.getString("des");
            apk = jsonObject.getString("apk");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static int[] versionFrom(String v){
        // "1.2.10" becomes {1, 2, 10}; any non-numeric part throws NumberFormatException.
        String[] vs = v.split("\\.");
        int[] ret = new int[vs.length];
        for (int i =0,t=vs.length;i<t;i++){
            ret[i] = Integer.parseInt(vs[i]);
        }
        return ret;
    }
    public static int compareVersion(int[] v1,int[] v2){
        int l = Math.max(v1.length, v2.length);
        int result = 0;
        for (int i=0;i<l;i++){
            // Missing parts count as 0, so {1, 2} equals {1, 2, 0}; only the sign of the result
            // matters, and {1, 3} against {1, 2, 9} gives 1.
            int v11 = (i>=v1.length?0:v1[i]);
            int v22 = (i>=v2.length?0:v2[i]);
            if(v11!=v22){
                result = v11-v22;
                break;
            }
        }
        return result;
    }
}
