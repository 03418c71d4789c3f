package com.obmetro.kl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.SelectLineFragment.ExclusiveFragment;
import com.obmetro.kl.activity.fragment.HomeFragment;
import com.obmetro.kl.model.GetSecondNodeModel;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.Phone;

/** What the node-line tests share: a signed-in user, the synced catalogue, the picker, list rows. */
abstract class LineJobs extends ServerTest {

    /**
     * Signs a new registered user in, as a stored token does. A plan amount from seed.json (30 VIP,
     * 80 exclusive) opens that plan's order as the buy screen does and has the provider pay it.
     */
    String user(String email, String planAmount) throws Exception {
        int user = server.createUser(email, "password1", null);
        if (planAmount != null) {
            pays(user, planAmount);
        }
        String token = server.tokenFor(user);
        storeToken(token);
        return token;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /** Starts the app and waits for the home screen's data and the synced node tables. */
    Activity home(boolean restart) throws Exception {
        ShadowVpnService.setPrepareResult(null); // the user allowed the app's VPN before
        Activity main = restart ? restartApp() : startApp();
        Phone.idleUntil(() -> MainActivity.getUserInfoModel != null && HomeFragment.exclusiveNodeListModels != null
                && MainActivity.free != null && GetSecondNodeModel.count(GetSecondNodeModel.class) == 5, 20000);
        return main;
    }

    private final List<Activity> pickers = new ArrayList<>();

    /** Taps the home screen's line row and brings up the picker it opens. */
    Activity picker(Activity main) throws Exception {
        main.findViewById(R.id.selectline).performClick();
        pickers.add(Phone.next(5000));
        return pickers.get(pickers.size() - 1);
    }

    /** The screens stay alive here: the exclusive tab's 30-second refresh is stopped as its end would. */
    @After
    public void stopRefresh() {
        for (Activity picker : pickers) {
            for (Fragment f : ((FragmentActivity) picker).getSupportFragmentManager().getFragments()) {
                if (f instanceof ExclusiveFragment && ((ExclusiveFragment) f).nodePool != null) {
                    ((ExclusiveFragment) f).nodePool.shutdownNow();
                }
            }
        }
    }

    /** The view of list row pos, laid out as on a phone screen. */
    static View row(RecyclerView list, int pos) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The texts of view id in every row of the list, as the screen shows them. */
    static List<String> shown(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Runs what is due on the main thread, such as the app's own broadcasts. */
    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's 400 ms pause between closing the old line and pressing start pass. */
    static void switchPause() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Waits out the app's one-second guards against double taps. */
    static void pause() throws InterruptedException {
        Thread.sleep(1100);
    }
}
