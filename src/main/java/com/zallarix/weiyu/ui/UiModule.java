/*
 * Shows a region picker dialog with a province spinner and a city spinner that depends on it. The
 * province list is fixed in code. Cities are read once from a raw resource, one line per province,
 * keyed from 10 in line order. Choosing a province rebuilds the city spinner; choosing a city
 * fixes the ids. The confirm button passes both ids and "province,city" to the callback given to
 * ShowRegionDlg. ShowRegionDlg must run before any selection handler, since those handlers use the
 * inflated view and callback it stores.
 */
package com.zallarix.weiyu.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zallarix.weiyu.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/*提供地区选择窗口
 * 
 */
public class UiModule {
    
    private Context ctx;
    
    public UiModule(Context _ctx){
        ctx = _ctx;
    }
	
    private ArrayAdapter<String> provAdapter = null;
    /**
     * provs is filled here too, so it stays null until the first call, and SetCityAdapter depends
     * on it.
     */
    private ArrayAdapter<String> GetProvAdapter() {
        if ( provAdapter == null ){
            provs = "广东,北京,福建,甘肃,辽宁,广西,贵州,海南,河北,河南,黑龙江,湖北,湖南,吉林,江苏,江西,安徽,内蒙古,宁夏,青海,山东,山西,陕西,四川,西藏,新疆,云南,浙江,台湾,香港,澳门,上海,天津,重庆,国外"
                    .split(",");
            provAdapter = new ArrayAdapter<String>(ctx, R.layout.simple_list_item, provs);
            return provAdapter;
        }
        else return provAdapter;
    }
    
    /**
     * They hold the latest selections and stay 0 until the spinners report one.
     */
    private int provid = 0, cityid = 0;
    
    String provs[] = null;
    private View regionPopView = null;
    public AlertDialog ShowRegionDlg(iNormalCallback iconfirmCallback ) {
    	this.icall = iconfirmCallback;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("请选择所在地区");
        
        regionPopView = LayoutInflater.from(ctx).inflate(R.layout.pop_region, null);
        Spinner spinProv = (Spinner) regionPopView.findViewById(R.id.spin_pop_province);
        spinProv.setAdapter(GetProvAdapter());
        spinProv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SetCityAdapter(position);
            }
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });
        
        builder.setView(regionPopView);
        builder.setPositiveButton("确 定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SetProvCity();
            }

        });
        AlertDialog dlg = builder.create();
        dlg.show();
        return dlg;
    }
    private String provname, cityname;
    /**
     * If no city has been picked yet, cityname is still null and string concatenation writes
     * "null" into the name.
     */
    void SetProvCity(){
			icall.icall(provid, cityid, provname+","+cityname);
    }
    iNormalCallback icall = null;
    public interface iNormalCallback{
    	public void icall(int provId, int cityId, String regionName);
    }
    
    /**
     * The id is the list index plus 10: the first province gives 10, which matches the first line
     * of the city file; 国外 at index 34 gives 44.
     */
    void SetCityAdapter( int index ){
        provname = provs[index];        //  静态地址数组
        provid = index+10;              //  省份id
        Spinner spinCity = (Spinner) regionPopView.findViewById(R.id.spin_pop_city);
        Map cts = GetCitys();
        String[] curCitys = (String[]) cts.get(provid);
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(ctx, R.layout.simple_list_item, curCitys);
        spinCity.setAdapter(cityAdapter);
        spinCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                cityItemClicked(position);
            }
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });
    }
    
    /**
     * The city id is the province id times 100 plus the 1-based position, so province 10 and
     * position 2 give 1003.
     */
    void cityItemClicked( int index ){   //  市区点击
        String[] citynames = (String[]) GetCitys().get(provid);
        cityname = citynames[index];
        cityid = provid*100 + (index+1);       //  城市id
    }
    private Map<Integer, String[] > citys = null;  
    /**
     * Keys 10, 11, 12 and so on follow line order, so line order in the file must match the order
     * of provs. On IOException the map keeps the lines read so far, and the reader is closed in
     * finally either way.
     */
    private Map<Integer, String[] > GetCitys(){
        if ( citys == null ){
            citys = new HashMap<Integer, String[] >();
            InputStream rawStream = ctx.getResources().openRawResource(R.raw.citys);        
            InputStreamReader sReader = new InputStreamReader(rawStream);
            BufferedReader reader = new BufferedReader(sReader);
            String lineString = null;
            String[] fields = null;
            int cid = 10;
            try {
                //  each line holds one province's cities as id,name pairs
                while((lineString = reader.readLine()) != null) {
                    fields = lineString.split(",");
                    citys.put(cid++, GetOdds(fields));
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
            return citys;
        }
        else return citys;
    }
    
    /**
     * Keeps every second field, the name of each id,name pair: ["1","A","2","B"] gives ["A","B"].
     * An odd field count makes cities[i+1] throw ArrayIndexOutOfBoundsException.
     */
    String[] GetOdds(String[] cities){
        String[] strs = new String[cities.length/2];
        for (int i=0;i<cities.length;i+=2){
            strs[i/2] = cities[i+1];
        }
        return strs;
    }
    
}
