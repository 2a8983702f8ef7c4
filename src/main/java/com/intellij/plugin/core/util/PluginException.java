/*
 * Unchecked exception that writes its message or cause to the IDE error log as soon as it is
 * constructed, so each throw also leaves a log entry.
 */
package com.intellij.plugin.core.util;

import com.intellij.openapi.diagnostic.Logger;

public class PluginException extends RuntimeException {
    private static final Logger LOGGER = Logger.getInstance(PluginException.class.getName());

    public PluginException(Throwable e){
        super(e);
        LOGGER.error(e);
    }

     public PluginException(String message){
        super(message);
        LOGGER.error(message);
    }

    public PluginException(String message, Throwable e){
        super(message,e);
        LOGGER.error(message +" : \n"+e);
    }
}
