/*
 * Offers two invitation entries: one opens FaceActivity and the other opens PosterActivity, each
 * only when HomeFragment.sharemodel is already loaded. With no share data, a click returns
 * silently without any message. The return control closes the screen.
 */
package com.obmetro.kl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obmetro.kl.R;
import com.obmetro.kl.activity.fragment.HomeFragment;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.OnMultiClickListener;
import com.obmetro.kl.tools.ShowToast;

public class InvitationActivity extends BaseActivity {
    LinearLayout poster;
    LinearLayout face;
    private DialogUtils loading;
    RelativeLayout button_return;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation);
        init();
        event();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void init() {
        // The dialog is created here but shown and hidden only through showLoading and
        // hideLoading.
        loading = new DialogUtils(InvitationActivity.this, R.style.CustomDialog);
        poster = (LinearLayout) findViewById(R.id.poster);
        face = (LinearLayout) findViewById(R.id.face);
        button_return = (RelativeLayout) findViewById(R.id.button_return);
    }

    void event() {
        this.button_return.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                InvitationActivity.this.finish();
            }
        });
        this.face.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Guards FaceActivity, which reads sharemodel as soon as it builds its QR code.
                if (HomeFragment.sharemodel == null)
                    return;
                Intent intent = new Intent();
                intent.setClass(InvitationActivity.this, FaceActivity.class);
                InvitationActivity.this.startActivity(intent);
            }
        });
        // The poster entry uses OnMultiClickListener, while the face entry uses a plain click
        // listener.
        this.poster.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                if (HomeFragment.sharemodel == null)
                    return;
                Intent intent = new Intent();
                intent.setClass(InvitationActivity.this, PosterActivity.class);
                InvitationActivity.this.startActivity(intent);
            }
        });
    }

    public void showLoading() {
        loading.show();
    }

    public void tipMsg(String msg) {
        ShowToast.ShowShorttoast(this, msg);
    }

    public void hideLoading() {
        loading.dismiss();
    }

    /**
     * Lets callers resolve a string resource by id through this activity.
     */
    public String gettString(int id) {
        return this.getString(id);
    }


}
