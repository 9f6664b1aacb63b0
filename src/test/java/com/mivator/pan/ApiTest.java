/*
 * Checks the Api client end to end against the test server that ServerTest provides. An ordinary
 * call succeeds after ApiCrypto.ensure(). A call still succeeds when ApiCrypto's private ready and
 * everFailed flags are forced into the post-failure state. An anonymous file_list call returns ok
 * false with code 401.
 */
package com.mivator.pan;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** 加密通道与明文通道都能到达服务端；未登录访问需登录的接口被拒。 */
public class ApiTest extends ServerTest {

    @Test public void encryptedCallReachesServer() {
        assertTrue(ApiCrypto.ensure());
        JSONObject r = Api.call("captcha_get");
        assertTrue(r.toString(), r.optBoolean("ok"));
        // captcha_get returns a question text in data.q, and this check looks only at how it ends.
        assertTrue(r.optJSONObject("data").optString("q").endsWith("= ?"));
    }

    @Test public void plainCallReachesServerAfterHandshakeFailure() throws Exception {
        ApiCrypto.ensure();
        // Both flags are static and reached by reflection; the finally block puts them back to
        // ready true and failed false so later tests in the same JVM start from the normal state.
        Field ready = ApiCrypto.class.getDeclaredField("ready"), failed = ApiCrypto.class.getDeclaredField("everFailed");
        ready.setAccessible(true);
        failed.setAccessible(true);
        // 握手失败后整个进程改走明文表单
        ready.set(null, false);
        failed.set(null, true);
        try {
            assertFalse(ApiCrypto.ensure());
            JSONObject r = Api.call("captcha_get");
            assertTrue(r.toString(), r.optBoolean("ok"));
        } finally {
            failed.set(null, false);
            ready.set(null, true);
        }
    }

    @Test public void fileListNeedsLogin() {
        JSONObject r = Api.call("file_list", "folder_id", "0");
        assertFalse(r.optBoolean("ok"));
        assertEquals(401, r.optInt("code"));
    }
}
