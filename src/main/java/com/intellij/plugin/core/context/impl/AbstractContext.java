/*
 * Keeps an ordered set of context entries and runs them through a small state machine (EMPTY,
 * ON_INIT, ON_UPDATE, SLEEP, NOT_INIT, ON_RESET) driven by action refreshes. refresh picks init or
 * update, and each path goes through fireAction: it checks the allowed start states, calls
 * beforeAction, applies an IComputableAction to each key in order, then calls afterAction to
 * choose the resulting state. stopInit and stopUpdate may be called by entries while the loop is
 * running, and the loop and afterAction react to the state they leave. State changes are published
 * through one PropertyChangeSupport, so listeners can see every transition.
 */
package com.intellij.plugin.core.context.impl;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.plugin.core.action.IContexableAction;
import com.intellij.plugin.core.action.MyActionHelper;
import com.intellij.plugin.core.context.IContext;
import com.intellij.plugin.core.context.IContextEntry;
import com.intellij.plugin.core.context.IContextEntryDescription;
import com.intellij.plugin.core.context.util.map.IMyOrderedMap;
import com.intellij.plugin.core.context.util.map.MyOrderedMap;
import com.intellij.plugin.core.listener.ActionStateChangeListener;
import com.intellij.plugin.core.listener.ContextStateChangeListener;
import com.intellij.plugin.core.listener.impl.PropertyChangeLoggerListener;
import com.intellij.plugin.core.util.PluginException;
import com.intellij.plugin.core.util.StringHelper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Main implementation class for context. Provides all logic to support context.
 * 
 */
@SuppressWarnings("unchecked")
public abstract class AbstractContext implements IContext {

  private final PropertyChangeSupport myChangeSupport;
  /**
   * Entries keyed by string; the getters use usedKeys, keys, notNullKeys and the touch views of
   * this map.
   */
  private final IMyOrderedMap<IContextEntry> entries;
  private ContextState contextState;
  private ActionState actionState;
  /**
   * Starts at -1 so the first refresh passes id 0 to MyActionHelper.askRefresh.
   */
  private int refreshId;

  /**
   * The DataContext of the running init or update, read by getInitData; it is set in beforeAction
   * and cleared in afterAction.
   */
  private DataContext initContext;
  /**
   * Tri-state flags: null before any finished run, and set by afterAction.
   */
  private Boolean updateOk;
  private Boolean initOk;

  private static final IComputableAction initAction = new IComputableAction("init") {
    @Override
    public void fire0(@NotNull IContext context, @NotNull IContextEntry entry) {
      entry.init(context);
    }
  };

  /**
   * If stopUpdate has switched the state to ON_INIT in the middle of a run, the remaining entries
   * are initialised rather than updated.
   */
  private static final IComputableAction updateAction = new IComputableAction("update") {
    @Override
    public void fire0(@NotNull IContext context, @NotNull IContextEntry entry) {
      if (context.getContextState() == ContextState.ON_INIT) {
        entry.init(context);
      } else {
        entry.update(context);
      }
    }
  };

  /**
   * Default constructor
   * 
   * @param entries
   *          descriptions of context entries
   */
  protected AbstractContext(@NotNull IContextEntryDescription... entries) {

    refreshId = -1;
    updateOk = null;
    initOk = null;
    // LOGGER is static, so each constructor overwrites it, and its name follows the class of the
    // most recently built context.
    LOGGER = Logger.getInstance(getClass().getName());
    LOGGER.debug("register new MyContext " + super.toString());

    final int size = entries.length;
    this.entries = new MyOrderedMap<IContextEntry, IContextEntryDescription>(size, entries);

    myChangeSupport = new PropertyChangeSupport(this);
    myChangeSupport.addPropertyChangeListener(new PropertyChangeLoggerListener(this, LOGGER));

    this.actionState = ActionState.DISABLED;
    // Goes through setContextState, so the logger listener added just above records the move from
    // null to EMPTY.
    setContextState(ContextState.EMPTY);
  }

  /**
   * Extension, look at {@link IContext#isTouch(String)}.
   * 
   */
  public final boolean isTouch(@NotNull String key) {
    return entries.get(key).isTouch();
  }

