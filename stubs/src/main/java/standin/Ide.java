/*
 * Stand-in for IntelliJ IDEA 7 itself (not served by any registry), and its start command: the
 * Application and its components (ActionManager, ProjectManager, FileTypeManager,
 * FileDocumentManager, CommandProcessor), the plugin loaded from META-INF/plugin.xml with its
 * stored state, a project of one module (sources in src/, compiler output in out/classes/) with
 * its components and services (PsiManager, CodeStyleManager, PsiDocumentManager, CompilerManager,
 * ReadonlyStatusHandler), editors, the Generate menu as it is shown and performed, and the
 * settings dialog.
 */
package standin;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.Anchor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Constraints;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.UndoConfirmationPolicy;
import com.intellij.openapi.compiler.CompileStatusNotification;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.ReadonlyStatusHandler;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.xmlb.XmlSerializer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.picocontainer.defaults.DefaultPicoContainer;

/**
 * Runs a plugin from META-INF/plugin.xml inside a bare application and a project of one module,
 * where each IntelliJ component or service offers few methods. Several of those methods act at
 * once and synchronously where the IDE would defer the work, prompt the user or run it in the
 * background.
 */
public final class Ide {

    public static final String GENERATE_GROUP = "GenerateGroup";

    static {
        // The IDE logs and goes on, where the API jar's default logger throws on error.
        Logger.setFactory(category -> Stubs.of(Logger.class, new Log(category)));
    }

    private final File config;
    private final Element plugin;
    private final Components application = new Components();
    private final Map<String, AnAction> actions = new LinkedHashMap<>();
    private final List<ProjectManagerListener> projectListeners = new ArrayList<>();
    private final Vfs.Documents documents = new Vfs.Documents();
    private final List<ApplicationComponent> applicationComponents = new ArrayList<>();
    private final List<ProjectComponent> projectComponents = new ArrayList<>();
    private Components project;
    private Project currentProject;
    private Module module;
    private Psi psi;

    // ==== Start and stop ==== //

    /**
     * Starts the IDE with the plugin, its settings stored in the config folder.
     */
    public static Ide start(File config) throws Exception {
        return new Ide(config);
    }

    private Ide(File config) throws Exception {
        this.config = config;
        this.plugin = new SAXBuilder().build(Ide.class.getResource("/META-INF/plugin.xml")).getRootElement();
        Manager.set(Stubs.of(Application.class, application));
        application.put(ActionManager.class, Stubs.of(ActionManager.class, new Actions()));
        application.put(ProjectManager.class, Stubs.of(ProjectManager.class, new Object() {
            public void addProjectManagerListener(ProjectManagerListener listener) {
                projectListeners.add(listener);
            }
        }));
        application.put(FileTypeManager.class, Vfs.fileTypes());
        application.put(FileDocumentManager.class, documents.self);
        application.service(CommandProcessor.class, new Object() {
            public void executeCommand(Project project, Runnable runnable, String name, Object groupId, UndoConfirmationPolicy policy) {
                executeCommand(project, runnable, name, groupId);
            }

            // Runs the command at once and then saves every document, ignoring the project, name,
            // group and undo policy; IntelliJ's CommandProcessor records the command as one
            // undoable step and does not save documents after each command.
            public void executeCommand(Project project, Runnable runnable, String name, Object groupId) {
                try {
                    runnable.run();
                } finally {
                    documents.saveAllDocuments();
                }
            }
        });
        actions.put(GENERATE_GROUP, new DefaultActionGroup("Generate", true));
        for (Element component : children(plugin.getChild("application-components"))) {
            // Components are built only through a no-argument constructor and kept under their
            // implementation class alone, so any interface-class given in plugin.xml is ignored;
            // IntelliJ injects constructor arguments from its container and registers a component
            // under its interface.
            final Object instance = Class.forName(component.getChildTextTrim("implementation-class")).getDeclaredConstructor().newInstance();
            application.put(instance.getClass(), instance);
            final File state = stateFile(instance);
            if (state != null && state.isFile()) {
                for (Element stored : children(new SAXBuilder().build(state).getRootElement())) {
                    if (stored.getAttributeValue("name").equals(instance.getClass().getAnnotation(State.class).name())) {
                        final PersistentStateComponent<Object> persistent = (PersistentStateComponent<Object>) instance;
                        persistent.loadState(XmlSerializer.deserialize(children(stored).get(0), stateClass(instance)));
                    }
                }
            }
            applicationComponents.add((ApplicationComponent) instance);
            ((ApplicationComponent) instance).initComponent();
        }
        for (Element action : children(plugin.getChild("actions"))) {
            load(action);
        }
    }

