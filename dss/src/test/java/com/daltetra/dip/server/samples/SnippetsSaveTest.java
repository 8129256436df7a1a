/*
 * Tests the snippet service and controller against DAO stubs built as dynamic proxies over a
 * HashMap, so saves and deletes can be checked by looking at the map. Each proxy answers only the
 * DAO methods its test expects and throws UnsupportedOperationException for any other, which makes
 * an unexpected call fail the test. The helper set fills private fields of the service and
 * controller through reflection. The save test creates a snippet as alice, has an edit refused for
 * bob, and then edits as alice. The delete test refuses bob and lets alice delete.
 */
package com.daltetra.dip.server.samples;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.samples.SnippetsDAO.Permission;
import com.daltetra.dip.server.samples.SnippetsDAO.Snippet;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Saving a code snippet: a new one gets an id and its creator, an existing one needs the update right. Deleting one
 * needs the admin right on it.
 */
class SnippetsSaveTest {

    @Test
    void newSnippetsAreCreatedAndOnlyUpdatersMaySaveExistingOnes() throws Exception {
        Map<String, Snippet> stored = new HashMap<>();
        SnippetsDAO dao = (SnippetsDAO) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SnippetsDAO.class}, (p, m, a) -> {
            switch (m.getName()) {
                // The stub takes the snippet id from the second argument and ignores the first.
                case "getCustomSnippetOrNull": return stored.get((String) a[1]);
                case "save": stored.put(((Snippet) a[0]).id, (Snippet) a[0]); return null;
                case "getSnippetPermissionForUser": {
                    Snippet s = stored.get((String) a[0]);
                    Permission perm = new Permission();
                    // Only the snippet's creator gets canUpdate. An unknown id yields a permission
                    // with canUpdate false.
                    perm.canUpdate = s != null && s.userCreation.equals(((DSSAuthCtx) a[2]).getIdentifier());
                    return perm;
                }
                default: throw new UnsupportedOperationException(m.getName());
            }
        });
        SnippetsCRUDService service = new SnippetsCRUDService();
        set(service, "dao", dao);

        Snippet created = new Snippet();
        created.title = "hello";
        // The snippet has no id yet, so the assertions that follow expect the service to assign an
        // id and record alice as creator.
        service.save(created, "python", "user", DSSAuthCtx.forTestsWithoutInfo("alice"));
        assertNotNull(created.id);
        assertEquals("alice", created.userCreation);
        // assertSame shows that the map holds the very instance that was passed in.
        assertSame(created, stored.get(created.id));

        Snippet edit = new Snippet();
        edit.id = created.id;
        edit.title = "changed";
        assertThrows(DKUSecurityException.class, () -> service.save(edit, "python", "user", DSSAuthCtx.forTestsWithoutInfo("bob")));
        // The stored title is still hello, so the refusal came before any save reached the DAO.
        assertEquals("hello", stored.get(created.id).title);

        service.save(edit, "python", "user", DSSAuthCtx.forTestsWithoutInfo("alice"));
        assertEquals("changed", stored.get(created.id).title);
        assertEquals("alice", stored.get(created.id).userEdition);
        // The edit had no creator set, yet the stored snippet keeps alice as creator and records
        // alice as editor.
        assertEquals("alice", stored.get(created.id).userCreation);
    }

    @Test
    void onlyASnippetAdminMayDeleteIt() throws Exception {
        Snippet owned = new Snippet();
        owned.id = "s1";
        owned.userCreation = "alice";
        Map<String, Snippet> stored = new HashMap<>(Map.of("s1", owned));
        SnippetsDAO dao = (SnippetsDAO) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SnippetsDAO.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "delete": stored.remove((String) a[0]); return null;
                case "getSnippetPermissionForUser": {
                    Permission perm = new Permission();
                    // isAdmin is true only for the creator of a snippet that is still in the map,
                    // so after a delete nobody is admin of it.
                    perm.isAdmin = stored.containsKey((String) a[0]) && stored.get((String) a[0]).userCreation.equals(((DSSAuthCtx) a[2]).getIdentifier());
                    return perm;
                }
                default: throw new UnsupportedOperationException(m.getName());
            }
        });
        SnippetsCRUDService service = new SnippetsCRUDService();
        set(service, "dao", dao);
        // A one-element array lets the anonymous auth service return whichever caller the test
        // sets next.
        AuthCtx[] caller = new AuthCtx[1];
        // The transaction service stub hands out a transaction proxy whose every method returns
        // null, so the controller can go through its transaction calls without a real store.
        SnippetsController controller = new SnippetsController();
        set(controller, "snippetsService", service);
        set(controller, "transactionService", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{TransactionService.class},
                (p, m, a) -> Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{RWTransaction.class}, (tp, tm, ta) -> null)));
        set(controller, "authService", new UIAuthService() {
            @Override
            public AuthCtx getMandatoryUser(HttpServletRequest req) {
                return caller[0];
            }
        });

        caller[0] = DSSAuthCtx.forTestsWithoutInfo("bob");
        // Bob did not create s1, so the stub denies admin, the controller throws and s1 stays in
        // the map.
        assertThrows(DKUSecurityException.class, () -> controller.deleteSnippet(null, null, "s1", "python"));
        assertTrue(stored.containsKey("s1"));

        caller[0] = DSSAuthCtx.forTestsWithoutInfo("alice");
        controller.deleteSnippet(null, null, "s1", "python");
        assertFalse(stored.containsKey("s1"));
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at the target's own class, so the field must be declared
        // there and not inherited.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
