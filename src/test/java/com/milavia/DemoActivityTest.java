/*
 * Robolectric tests of the server list screen, which AppHost opens with a saved logged-in account
 * and backs with its loopback server. They check which saved servers are shown and how, that
 * refresh shows nothing while a connection is flagged and otherwise logs in again, and the info
 * and log-out dialogs. The last test follows a real login through the scheduled AutoLogout work
 * back to the login screen.
 */
package com.milavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import app.utils.AutoLogout;
import app.utils.UserDefaults;

import com.milavia.activity.DemoActivity;
import com.milavia.activity.LoginActivity;
import com.milavia.adapter.ServerListAdapter;
import com.milavia.model.Server;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class DemoActivityTest extends AppHost {

    @Test
    public void theListShowsTheSavedServersWithIconLabelDaysAndVersion() {
        // Of the three servers, the network 1 entry has connection_type 1 and is dropped, leaving
        // two rows: the network 0 and network 2 servers.
        DemoActivity demo = demoWith(serverList("127.0.0.1:1", "127.0.0.1:2"));
        assertEquals(2, ((RecyclerView) demo.findViewById(R.id.recycle_view)).getAdapter().getItemCount());
        View first = row(demo, 0);
        assertEquals("Everywhere TLS", text(first, R.id.tv_server));
        assertEquals("Connect", text(first, R.id.sw_connect));
        // Icons are compared by the resource the drawable was created from, read through
        // Robolectric's shadow.
        assertEquals(R.drawable.icon_earth, shadowOf(((ImageView) first.findViewById(R.id.iv_server)).getDrawable()).getCreatedFromResId());
        View second = row(demo, 1);
        assertEquals("DU plain", text(second, R.id.tv_server));
        assertEquals(R.drawable.icon_du_data, shadowOf(((ImageView) second.findViewById(R.id.iv_server)).getDrawable()).getCreatedFromResId());
        assertEquals("30 Days Remaining", text(demo.getWindow().getDecorView(), R.id.tv_remaining_days));
        assertEquals("Version: 1.0", text(demo.getWindow().getDecorView(), R.id.tv_version));

        // The test expects addData given the adapter's own list to leave one row, not two.
        ArrayList<Server> servers = new ArrayList<>(List.of(new Server()));
        ServerListAdapter adapter = new ServerListAdapter(demo, servers, null);
        adapter.addData(servers);
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void refreshLogsInAgainAndRenewsTheListWhenNotConnected() throws IOException {
        DemoActivity demo = demoWith("[" + server("Old", 2, 1, "127.0.0.1:1", "") + "]");
        RecyclerView list = demo.findViewById(R.id.recycle_view);
        reply("/login", loginReply(serverList("127.0.0.1:1", "127.0.0.1:2")));
        // While a connection is flagged, a refresh must show no dialog at all.
        Application.isConnected = true;
        demo.findViewById(R.id.btnRefresh).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        Application.isConnected = false;
        demo.findViewById(R.id.btnRefresh).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The login post carries the saved name as both user name and password; the udid value is
        // not pinned.
        assertTrue(requests.get(0).startsWith("/login username=demo-key&pass=demo-key&udid="));
        // Four seconds of looper time is what the test allows for the progress shown to reach 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(100, progressShown());
    }

    @Test
    public void theInfoDialogOpensAndClosesWithItsCancelIcon() {
        DemoActivity demo = demoWith("[]");
        demo.findViewById(R.id.info_view).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        info.findViewById(R.id.infobtnCancel).performClick();
        assertFalse(info.isShowing());
    }

    @Test
    public void logOutAsksThenOpensLoginLoggedOut() {
        DemoActivity demo = demoWith("[]");
        click(demo.getWindow().getDecorView(), "Log out");
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The message is matched exactly, including the space before the question mark.
        assertEquals("Are you sure want to Log out ?", text(confirm.getWindow().getDecorView(), R.id.tv_dialog_message));
        confirm.findViewById(R.id.yes_btn).performClick();
        assertFalse(new UserDefaults(app).isLoggedIn());
        open(LoginActivity.class);
    }

    @Test
    public void theAutoLogoutWorkerMarksTheLogoutAndDemoThenGoesToLogin() throws Exception {
        reply("/login", loginReply(serverList("127.0.0.1:1", "127.0.0.1:2")));
        LoginActivity login = logIn("good-key");
        waitFor(login::isFinishing);
        DemoActivity demo = open(DemoActivity.class);
        // A successful login enqueues unique work named AutoLogout, and the test expects it still
        // to be waiting.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("AutoLogout").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        // Runs the worker directly on the test thread instead of waiting for its schedule; the
        // Runnable::run executor keeps it synchronous.
        new AutoLogout(app, new WorkerParameters(work.get(0).getId(), Data.EMPTY, work.get(0).getTags(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
        // Only the saved flag has changed, yet the open list screen must finish, start the login
        // screen and clear the logged-in state.
        waitFor(demo::isFinishing);
        open(LoginActivity.class);
        assertFalse(new UserDefaults(app).isLoggedIn());
    }
}
