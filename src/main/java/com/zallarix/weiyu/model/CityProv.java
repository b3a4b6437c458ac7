/*
 * Maps between numeric location ids and names. A province id is its position in a fixed list plus
 * 10, and a city id is the province id times 100 plus the city's 1-based position. Province names
 * come from the built-in list, while city names are read lazily from a raw resource file the first
 * time getCitys is called. getCityName and getCityId are inverse lookups built on that shared
 * table.
 */
package com.zallarix.weiyu.model;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class CityProv {
    /**
     * Index plus 10 is the province id used throughout, so this order has to match both the ids
     * the server sends and the line order of the city file.
     */
    private static String[] _provs = "广东,北京,福建,甘肃,辽宁,广西,贵州,海南,河北,河南,黑龙江,湖北,湖南,吉林,江苏,江西,安徽,内蒙古,宁夏,青海,山东,山西,陕西,四川,西藏,新疆,云南,浙江,台湾,香港,澳门,上海,天津,重庆,国外"
            .split(",");
    /**
     * Stays null until getCitys first triggers readFile; getProvName never touches it.
     */
    private static Map<Integer, String[]> _citys = null;

    public static void readFile() {
        _citys = new HashMap<Integer, String[]>();
        InputStream rawStream = WyApplication.getInstance().getResources().openRawResource(R.raw.citys);
        InputStreamReader sReader = new InputStreamReader(rawStream);
        BufferedReader reader = new BufferedReader(sReader);

        String lineString;
        // each line holds the cities of one province, ids start at 10
        int provid = 10;
        try {
            while ((lineString = reader.readLine()) != null) {
                String[] lineParts = lineString.split(",");
                // The province id comes from line order alone, so adding or removing a line shifts
                // the id of every later province.
                _citys.put(provid++, GetOdds(lineParts));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the element at each odd index: a line "a,x,b,y" yields {x, y}, so entries are expected
     * to come as pairs with the name second.
     */
    private static String[] GetOdds(String[] cityids) {
        String[] citynames = new String[cityids.length / 2];

        for (int i = 0; i < cityids.length; i += 2) {
            citynames[i / 2] = cityids[i + 1];
        }
        return citynames;
    }

    public static String[] getProvs() {
        return _provs;
    }

    public static String getProvName(int provId) {
        int ind = provId - 10;
        // Ids below 10 or past the end of the list get a fixed placeholder name.
        return (ind >= 0 && ind < _provs.length) ? _provs[ind] : "保密";
    }

    public static String[] getCitys(int provId) {
        if (_citys == null)
            readFile();

        return _citys.containsKey(provId) ? _citys.get(provId) : new String[] { "未知" };
    }

    public static String getCityName(int cityId) {
        // The hundreds carry the province and the rest a 1-based position: 1203 gives province 12
        // and index 2, the third city of that province.
        int provid = cityId / 100;
        String[] citys = getCitys(provid);
        int cityindex = cityId % 100 - 1;
        return (cityindex >= 0 && cityindex < citys.length) ? citys[cityindex] : "保密";
    }

    public static int getProvId(String provName) {
        int i = 0;
        for (i = 0; i < _provs.length; i++) {
            if (_provs[i].equals(provName)) {
                break;
            }
        }
        // Returns -1 for an unknown name, otherwise index plus 10; index 2 gives 12.
        return (i >= _provs.length) ? -1 : i + 10;
    }

    public static int getCityId(String provName, String cityName) {
        int provId = getProvId(provName);
        String[] citys = getCitys(provId);
        int i = 0;
        for (i = 0; i < citys.length; i++) {
            if (citys[i].equals(cityName)) {
                break;
            }
        }
        // Inverse of getCityName: province 12 with the matched city at index 2 gives 1203; -1 when
        // the name is not in that province's list.
        return (i >= citys.length) ? -1 : provId * 100 + i + 1;
    }
}
