/*
 * Shows a two-page line picker: page 0 holds SelectLineFragment and page 1 ExclusiveFragment. The
 * user moves between them either by swiping the ViewPager or by tapping the RadioGroup tabs, and
 * each listener keeps the other in step. The header TextView shows the name from the shared
 * MainActivity.DefaultNodeModel and is refreshed at creation, on every resume and from the nested
 * receiver. While that model is null, the header keeps whatever text it already has. The back
 * button only finishes the activity.
 */
package com.obmetro.kl.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obmetro.kl.Adapter.ViewPagerAdapter;
import com.obmetro.kl.R;
import com.obmetro.kl.activity.SelectLineFragment.ExclusiveFragment;
import com.obmetro.kl.activity.SelectLineFragment.SelectLineFragment;
import com.obmetro.kl.tools.ShowToast;

import java.util.ArrayList;
import java.util.List;

public class SelectLineActivity extends BaseActivity {
    ViewPager viewPager;
    RadioGroup radiogroup;
    /**
     * Shows the current node name and is left untouched whenever DefaultNodeModel is null.
     */
    public TextView line;
    RadioButton collect,selectline;
    RelativeLayout button_return;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectline);
        getSupportActionBar().hide();
        // init must run before event, because event attaches listeners to the views that init
        // looks up; in the other order those fields would still be null.
        init();
        event();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so that a node picked elsewhere shows up when the user comes
        // back to this screen.
        if (MainActivity.DefaultNodeModel!=null){
            line.setText(MainActivity.DefaultNodeModel.getName());
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    void init(){
        radiogroup = findViewById(R.id.select);
        viewPager = findViewById(R.id.pager);
        line = findViewById(R.id.line);
        if (MainActivity.DefaultNodeModel!=null){
            line.setText(MainActivity.DefaultNodeModel.getName());
        }
        selectline = findViewById(R.id.selsectlinebutton);
        collect = findViewById(R.id.collect);
        button_return = findViewById(R.id.button_return);
    }

    void event(){
        List<Fragment> views = new ArrayList<>();
        views.add(new SelectLineFragment());
        views.add(new ExclusiveFragment());
        ViewPagerAdapter adapter = new ViewPagerAdapter(views,getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // There are only two pages, so a limit of 2 keeps both fragments alive when the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(2);
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the select-line button, meaning the collect button,
                // goes to page 1.
                if (checkedId==R.id.selsectlinebutton){
                    viewPager.setCurrentItem(0);
                }else{
                    viewPager.setCurrentItem(1);
                }
            }
        });
        // Mirrors the pager back to the radio buttons. Checking a button fires the group listener
        // above, which then asks for the page that is already on screen.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 maps to selectline, and every other position maps to collect.
                if (position==0){
                    selectline.setChecked(true);
                }else{
                    collect.setChecked(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        button_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectLineActivity.this.finish();
            }
        });
    }

    /**
     * Shows msg as a short toast through ShowToast, with this activity as the context.
     */
    public void tipMsg(String msg){
        ShowToast.ShowShorttoast(this,msg);
    }

    /**
     * Re-reads DefaultNodeModel and updates the header when a broadcast arrives. Like any
     * BroadcastReceiver it only gets intents once it is registered with a Context. As an inner
     * class it reaches this activity's line view.
     */
    class TipRefash extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MainActivity.DefaultNodeModel!=null){
                line.setText(MainActivity.DefaultNodeModel.getName());
            }

        }
    }
}
