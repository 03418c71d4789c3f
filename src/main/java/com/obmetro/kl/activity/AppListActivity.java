/*
 * Shows the user's installed non-system apps in two lists: apps whose label appears in a saved
 * preference string (selected) and apps whose label does not. The full app list lives in
 * MainActivity.appalllist and is filled from PackageManager only when it holds at most one entry.
 * Each tap edits the saved string, sends a com.vpn.close broadcast, and rebuilds both lists and
 * adapters from scratch. The package names of the selected apps are written to MainActivity.speed.
 */
package com.obmetro.kl.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.obmetro.kl.Adapter.AppListAdapter;
import com.obmetro.kl.R;
import com.obmetro.kl.model.AppAll;
import com.obmetro.kl.model.AppInfo;
import com.obmetro.kl.tools.OnMultiClickListener;

import java.util.ArrayList;
import java.util.List;

public class AppListActivity extends AppCompatActivity {

    ListView appA;
    ListView appB;

    AppListAdapter adapteradd;
    AppListAdapter adaptermove;
    /**
     * Static, so the selected list from the latest rebuild can be read from other classes.
     */
    public static List<AppInfo> listA ;
    private List<AppInfo> listB ;
    RelativeLayout button_return;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applist);
        getSupportActionBar().hide();
        init();
        event();

        // A size of zero or one triggers a fresh scan; a larger list left by an earlier scan is
        // reused as it is.
        if(MainActivity.appalllist.size() <= 1)
        {
            getAppAllInfo();
        }

        initListView();


    }
    void init(){

        appA = (ListView)findViewById(R.id.appA);
        appB = (ListView)findViewById(R.id.appB);
        button_return = (RelativeLayout) findViewById(R.id.button_return);
    }

    void event(){
        button_return.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                finish();
            }
        });
    }
    private void initListView() {
        listA = new ArrayList<>();
        listB = new ArrayList<>();
        // MainActivity.speed is replaced rather than appended to, so after each rebuild it matches
        // the current selection.
        MainActivity.speed = new ArrayList<>();
        for(AppAll appAll : MainActivity.appalllist)
        {
            // Membership is tested by substring containment on the saved string: with a saved
            // value of "1Maps", an app labelled Maps goes into listA.
            if(getAppname().contains(appAll.getName())) {
                listA.add(new AppInfo(appAll.getName(),appAll.getIcon(),true));
                MainActivity.speed.add(appAll.getPackageName());
            }
            else{
                listB.add(new AppInfo(appAll.getName(),appAll.getIcon(),false));
            }
        }

        adapteradd = new AppListAdapter(AppListActivity.this,listA);
        appA.setAdapter(adapteradd);
        adaptermove = new AppListAdapter(AppListActivity.this,listB);
        appB.setAdapter(adaptermove);
        appA.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // On both tap paths the broadcast goes out before the selection changes.
                sendBroadcast(new Intent("com.vpn.close"));
                String str = getAppname();
                // Deselects by deleting every occurrence of the label: "1Maps".replace("Maps", "")
                // gives "1".
                putAppname(str.replace(listA.get(position).getName(),""));
                // The rebuild creates new lists, adapters and listeners, so positions from the old
                // lists are not reused.
                initListView();
            }
        });
        appB.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sendBroadcast(new Intent("com.vpn.close"));
                String str = getAppname();
                // Selecting appends the label with no separator, so the default "1" plus Maps is
                // stored as "1Maps".
                putAppname(str+listB.get(position).getName());
                initListView();


            }
        });
    }


    public void getAppAllInfo() {
        PackageManager pm = getPackageManager();
        List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : installedPackages) {
            String packageName = packageInfo.packageName;     // 获取包名
            ApplicationInfo appInfo = packageInfo.applicationInfo; // 获取应用信息

            // 获取参数1：包管理者  返回程序名称
            String appname = appInfo.loadLabel(pm).toString();

            // 获取参数1：包管理者  返回程序图标
            Drawable appicon = appInfo.loadIcon(pm);

            // 获取应用flag，根据flag 判断是否是系统应用还是用户应用
            int flag = appInfo.flags;

            // Packages that carry FLAG_SYSTEM are skipped. Every other package is added with its
            // package name, label, icon and ApplicationInfo.
            if ((flag & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) { //系统应用
                continue;
            } else { // 用户应用
                MainActivity.appalllist.add(new AppAll(packageName,appname,appicon,appInfo));
            }
        }
    }

    public void putAppname(String appname) {
        SharedPreferences preferences = getSharedPreferences("appname", MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("appnme", appname);
        // commit writes synchronously, so the getAppname call in the following initListView reads
        // the new value.
        edit.commit();

    }
    public String getAppname() {
        SharedPreferences preferences = getSharedPreferences("appname", MODE_PRIVATE);
        // The key is spelled appnme in both the reader and the writer. "1" is returned when
        // nothing has been saved.
        return preferences.getString("appnme", "1");
    }



}
