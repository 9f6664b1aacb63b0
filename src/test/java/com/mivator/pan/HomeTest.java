package com.mivator.pan;

import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HomeTest extends ServerTest {

    /** 注册并以 App 自己的方式保存登录态 */
    static String loggedIn() {
        String user = uniqueName("gina");
        registerUser(user, "secret1", "");
        JSONObject d = Api.call("login", "username", user, "password", "secret1").optJSONObject("data");
        App.saveLogin(d.optString("token"), d.optString("username"), d.optString("role"));
        return user;
    }

    @Test public void homeGreetsAndListsRootFolder() throws Exception {
        String user = loggedIn();
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "报告.txt");
        try (FileOutputStream os = new FileOutputStream(f)) { os.write("hello".getBytes("UTF-8")); }
        assertTrue(Api.upload("file_upload", Uri.fromFile(f), "folder_id", "0").optBoolean("ok"));

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((TextView) a.findViewById(R.id.tvGreeting)).getText().toString().endsWith("，" + user));
        ListView list = a.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        JSONObject row = (JSONObject) list.getAdapter().getItem(0);
        assertEquals("报告.txt", row.optString("name"));
        assertEquals(5, row.optLong("size"));
        assertEquals(View.GONE, a.findViewById(R.id.emptyBox).getVisibility());
        View v = list.getAdapter().getView(0, null, list);
        assertEquals("报告.txt", ((TextView) v.findViewById(R.id.tvName)).getText().toString());
    }

    @Test public void emptyRootShowsEmptyBox() throws Exception {
        loggedIn();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> a.findViewById(R.id.emptyBox).getVisibility() == View.VISIBLE);
        assertEquals("全部文件 · 0 项", ((TextView) a.findViewById(R.id.tvPath)).getText().toString());
    }

    @Test public void withoutLoginGoesBackToLogin() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
