/*
 * Tests AppData's callbacks through a proxy implementation of IAppData that records each call by
 * method name with its arguments. The tests wait until the expected name appears. Login is checked
 * three ways: a success that stores the user and the supplier, a refusal that carries the server's
 * message, and a timeout against a socket that accepts the connection and never answers.
 */
package com.app.fap.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.fap.FapTestCase;
import com.app.fap.models.Result;
import com.app.fap.models.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import fapserver.FapServer;

public class AppDataTest extends FapTestCase {

    /** The callbacks AppData made, by name, with their arguments. */
    private final Map<String, Object[]> calls = new HashMap<>();

    private AppData appData() {
        AppData appData = new AppData(RuntimeEnvironment.getApplication());
        // The proxy records every IAppData method the same way, so a test names the callback it
        // waits for. A repeated name keeps only its latest arguments, which is why calls is
        // cleared between logins.
        appData.setInterfaceData((IAppData) Proxy.newProxyInstance(IAppData.class.getClassLoader(),
                new Class<?>[]{IAppData.class}, (proxy, method, args) -> calls.put(method.getName(), args)));
        return appData;
    }

    @Test
    public void loginStoresTheUserAndItsSupplierAndARefusalSaysSo() {
        appData().login("jean.dupont@example.com", "Azerty123");
        idleUntil(() -> calls.containsKey("loginResponse"));
        assertTrue(((Result) calls.get("loginResponse")[0]).isStateSuccess());
        User user = User.getUserById(1);
        assertEquals("Dupont", user.getNom());
        assertEquals("Azerty123", user.getPassword());
        // The stored supplier's name must match the server's record with the same id.
        assertEquals(server.getFournisseur(user.getFournisseur().getIdFournisseur()).nom, user.getFournisseur().getNom());

        calls.clear();
        appData().login("jean.dupont@example.com", "wrong");
        idleUntil(() -> calls.containsKey("loginResponse"));
        Result refused = (Result) calls.get("loginResponse")[0];
        assertFalse(refused.isStateSuccess());
        assertEquals("Login ou mot de passe incorrect", refused.getMessage());
    }

    @Test
    public void aServerThatDoesNotAnswerTimesOut() throws Exception {
        // The local FapServer is stopped so that its port can be taken by a socket that stays
        // silent.
        server.stop();
        // TIMEOUT_MS is static, so the old value is put back in finally, and the server is
        // restarted on its default port for later tests.
        int timeout = AppData.TIMEOUT_MS;
        try (ServerSocket silent = new ServerSocket(FapServer.DEFAULT_PORT)) {
            // 300 ms is far below the 3 s during which the accepting thread holds the connection
            // open without writing, so the login must report a timeout.
            AppData.TIMEOUT_MS = 300;
            new Thread(() -> {
                try (Socket ignored = silent.accept()) {
                    Thread.sleep(3000);
                } catch (Exception ignored) {
                }
            }).start();
            appData().login("jean.dupont@example.com", "Azerty123");
            idleUntil(() -> calls.containsKey("timeOutServer"));
        } finally {
            AppData.TIMEOUT_MS = timeout;
            server = FapServer.start(FapServer.DEFAULT_PORT);
        }
    }
}
