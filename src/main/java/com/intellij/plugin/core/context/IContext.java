package com.intellij.plugin.core.context;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.util.Key;
import com.intellij.plugin.core.action.IContexableAction;
import com.intellij.plugin.core.context.util.IOption;
import com.intellij.plugin.core.listener.ActionStateChangeListener;
import com.intellij.plugin.core.listener.ContextStateChangeListener;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Context for the action
 * Contains all necessary information required by the action
 * 
 * @see com.intellij.plugin.core.action.IMyAction
 */
public interface IContext {
    /**
     * Property names used to tell listeners whether an action-state or a context-state change is
     * reported.
     */
    @NonNls public static final String PROP_ACTION_STATE = "actionState";
    @NonNls public static final String PROP_CONTEXT_STATE = "contextState";

    /**
     * Typed lookup by Key, so no cast is needed; the result may be null.
     */
    @Nullable
    <T> T getData(@NotNull Key<T> dataId);

    /**
     * Get init data (passed in plugin.xml action parameters)
     * @param key Key identify data
     * @return init data
     */
    @Nullable
    Object getInitData(@NotNull @NonNls String key);
    
    boolean refresh(@NotNull IContexableAction action, @NotNull AnActionEvent e);
    void reset();
    void resetRefreshId();
    boolean validate();

    /**
     * @param key Key identify context entry
     * @return true if entry is initialized for key
     */
    boolean notNull(@NotNull String key);

    /**
     * @return true if key has any entry
     */
    boolean isEmpty();

    /**
     * @return true the context is process initialization
     */
    boolean isInit();

    /**
     * @return true the context is in state update
     */
    boolean isUpdate();

    /**
     * @return true if context state is valid; otherwise - false
     */
    boolean isValid();

    /**
     * Is entry for key touched (initialized or reseted) by context
     * @param key Key identify context entry
     * @return true if entry is initialized for key
     */
    boolean isTouch(@NotNull String key);

    /**
     * @return true if context is touched by any event
     */
    boolean isTouch();
    /*-----------------------------------------*/
    /* Context initialization and updating     */
    /*-----------------------------------------*/
    void stopInit(@NotNull IContextEntry entry);
    void stopUpdate(@NotNull IContextEntry entry);

    /*-----------------------------------------*/
    /* Basic getters and setter                */
    /*-----------------------------------------*/
    @NotNull ContextState getContextState();

    @NotNull ActionState getActionState();
    void setActionState(@NotNull ActionState actionState);

    void addContextStateChangeListener(@NotNull ContextStateChangeListener listener);
    void addActionStateChangeListener(@NotNull ActionStateChangeListener listener);

    IOption[] getOptions();
    IOption getOption(String optionName);

    /********************************************************/
    /* State definitions                                    */
    /********************************************************/
    /**
     * Actions context states
     * important refreshing status of Intellij Action
     */
    public static enum ContextState {
        /**
         * EMPTY and NOT_INIT come before ON_INIT; ON_RESET and ON_UPDATE mark work in progress;
         * SLEEP means no refresh is under way.
         */
        EMPTY, NOT_INIT, ON_INIT, ON_RESET, ON_UPDATE, SLEEP
    }

    /**
     * Action state
     * important action status on refreshing of any context state
     * @see ContextState object
     */
    public static enum ActionState {
        /**
         * Only ENABLED and MODIFIED are visible, so an action that is being refreshed counts as
         * hidden, just as a disabled one does.
         */
        DISABLED(false), ENABLED(true), MODIFIED(true), ONREFRESH(false);

        private boolean visible;
        ActionState(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }
    }
}
