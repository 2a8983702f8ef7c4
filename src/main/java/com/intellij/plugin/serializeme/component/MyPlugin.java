/*
 * Application-wide component that holds the plugin settings, stores them in serializeMe.xml under
 * the application config directory through getState and loadState, and provides the settings page.
 * It owns the single MyContext, which is created lazily and published as application user data,
 * and it maps that context's state changes to action states. A listener on project open and close
 * initializes and disposes ActionType against that context. It also builds, for each module, a
 * class loader over the module's compiled class directories.
 */
package com.intellij.plugin.serializeme.component;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerAdapter;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugin.core.context.IContext;
import com.intellij.plugin.core.listener.impl.ContextStateChangeDispatcher;
import com.intellij.plugin.core.util.PluginException;
import com.intellij.plugin.serializeme.action.ActionType;
import com.intellij.plugin.serializeme.context.MyContext;
import com.intellij.plugin.serializeme.ui.MyPluginSettingsForm;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sun.net.www.ParseUtil;

/**
 * The plugin is responsible of plugin properties and {@link com.intellij.plugin.serializeme.ui.MyPluginSettingsForm}.
 *
 */
@State(
        name = "MyPlugin",
        storages = {
                @Storage(
                        id = "serializeMe",
                        file = "$APP_CONFIG$/serializeMe.xml"
                )
        }
)
public final class MyPlugin implements ApplicationComponent, PersistentStateComponent<MyPluginSettings>, Configurable {

    // getState returns this same object to the platform for saving, and apply writes the form's
    // edits straight into it.
    private MyPluginSettings config = new MyPluginSettings();
    protected MyPluginSettingsForm form;

    private MyContext context;
    /**
     * Context key.
     */
    public static final Key<URL[]> CONTEXT_KEY_URLS = new Key<URL[]>("myUrls");
    public static final Key<MyContext> CONTEXT_KEY_MY_CONTEXT = new Key<MyContext>("myContext");
    // unique instance
    private static MyPlugin instance;

    // ==== Singleton ==== //

    public static synchronized MyPlugin getInstance() {
        if (instance == null) {
            // The instance is looked up in the application's component registry once and then
            // cached, until disposeComponent clears it.
            instance = ApplicationManager.getApplication().getComponent(MyPlugin.class);
        }
        return instance;
    }

    public MyPlugin() {
        // Every project opened later calls ActionType.init with the shared context, which creates
        // that context if it does not exist yet, and closing a project calls ActionType.dispose.
        ProjectManager.getInstance().addProjectManagerListener(
                new ProjectManagerAdapter() {
                    @Override
                    public void projectOpened(Project project) {
                        ActionType.init(getContext());
                    }

                    @Override
                    public void projectClosed(Project project) {
                        ActionType.dispose();
                    }
                }
        );
    }

    // ==== Context ==== //

    public synchronized MyContext getContext() {
        // create context on first call
        if (context == null) {
            // The new context is both kept in the field and stored on the application under
            // CONTEXT_KEY_MY_CONTEXT.
            ApplicationManager.getApplication().putUserData(CONTEXT_KEY_MY_CONTEXT, context = MyContext.newContext());

            // The listener turns context states into action states: sleeping gives ENABLED or
            // MODIFIED, and not-initialized or empty gives DISABLED.
            context.addContextStateChangeListener(
                    new ContextStateChangeDispatcher() {

                        @Override
                        public void onSleep(@NotNull IContext.ContextState oldValue) {
                            // A sleeping context for which isUpdate is true enables the action,
                            // and otherwise it is marked MODIFIED.
                            context.setActionState(context.isUpdate() ? IContext.ActionState.ENABLED : IContext.ActionState.MODIFIED);
                        }

                        @Override
                        public void onNotInit(@NotNull IContext.ContextState oldValue) {
                            context.setActionState(IContext.ActionState.DISABLED);
                        }

                        @Override
                        public void onEmpty(@NotNull IContext.ContextState oldValue) {
                            context.setActionState(IContext.ActionState.DISABLED);
                        }
                    });
        }
        return context;
    }


