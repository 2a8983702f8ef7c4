package com.intellij.plugin.core.action;

/**
 * this interface is used for standard {@link com.intellij.openapi.actionSystem.AnAction}
 *
 * @see IMyGroup
 */
public interface IMyAction extends IContexableAction {
}