  /**
   * Extension, look at {@link IContext#isTouch()}.
   */
  public final boolean isTouch() {
    return entries.isTouch();
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public final <TT> TT getData(@NotNull Key<TT> key) {
    assertNotInStates("getData", ContextState.EMPTY, ContextState.NOT_INIT, ContextState.ON_RESET);
    // The entry is looked up by the key's string form; getting a missing key or reading in the
    // EMPTY, NOT_INIT or ON_RESET states fails.
    return (TT) entries.get("" + key).getValue();
  }

  @Nullable
  public final Object getInitData(@NotNull String key) {
    // Valid only while fireAction is running, because afterAction nulls initContext.
    assertInStates("getInitData", ContextState.ON_INIT, ContextState.ON_UPDATE);
    return initContext.getData(key);
  }

  /**
   * <pre>
   * Extension, look at {@link IContext#refresh(IContexableAction, AnActionEvent)}
   * Process refresh data started by action.
   * </pre>
   */
  public final boolean refresh(@NotNull final IContexableAction action, @NotNull final AnActionEvent newContext) {

    // The id is incremented even when the helper refuses, so ids are never reused.
    final boolean refreshOK = MyActionHelper.askRefresh(++refreshId, action);

    final ActionState prevActionState = this.actionState;
    final ContextState prevContextState = this.contextState;

    if (refreshOK) {

      LOGGER.debug("*** REFRESH CONTEXT " + refreshId);

      // Assigned directly with no event, so listeners only hear about the final action state.
      this.actionState = ActionState.ONREFRESH;

      // A context that has finished init (SLEEP with initOk) is updated, and any other context is
      // initialised; fireAction throws if the current state is not one it allows.
      if (isInit()) {
        update(newContext.getDataContext());
      }
      else if (!isUpdate()) {
        init(newContext.getDataContext());
      }
      // No context state listener has set the action state: the previous one is given back.
      if (this.actionState == ActionState.ONREFRESH) {
        // Restores the previous state and fires an event from ONREFRESH back to it.
        setActionState(prevActionState);
      }
    }
    return refreshOK;
  }

  /**
   * Implementation for {@link IContext#reset()}.
   */
  public void reset() {
    // Passes no action, so no entry is visited; afterAction(ON_RESET) clears all entries and ends
    // in EMPTY.
    this.fireAction("reset", ContextState.ON_RESET, entries.usedKeys(), null, null, ContextState.NOT_INIT, ContextState.SLEEP);
  }

  public void resetRefreshId() {
    // Hands the helper the id the next refresh will use.
    MyActionHelper.reset(refreshId + 1);
  }

  /**
   * <pre>
   * Extension, look at implementation for {@link IContext#stopInit}.
   * Cancel init process started by action.
   * </pre>
   */
  public void stopInit(@NotNull final IContextEntry entry) {

    assertInStates("stopInit", ContextState.ON_INIT, ContextState.ON_UPDATE);

    boolean reached = false;
    for (final String s : entries.usedKeys()) {

      final IContextEntry current = entries.get(s);
      // Once the given key is matched, it and every later used key are reset and marked touched.
      // For used keys a, b, c, stopping at b resets b and c and leaves a as it is.
      reached |= current.key().equals(entry.key());
      if (reached) {
        current.reset();
        current.setTouch(true);
      }
    }

    // fireAction sees NOT_INIT before the next entry and breaks out of its loop.
    setContextState(ContextState.NOT_INIT);
  }

  /** Extension, look at {@link IContext#stopUpdate}. */
  public void stopUpdate(@NotNull final IContextEntry entry) {
    assertInStates("stopUpdate", ContextState.ON_UPDATE);
    // Switching to ON_INIT makes updateAction call init on the remaining entries, and afterAction
    // then records updateOk as FALSE.
    setContextState(ContextState.ON_INIT);
  }

  @NotNull
  public IContext.ContextState getContextState() {
    return contextState;
  }

  @NotNull
  public IContext.ActionState getActionState() {
    return actionState;
  }
  
  public final boolean notNull(@NotNull final String key) {
    final IContextEntry entry = entries.get(key);
    return entry.notNull();
  }

  public boolean isInit() {
  	
    // Comparing by identity works only because the flags are assigned Boolean.TRUE or
    // Boolean.FALSE constants.
    if (contextState == ContextState.SLEEP && initOk == Boolean.TRUE) {
      return true;
    }
    else {
      return false;
    }
  }

  public boolean isEmpty() {
    if (contextState == ContextState.EMPTY) {
      return true;
    }
    else {
      return false;
    }
  }

  public boolean isUpdate() {
  	
    if (isInit() && updateOk == Boolean.TRUE) {
      return true;
    }
    else {
      return false;
    }
  }

  public boolean isValid() {
    if (contextState == ContextState.SLEEP && (initOk || updateOk)) {
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public String toString() {

    final StringBuilder sb = new StringBuilder(StringHelper.contextToString(this, super.toString(), this))//
        .append("\n\t").append(StringHelper.arrayToString("usedKeys", entries.usedKeys()));

    if (contextState != ContextState.EMPTY) {

      // Touched keys are listed only when at least one entry is touched.
      if (isTouch()) {
        sb.append("\n\t").append(StringHelper.arrayToString("touchKeys", entries.touchKeys()));
      }
      sb.append("\n\t").append(StringHelper.arrayToString("notTouchKeys", entries.notTouchKeys()))//
      .append("\n\t").append(StringHelper.arrayToString("nullKeys", entries.nullKeys()));

      for (final String entry : entries.usedKeys()) {
        sb.append("\n* ").append(entries.get(entry));
      }
    }
    return sb.toString();
  }

  public void addContextStateChangeListener(@NotNull final ContextStateChangeListener listener) {
    LOGGER.info("addContextStateChangeListener [" + super.toString() + "] to " + listener);
    this.addPropertyChangeListener(PROP_CONTEXT_STATE, listener);
  }

  public void addActionStateChangeListener(@NotNull final ActionStateChangeListener listener) {
    LOGGER.info("addActionStateChangeListener  [" + super.toString() + "] to " + listener);
    this.addPropertyChangeListener(PROP_ACTION_STATE, listener);
  }

  private void assertNotInStates(@NonNls final String method, final ContextState... states) {

    boolean result = true;
    for (final ContextState state : states) {
      // Accumulates over all states, so a match on any listed state makes the call throw.
      result &= state != this.contextState;
    }
    if (!result) {
      throw new PluginException(this + "#" + method + " can not be in those states " + Arrays.toString(states));
    }
  }

  private void assertInStates(@NonNls final String method, final ContextState... states) {
    for (final ContextState state : states) {
      if (state == this.contextState) {
        return;
      }
    }
    throw new PluginException(this + "#" + method + " can must be in one of those states " + Arrays.toString(states));
  }

  /** Init context automaton - for EMPTY and NOT_INIT states only */
  private void init(@NotNull final DataContext newContext) {
    // Visits all keys, not just used ones, because nothing has been built yet.
    fireAction("init", ContextState.ON_INIT, entries.keys(), newContext, initAction, ContextState.EMPTY, ContextState.NOT_INIT);
  }

  /** Update context automaton - for NOT_INIT and SLEEP states only. */
  private void update(@NotNull final DataContext newContext) {
    // Visits only the used keys, which the previous run populated.
    fireAction("update", ContextState.ON_UPDATE, entries.usedKeys(), newContext, updateAction, ContextState.NOT_INIT, ContextState.SLEEP);
  }

  /**
   * Clears the outcome of the last run and untouches non-null entries before the new state is
   * announced, so listeners see a fresh run.
   */
  private void beforeAction(final DataContext newContext, final ContextState state) {
    this.initOk = null;
    this.updateOk = null;
    this.initContext = newContext;
    untouch();
    setContextState(state);
  }

  private void afterAction(final ContextState state) {

    // NOT_INIT is the default result, so any interruption or unknown state ends there.
    ContextState newState = ContextState.NOT_INIT;

    switch (state) {
      case NOT_INIT:
        this.initOk = this.updateOk = null;
        break;
      case ON_INIT:
        this.updateOk = Boolean.FALSE;
        this.initOk = Boolean.TRUE;
        // If the state is no longer ON_INIT, stopInit interrupted the run and the context stays
        // NOT_INIT even though initOk is TRUE.
        if (contextState == state) {
          // was not interrupted, go back to sleep.
          newState = ContextState.SLEEP;
        }
        break;
      case ON_RESET:
        entries.reset();
        newState = ContextState.EMPTY;
        break;
      case ON_UPDATE:
        this.updateOk = this.initOk = Boolean.TRUE;
        // ON_INIT here means stopUpdate fell back to init partway through, which still counts as a
        // completed run.
        if (contextState == state || contextState == ContextState.ON_INIT) {
          // was not interrupted, go back to sleep.
          newState = ContextState.SLEEP;
        }
        if (contextState == ContextState.ON_INIT) {
          this.updateOk = Boolean.FALSE;
        }
        break;
      default:
        break;
    }
    initContext = null;
    // validate() is the final check before sleeping; if it returns false the context stays
    // NOT_INIT.
    if (newState == ContextState.SLEEP && !validate()) {
      // if was not init, then can not go to sleep, - stay in not init
      newState = ContextState.NOT_INIT;
    }
    setContextState(newState);
  }

  private void setContextState(@NotNull final ContextState newState) {
    if (this.contextState != newState) {
      // Arguments are evaluated left to right, so the old state is captured before the field is
      // overwritten.
      myChangeSupport.firePropertyChange(PROP_CONTEXT_STATE, this.contextState, this.contextState = newState);
    }
  }

  /**
   * Fire property change to change action state.
   * 
   * @param newState
   *          new property action state.
   */
  public final void setActionState(@NotNull final ActionState newState) {
    // PropertyChangeSupport sends no event when the old and new values are equal and non-null.
    myChangeSupport.firePropertyChange(PROP_ACTION_STATE, this.actionState, this.actionState = newState);
  }

  /**
   * Add property listener to this context.
   * 
   * @param propertyName
   *          property name to listen.
   * @param listener
   *          listener to add.
   * @see PropertyChangeSupport#addPropertyChangeListener(String, PropertyChangeListener)
   */
  private void addPropertyChangeListener(@NotNull final String propertyName, @NotNull final PropertyChangeListener listener) {
    myChangeSupport.addPropertyChangeListener(propertyName, listener);
  }

  /**
   * Synchronized so that only one run at a time drives the automaton for this context; inStates
   * lists the states the run may start from.
   */
  private synchronized void fireAction(@NotNull @NonNls final String name, @NotNull final ContextState onState, @NotNull final String[] keys, @Nullable DataContext newContext, @Nullable final IComputableAction action, @NotNull final ContextState... inStates) {

    assertInStates(name, inStates);
    beforeAction(newContext, onState);

    if (action != null) {
      for (final String key : keys) {
        // Entries call stopInit, which sets NOT_INIT, to abort the remaining keys.
        if (contextState == ContextState.NOT_INIT) { // we got interruption
          break;
        }
        action.fire(this, entries.get(key));
      }
    }
    afterAction(onState);
  }

  private void untouch() {
    // Only non-null entries are untouched; null entries keep whatever touch flag they had.
    for (final String s : entries.notNullKeys()) {
      entries.get(s).setTouch(false);
    }
  }

  /**
   * Applies one step to a single entry and then logs the step's name, the context state and the
   * entry.
   */
  private static abstract class IComputableAction {

    private final String name;

    protected IComputableAction(final String name) {
      this.name = name;
    }

    void fire(@NotNull final IContext context, @NotNull final IContextEntry entry) {
      fire0(context, entry);
      // Skips logging while LOGGER is unset, that is, before any context has been constructed.
      if (LOGGER != null) {
        LOGGER.info(name + " [" + context.getContextState() + "] for (" + entry + ")");
      }
    }

    abstract void fire0(@NotNull final IContext context, @NotNull final IContextEntry entry);
  }

  protected static Logger LOGGER;

}
