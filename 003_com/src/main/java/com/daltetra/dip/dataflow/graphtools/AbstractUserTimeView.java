/*
 * Base for views that mark flow nodes by who changed them and when. computeState builds a fresh
 * UserTimeState by loading the display names of enabled users. It then walks seven object kinds of
 * the project in one read transaction and hands each object to the subclass's add, which fills
 * valueByNode. The state also keeps a mode, by user or by date, and a focused set. getFlowState
 * and setFocus preserve both across recomputations.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractUserTimeView extends AbstractFlowTool.FlowView {

    public enum UserTimeMode {
        BY_USER,
        BY_DATE
    }

    /**
     * Inner, non-static class, so each instance is tied to an enclosing view; its fields are
     * package-private.
     */
    public class ModificationDesc {
        long time;
        String userLogin;
        String userDisplayName;
    }

    public class UserTimeState implements AbstractFlowTool.FlowState {
        Map<String, ModificationDesc> valueByNode = new HashMap<>();
        /**
         * Defaults to BY_DATE until setFocus with a mode changes it.
         */
        public UserTimeMode mode = UserTimeMode.BY_DATE;
        public Collection<String> focused = new HashSet<>();
    }

    /**
     * Injected by the base constructor; giving it an initializer would overwrite the injected
     * value.
     */
    @Autowired private UsersService usersService;

    protected UserTimeState state;
    /**
     * Maps login to display name; rebuilt by listUsers on every populateStates.
     */
    private HashMap<String, String> userDisplayNames;

    public AbstractUserTimeView(AuthCtx authCtx, String projectKey) {
        super(authCtx, projectKey);
    }

    protected void listUsers() throws IOException {
        userDisplayNames = new HashMap<>();
        // Only enabled users are loaded, so getUserDisplayName returns null for disabled or
        // unknown logins.
        for (UsersDAO.User user : usersService.listUsersInternalUnsafeEnabledOnly()) {
            userDisplayNames.put(user.login, user.displayName);
        }
    }

    protected String getUserDisplayName(String userLogin) {
        // Valid only after listUsers has run; before that the map is null and this throws
        // NullPointerException.
        return userDisplayNames.get(userLogin);
    }


    protected void populateStates() throws IOException, InterruptedException {

        // The user list and all object listings share one read transaction.
        try (Transaction tr = transactionService.beginRead()) {
            // Must precede the add calls, since subclasses can resolve display names while adding.
            listUsers();
            for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
                // Checked once per object so a cancelled run can stop between objects.
                FutureProgressState.checkInterrupt();
                String nodeId = GraphIds.forRecipe(sr.name);
                add(nodeId, sr);
            }

            for (LabelingTask labelingTask : labelingTasksDAO.listUnsafe(projectKey)) {
                FutureProgressState.checkInterrupt();
                String nodeId = GraphIds.forLabelingTask(labelingTask.projectKey, labelingTask.id);
                add(nodeId, labelingTask);
            }

            for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
                FutureProgressState.checkInterrupt();
                String nodeId = GraphIds.forDataset(sd.projectKey, sd.name);
                add(nodeId, sd);
            }

            for (ManagedFolder f : managedFolderDAO.listUnsafe(projectKey)) {
                FutureProgressState.checkInterrupt();
                String nodeId = GraphIds.forManagedFolder(f.projectKey, f.id);
                add(nodeId, f);
            }

            for (SavedModel sm : savedModelsDAO.listUnsafe(projectKey)) {
                FutureProgressState.checkInterrupt();
                String nodeId = GraphIds.forSavedModel(sm.projectKey, sm.id);
                add(nodeId, sm);
            }

            for (ModelEvaluationStore mes : modelEvaluationStoresDAO.listUnsafe(projectKey)) {
                FutureProgressState.checkInterrupt();
                String nodeId = GraphIds.forModelEvaluationStore(mes.projectKey, mes.id);
                add(nodeId, mes);
            }

            for (RetrievableKnowledge rk : retrievableKnowledgeDAO.listUnsafe(projectKey)) {
                FutureProgressState.checkInterrupt();
                String nodeId = GraphIds.forRetrievableKnowledge(rk.projectKey, rk.id);
                add(nodeId, rk);
            }
        }
    }

    @Override
    public synchronized UserTimeState computeState() throws Exception {
        // state must be assigned before populateStates, because add writes into it; the new state
        // starts with the default mode and an empty focus.
        state = new UserTimeState();
        populateStates();
        return state;
    }

    @Override
    public void setFocus(Collection<String> focusedItems, String mode) throws Exception {
        // Runs first so that state exists, since setFocus computes it when null, before the mode
        // is set. valueOf throws IllegalArgumentException for any name other than BY_USER or
        // BY_DATE, and by then the focus change has already been applied.
        super.setFocus(focusedItems, mode);
        state.mode = UserTimeMode.valueOf(mode);
    }

    @Override
    public synchronized void setFocus(Collection<String> focused) throws Exception {
        if (state == null) {
            computeState();
        }
        // Null clears the focus; a given collection is stored as is.
        if (focused == null) {
            state.focused = new HashSet<>();
        } else {
            state.focused = focused;
        }
    }

    protected abstract void add(String nodeId, TaggableObjectsService.TaggableObject object);

    @Override
    public FlowState getFlowState(final JsonObject params) throws Exception {
        // Focus and mode are saved first because computeState replaces state with defaults; they
        // are then copied onto the new state.
        if (state != null) {
            Collection<String> currentFocus = state.focused;
            UserTimeMode currentMode = state.mode;
            computeState();
            state.focused = currentFocus;
            state.mode = currentMode;
        } else {
            computeState();
        }
        return state;
    }
}