    // ---- Config ---- //

    public boolean getUseMultiMode() {
        // config holds the defaults until loadState replaces it with the stored settings.
        return config.isUseMultiMode();
    }

    public boolean getUseMe() {
        return config.isUseMe();
    }

    // ==== Components ==== //

    @Override
    public void initComponent() {
        // nothing
    }

    @Override
    public void disposeComponent() {
        // Clearing both fields means the next getInstance looks the component up again and the
        // next getContext builds a new context.
        instance = null;
        context = null;
    }

    @NotNull
    @Override
    public String getComponentName() {
        return "MyPlugin";
    }

    // ==== Configurable ==== //

    @Override
    @NonNls
    public String getDisplayName() {
        return "SerializeMe Settings";
    }

    @Override
    @Nullable
    public Icon getIcon() {
        return null;
    }

    @Override
    @Nullable
    @NonNls
    public String getHelpTopic() {
        return null;
    }

    @Override
    public JComponent createComponent() {
        // The form is filled from the current config object, which it edits later through getData.
        form = new MyPluginSettingsForm(config);
        return form.getRootComponent();
    }

    @Override
    public boolean isModified() {
        // When no form is open, nothing counts as modified.
        return (form != null) && form.isModified(config);
    }

    @Override
    public void apply() throws ConfigurationException {
        if (form != null) {
            // The form writes its values into config through the settings setters, which also copy
            // them into MyPluginOptions.
            form.getData(config);

            // refresh plugin context
            if (context != null) {
                // ActionType is refreshed only when a context already exists, so apply never
                // creates one.
                ActionType.refresh(context);
            }
        }
    }

    @Override
    public void reset() {
        if (form != null) {
            // Copies the stored config back into the form and drops any unsaved edits.
            form.setData(config);
        }
    }

    @Override
    public void disposeUIResources() {
        form.getRootComponent().removeAll();
        // After this, isModified, apply and reset do nothing until createComponent builds a new
        // form.
        form = null;
    }

    // ==== Persitence ==== //

    @Override
    public MyPluginSettings getState() {
        return config;
    }


    @Override
    public void loadState(MyPluginSettings state) {
        // Replaces the whole settings object, so a form opened earlier still holds the old
        // instance.
        config = state;
    }

    // === Static ==== //

    public static URLClassLoader getModuleLoader(Module module) {
        // The URLs are computed on the first call for a module and stored on it, and later calls
        // reuse them while each call still builds a new URLClassLoader.
        URL[] urls = module.getUserData(CONTEXT_KEY_URLS);
        if (urls == null) {
            module.putUserData(CONTEXT_KEY_URLS, urls = initializeLoader(module));
        }
        return new URLClassLoader(urls);
    }

    private static URL[] initializeLoader(Module module) {
        String classpath = getClasspath(module);
        // The classpath ends with a separator, but StringTokenizer skips empty tokens, so "/a:/b:"
        // gives exactly two entries and an empty classpath gives a zero-length array.
        final StringTokenizer tokenizer = new StringTokenizer(classpath, File.pathSeparator);
        final URL[] loaderURLs = new URL[tokenizer.countTokens()];
        int index = 0;
        try {
            while (tokenizer.hasMoreTokens()) {
                // Each entry is made canonical before being encoded as a file URL, and an
                // IOException from that step is wrapped in PluginException.
                loaderURLs[index++] = ParseUtil.fileToEncodedURL(new File((new File(tokenizer.nextToken())).getCanonicalPath()));
            }
            return loaderURLs;
        } catch (IOException e) {
            throw new PluginException(e);
        }
    }

    private static String getClasspath(Module module) {
        final ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
        final StringBuffer sb = new StringBuffer();
        // Only directories among the module's compilation class roots are kept, so archive roots
        // are left out.
        for (VirtualFile vfile : rootManager.getFiles(OrderRootType.COMPILATION_CLASSES)) {
            if (vfile.isDirectory()) {
                sb.append(vfile.getPresentableUrl()).append(File.pathSeparatorChar);
            }
        }
        return sb.toString();
    }
}
