package com.obmetro.kl;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.model.FirstNodeModel;
import com.obmetro.kl.model.PayModel;

import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Phone;

/** A registered user without a plan on the main screen, and the steps of the buy tab. */
abstract class BuyBase extends ServerTest {

    protected int user;
    protected MainActivity main;

    protected MainActivity signIn() throws Exception {
        user = server.createUser("buyer@example.com", "password1", null);
        return main = signIn(user);
    }

    protected MainActivity started(Activity screen) throws Exception {
        main = (MainActivity) screen;
        Phone.idleUntil(() -> MainActivity.getUserInfoModel != null, 10000);
        return main;
    }

    /** Buy tab: types the amount, taps pay and returns the list of methods the popup offers. */
    protected ListView order(String amount) throws Exception {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.buy);
        ((EditText) main.findViewById(R.id.buy_amount)).setText(amount);
        main.findViewById(R.id.buy_pay).performClick();
        Phone.idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.pay_list) != null;
        }, 10000);
        return ShadowDialog.getLatestDialog().findViewById(R.id.pay_list);
    }

    protected static String names(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            b.append(i == 0 ? "" : ",").append(((FirstNodeModel) list.getAdapter().getItem(i)).getName());
        return b.toString();
    }

    /** Taps the method of that name in the popup. */
    protected void choose(ListView list, String name) {
        int i = java.util.Arrays.asList(names(list).split(",")).indexOf(name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Brings up the screen the app opened; the main screen goes to the background under it. */
    protected Activity nextOverMain() throws Exception {
        Activity top = Phone.next(10000);
        reflector(ActivityReflector.class, main).performPause();
        reflector(ActivityReflector.class, main).performStop(false, "covered");
        return top;
    }

    /** Leaves the top screen: the main screen comes back to the front. */
    protected void back(Activity top) {
        top.finish();
        reflector(ActivityReflector.class, main).performResume(false, "back");
    }

    protected String state() {
        return ((TextView) main.findViewById(R.id.buy_state)).getText().toString();
    }

    protected String newestPid() {
        return server.orders(user).get(0).getString("pid");
    }
}
