/*
 * Shows a fixed poster image next to a QR code built from the invite URL held in
 * HomeFragment.sharemodel, with a return control that closes the screen.
 */
package com.obmetro.kl.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obmetro.kl.R;
import com.obmetro.kl.activity.fragment.HomeFragment;
import com.obmetro.kl.tools.QRCodeUtil;
import com.obmetro.kl.tools.ShowToast;

public class FaceActivity extends BaseActivity {
    private ImageView image_face;
    private ImageView qrc;
    private RelativeLayout button_return;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_face);
        getSupportActionBar().hide();

        this.init();
        this.event();
    }

    private void init() {
        this.image_face = (ImageView) this.findViewById(R.id.image_face);
        this.image_face.setImageResource(R.drawable.poster);
        this.qrc = (ImageView) this.findViewById(R.id.qr);
        Bitmap bitmap;
        // The QR bitmap is requested at 300 by 300. sharemodel must be non-null here, which
        // InvitationActivity checks before opening this screen.
        bitmap = QRCodeUtil.createQRCodeBitmap(HomeFragment.sharemodel.getInviteUrl(), 300, 300);
        this.qrc.setImageBitmap(bitmap);

        this.button_return = (RelativeLayout) this.findViewById(R.id.button_return);
    }

    private void event() {
        this.button_return.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FaceActivity.this.finish();
            }
        });
    }

    public void tipMsg(String msg) {
        ShowToast.ShowShorttoast(this, msg);
    }
}