    /**
     * Closes the project, saves the settings and disposes the plugin.
     */
    public void close() throws IOException {
        if (currentProject != null) {
            for (ProjectManagerListener listener : projectListeners) {
                listener.projectClosed(currentProject);
            }
            for (ProjectComponent component : projectComponents) {
                component.projectClosed();
                component.disposeComponent();
            }
            currentProject = null;
        }
        for (ApplicationComponent component : applicationComponents) {
            saveState(component);
            component.disposeComponent();
        }
    }

    /**
     * The T of the component's PersistentStateComponent&lt;T&gt;.
     */
    private static Class<?> stateClass(Object component) {
        for (Type type : component.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == PersistentStateComponent.class) {
                return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
            }
        }
        throw new IllegalArgumentException(component + " keeps no state");
    }

    private File stateFile(Object component) {
        final State state = component.getClass().getAnnotation(State.class);
        // Only the first storage and only the $APP_CONFIG$ macro are honoured, where IntelliJ also
        // expands its other storage macros.
        return state == null ? null : new File(state.storages()[0].file().replace("$APP_CONFIG$", config.getPath()));
    }

    private void saveState(Object component) throws IOException {
        final File file = stateFile(component);
        if (file != null) {
            final Element stored = new Element("component")
                    .setAttribute("name", component.getClass().getAnnotation(State.class).name());
            stored.addContent(XmlSerializer.serialize(((PersistentStateComponent<?>) component).getState()));
            file.getParentFile().mkdirs();
            try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
                new XMLOutputter(Format.getPrettyFormat()).output(new org.jdom.Document(new Element("application").addContent(stored)), writer);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Element> children(Element element) {
        return element == null ? List.of() : (List<Element>) element.getChildren();
    }

    private AnAction load(Element element) throws Exception {
        final String klass = element.getAttributeValue("class");
        final AnAction action = klass == null ? new DefaultActionGroup()
                : (AnAction) Class.forName(klass).getDeclaredConstructor().newInstance();
        action.getTemplatePresentation().setText(element.getAttributeValue("text"));
        action.getTemplatePresentation().setDescription(element.getAttributeValue("description"));
        if (action instanceof ActionGroup) {
            ((ActionGroup) action).setPopup("true".equals(element.getAttributeValue("popup")));
        }
        actions.put(element.getAttributeValue("id"), action);
        for (Element child : children(element)) {
            if (child.getName().equals("add-to-group")) {
                final String anchor = child.getAttributeValue("anchor", "last").toUpperCase();
                ((DefaultActionGroup) actions.get(child.getAttributeValue("group-id"))).add(action, new Constraints(
                        (Anchor) Anchor.class.getField(anchor).get(null), child.getAttributeValue("relative-to-action")));
            } else {
                ((DefaultActionGroup) action).add(load(child));
            }
        }
        return action;
    }

    // ==== Projects ==== //

    /**
     * Opens the project of the folder: one module, sources in src/, compiler output in
     * out/classes/.
     */
    public void open(File folder) throws Exception {
        final File sources = new File(folder, "src");
        final File output = new File(folder, "out/classes");
        output.mkdirs();
        project = new Components();
        currentProject = Stubs.of(Project.class, project);
        final Components moduleComponents = new Components();
        module = Stubs.of(Module.class, moduleComponents);
        moduleComponents.put(ModuleRootManager.class, Stubs.of(ModuleRootManager.class, new Object() {
            public VirtualFile[] getFiles(OrderRootType type) {
                // The module's classpath is its output folder alone, with no JDK or library roots,
                // unlike IntelliJ, which lists every compilation root of the module.
                return type == OrderRootType.COMPILATION_CLASSES ? new VirtualFile[]{Vfs.find(output)} : new VirtualFile[0];
            }
        }));
        moduleComponents.put(Project.class, currentProject);
        psi = new Psi(documents, sources);
        project.put(PsiManager.class, psi.manager);
        project.put(PsiDocumentManager.class, Stubs.of(PsiDocumentManager.class, new Object()));
        project.service(CodeStyleManager.class, psi.codeStyle);
        project.service(ReadonlyStatusHandler.class, new Object() {
            // Read-only files are reported as failed at once, without the prompt or
            // version-control checkout IntelliJ offers to make them writable.
            public ReadonlyStatusHandler.OperationStatus ensureFilesWritable(VirtualFile[] files) {
                return new ReadonlyStatusHandler.OperationStatus(
                        Arrays.stream(files).filter(f -> !f.isWritable()).toArray(VirtualFile[]::new), new VirtualFile[0]);
            }
        });
        project.service(CompilerManager.class, new Object() {
            // Compiles on the calling thread with the system javac and always saves documents
            // first, whatever autosave says; IntelliJ compiles in the background and hands the
            // notification a compile context rather than null.
            public void compile(VirtualFile[] files, CompileStatusNotification notification, boolean autosave) {
                documents.saveAllDocuments();
                final JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
                final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
                final StandardJavaFileManager fileManager = javac.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8);
                javac.getTask(null, fileManager, diagnostics,
                        List.of("-d", output.getPath(), "-sourcepath", sources.getPath(), "-cp", output.getPath(), "-proc:none"),
                        null, fileManager.getJavaFileObjects(Arrays.stream(files).map(Vfs::file).toArray(File[]::new))).call();
                int errors = 0;
                int warnings = 0;
                for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
                    if (diagnostic.getKind() == Diagnostic.Kind.ERROR) {
                        errors++;
                        System.err.println("[COMPILER] " + diagnostic);
                    } else if (diagnostic.getKind() != Diagnostic.Kind.NOTE) {
                        warnings++;
                    }
                }
                notification.finished(false, errors, warnings, null);
            }
        });
        // Project components are built with a Project argument or none, and their stored state is
        // neither loaded nor saved, unlike IntelliJ, which does both for project components too.
        for (Element component : children(plugin.getChild("project-components"))) {
            final Class<?> klass = Class.forName(component.getChildTextTrim("implementation-class"));
            Object instance;
            try {
                instance = klass.getConstructor(Project.class).newInstance(currentProject);
            } catch (NoSuchMethodException e) {
                instance = klass.getConstructor().newInstance();
            }
            project.put(klass, instance);
            projectComponents.add((ProjectComponent) instance);
            ((ProjectComponent) instance).initComponent();
        }
        for (ProjectManagerListener listener : projectListeners) {
            listener.projectOpened(currentProject);
        }
        for (ProjectComponent component : projectComponents) {
            component.projectOpened();
        }
    }

    /**
     * What an action gets from an editor on the file with the caret at line:column (from 1).
     */
    public DataContext editor(File file, int line, int column) {
        final VirtualFile virtualFile = Vfs.find(file);
        final Document document = documents.getDocument(virtualFile);
        final String text = document.getText();
        int offset = 0;
        for (int i = 1; i < line; i++) {
            offset = text.indexOf('\n', offset) + 1;
        }
        final int caret = offset + column - 1;
        final CaretModel caretModel = Stubs.of(CaretModel.class, new Object() {
            public int getOffset() {
                return caret;
            }
        });
        return dataContext(virtualFile, "editor", Stubs.of(Editor.class, new Object() {
            public Document getDocument() {
                return document;
            }

            public CaretModel getCaretModel() {
                return caretModel;
            }
        }));
    }

    /**
     * What an action gets from the project view with the class selected (qualified name, or
     * Outer.Inner in the default package).
     */
    public DataContext selection(File file, String className) {
        final VirtualFile virtualFile = Vfs.find(file);
        final Psi.JavaFile javaFile = Stubs.impl(psi.findFile(virtualFile));
        for (Psi.JClass klass : javaFile.all()) {
            if (klass.getQualifiedName().equals(className)) {
                return dataContext(virtualFile, "psi.Element", klass.self);
            }
        }
        throw new IllegalArgumentException("No class " + className + " in " + file);
    }

    private DataContext dataContext(VirtualFile file, String key, Object value) {
        final Map<String, Object> data = new HashMap<>();
        data.put("project", currentProject);
        data.put("module", module);
        data.put("virtualFile", file);
        data.put(key, value);
        return data::get;
    }

    // ==== Menus and actions ==== //

    /**
     * The Generate menu as it shows: "text  [id]", then "(disabled)" for a disabled item; a popup's
     * items follow it, indented.
     */
    public List<String> menu(DataContext context) throws Exception {
        final List<String> lines = new ArrayList<>();
        onEventThread(() -> walk((ActionGroup) actions.get(GENERATE_GROUP), context, "", lines, null));
        return lines;
    }

    /**
     * Performs the action as the menu offers it. Returns false when it is not shown enabled.
     */
    public boolean perform(String actionId, DataContext context) throws Exception {
        final boolean[] performed = new boolean[1];
        onEventThread(() -> performed[0] = walk((ActionGroup) actions.get(GENERATE_GROUP), context, "", new ArrayList<>(), actionId));
        return performed[0];
    }

    /**
     * Updates each item before it shows, a group before its items, as the IDE does before it
     * performs one.
     */
    private boolean walk(ActionGroup group, DataContext context, String indent, List<String> lines, String perform) {
        final ActionManager actionManager = ActionManager.getInstance();
        for (AnAction action : group.getChildren(null)) {
            final Presentation presentation = (Presentation) action.getTemplatePresentation().clone();
            final AnActionEvent event = new AnActionEvent(null, context, GENERATE_GROUP, presentation, actionManager, 0);
            // The menu listing also goes through beforeActionPerformedUpdate, where IntelliJ calls
            // update to show a menu and keeps this call for the moment before an action is
            // performed.
            action.beforeActionPerformedUpdate(event);
            if (!presentation.isVisible()) {
                continue;
            }
            final String id = actionManager.getId(action);
            lines.add(indent + presentation.getText() + "  [" + id + "]" + (presentation.isEnabled() ? "" : "  (disabled)"));
            if (presentation.isEnabled() && action instanceof ActionGroup && ((ActionGroup) action).isPopup()) {
                if (walk((ActionGroup) action, context, indent + "    ", lines, perform)) {
                    return true;
                }
            } else if (presentation.isEnabled() && id.equals(perform)) {
                try {
                    action.actionPerformed(event);
                } catch (RuntimeException | Error e) {
                    Logger.getInstance("#standin.Ide").error(e);
                }
                return true;
            }
        }
        return false;
    }

    private static void onEventThread(Runnable runnable) throws Exception {
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InvocationTargetException e) {
            throw (Exception) (e.getCause() instanceof Exception ? e.getCause() : e);
        }
    }

    // ==== Settings ==== //

    /**
     * The settings dialog of the plugin's settings page.
     */
    public Settings settings() {
        for (Object component : applicationComponents) {
            if (component instanceof Configurable) {
                return new Settings((Configurable) component);
            }
        }
        throw new IllegalStateException("No settings page");
    }

    public final class Settings {
        private final Configurable configurable;
        private final JComponent component;

        Settings(Configurable configurable) {
            this.configurable = configurable;
            this.component = configurable.createComponent();
            configurable.reset();
        }

        public JComponent getComponent() {
            return component;
        }

        public boolean isModified() {
            return configurable.isModified();
        }

        public void apply() throws ConfigurationException {
            configurable.apply();
        }

        public void ok() throws ConfigurationException, IOException {
            if (configurable.isModified()) {
                configurable.apply();
            }
            configurable.disposeUIResources();
            saveState(configurable);
        }

        public void cancel() {
            configurable.disposeUIResources();
        }

        /**
         * Shows the dialog and waits until it is closed.
         */
        void show() {
            final JDialog dialog = new JDialog((Frame) null, configurable.getDisplayName(), true);
            final JButton ok = new JButton("OK");
            final JButton cancel = new JButton("Cancel");
            final JButton apply = new JButton("Apply");
            ok.addActionListener(e -> run(() -> ok(), dialog));
            cancel.addActionListener(e -> run(() -> cancel(), dialog));
            apply.addActionListener(e -> run(() -> apply(), null));
            new Timer(200, e -> apply.setEnabled(isModified())).start();
            final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(ok);
            buttons.add(cancel);
            buttons.add(apply);
            dialog.getContentPane().add(component, BorderLayout.CENTER);
            dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.pack();
            dialog.setVisible(true);
        }

        private void run(Step step, JDialog close) {
            try {
                step.run();
                if (close != null) {
                    close.dispose();
                }
            } catch (Exception e) {
                Logger.getInstance("#standin.Ide").error(e);
            }
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    // ==== The start command ==== //

    /**
     * CONFIG PROJECT FILE LINE:COLUMN|CLASS [ACTION_ID]: prints the Generate menu, then performs the
     * action. CONFIG settings: opens the settings window.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2 || (!args[1].equals("settings") && args.length < 4)) {
            System.err.println("usage: CONFIG PROJECT FILE LINE:COLUMN|CLASS [ACTION_ID]\n       CONFIG settings");
            System.exit(2);
        }
        final Ide ide = start(new File(args[0]));
        if (args[1].equals("settings")) {
            SwingUtilities.invokeAndWait(() -> ide.settings().show());
        } else {
            ide.open(new File(args[1]));
            final File file = new File(args[2]);
            final String[] caret = args[3].split(":");
            final DataContext context = args[3].matches("\\d+:\\d+")
                    ? ide.editor(file, Integer.parseInt(caret[0]), Integer.parseInt(caret[1])) : ide.selection(file, args[3]);
            for (String line : ide.menu(context)) {
                System.out.println(line);
            }
            if (args.length > 4) {
                System.out.println(ide.perform(args[4], context) ? "performed " + args[4] : args[4] + " is not enabled here");
            }
        }
        ide.close();
        System.exit(0);
    }

    // ==== Components ==== //

    /**
     * The Application, a Project or a Module: components by class, services in the pico
     * container, user data.
     */
    static final class Components extends UserDataHolderBase {
        final Map<Class<?>, Object> components = new LinkedHashMap<>();
        final DefaultPicoContainer picoContainer = new DefaultPicoContainer();

        void put(Class<?> type, Object component) {
            components.put(type, component);
        }

        <T> void service(Class<T> type, Object service) {
            picoContainer.registerComponentInstance(type.getName(), Stubs.of(type, service));
        }

        public Object getComponent(Class<?> type) {
            return components.get(type);
        }

        public DefaultPicoContainer getPicoContainer() {
            return picoContainer;
        }

        public Project getProject() {
            return (Project) components.get(Project.class);
        }

        /**
         * Runs the action directly, without the write lock or the event-thread check that
         * IntelliJ's runWriteAction applies.
         */
        public void runWriteAction(Runnable runnable) {
            runnable.run();
        }
    }

    final class Actions {
        public AnAction getAction(String id) {
            return actions.get(id);
        }

        public String getId(AnAction action) {
            for (Map.Entry<String, AnAction> entry : actions.entrySet()) {
                if (entry.getValue() == action) {
                    return entry.getKey();
                }
            }
            return null;
        }

        public boolean isGroup(String id) {
            return actions.get(id) instanceof ActionGroup;
        }
    }

    private static final class Manager extends ApplicationManager {
        static void set(Application application) {
            ourApplication = application;
        }
    }

    /**
     * The IDE log, on stderr: errors and warnings, and the plugin's own info lines when the
     * property standin.log is "info".
     */
    static final class Log {
        private static final boolean INFO = "info".equals(System.getProperty("standin.log"));
        private final String category;

        Log(String category) {
            this.category = category;
        }

        /**
         * Debug output is always off here, whatever the IDE's log settings are.
         */
        public boolean isDebugEnabled() {
            return false;
        }

        public void debug(String message) {
        }

        public void info(String message) {
            if (INFO) {
                print("INFO", message, null);
            }
        }

        public void info(String message, Throwable t) {
            info(message);
        }

        public void warn(String message, Throwable t) {
            print("WARN", message, t);
        }

        public void error(String message, Throwable t, String... details) {
            print("ERROR", message, t);
        }

        private void print(String level, String message, Throwable t) {
            // The stack trace is never printed, and the throwable is dropped whenever a message is
            // given, where IntelliJ's log records the full trace.
            System.err.println("[" + level + "] " + category + " - " + (message == null || message.isEmpty() ? t : message));
        }
    }
}
