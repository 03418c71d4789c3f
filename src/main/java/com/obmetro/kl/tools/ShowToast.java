/*
 * Shows centered toasts from either a string or a string resource, in short or long length. Only
 * the short string variant inflates the custom toast_layout and keeps one shared Toast in mToast.
 * The other three build a fresh plain toast on each call, passing null text to makeText and
 * setting the message afterwards.
 */
package com.obmetro.kl.tools;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetro.kl.R;

public class ShowToast {

	private static Toast mToast  ;

	public static void ShowShorttoast(Context ctx, String msg) {
		ctx = ctx.getApplicationContext(); // the shared toast outlives the screen that shows it
		View view = LayoutInflater.from(ctx).inflate(R.layout.toast_layout, null);
		TextView tv_toast = view.findViewById(R.id.tv_toast_clear);
		if (mToast == null) {
			mToast =Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, -50);
			mToast.setView(view);
			tv_toast.setText(msg);
		} else {
			// Cancelling first hides a toast still on screen, so the new message replaces it at
			// once instead of waiting behind it.
			mToast.cancel();
			mToast =Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, -50);
			mToast.setView(view);
			tv_toast.setText(msg);
		}
		mToast.show();
	}

	public static void ShowShorttoast(Context ctx, int res) {
		String msg = ctx.getResources().getString(res);

		Toast toast = Toast.makeText(ctx, null, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setText(msg);
		toast.show();
	}

	public static void ShowLongtoast(Context ctx, String msg) {
		Toast toast = Toast.makeText(ctx, null, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setText(msg);
		toast.show();
	}

	public static void ShowLongtoast(Context ctx, int res) {
		String msg = ctx.getResources().getString(res);
		Toast toast = Toast.makeText(ctx, null, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setText(msg);
		toast.show();
	}
}
