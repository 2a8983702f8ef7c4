/*
 * Stand-in for IntelliJ IDEA 7's Java PSI (not served by any registry): PsiManager, PsiJavaFile,
 * PsiClass, PsiField, their reference lists, the element factory and CodeStyleManager, parsed
 * with JavaParser. Each edit goes through the file's Document; a class or field object stays the
 * same across calls and edits of its file.
 */
package standin;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.Position;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.nodeTypes.NodeWithImplements;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReferenceList;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.IncorrectOperationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Models Java source files, their classes and their fields over JavaParser trees, which are parsed
 * again whenever a file's document changes. Names outside the sources resolve only to JDK classes.
 * Unlike IntelliJ's PSI it holds no tokens, whitespace, methods or error elements, so children and
 * siblings cover nested classes alone.
 */
final class Psi {

    private static final JavaParser PARSER = new JavaParser(
            new ParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17));

    final PsiManager manager = Stubs.of(PsiManager.class, this);
    final CodeStyleManager codeStyle = Stubs.of(CodeStyleManager.class, new Object() {
        // Reformats only a field, by reprinting the text the field keeps for itself through
        // JavaParser, so a field already in a document stays as it is. IntelliJ reformats any
        // element in place by the project's code style.
        public PsiElement reformat(PsiElement element) {
            final JField field = Stubs.impl(element);
            field.text = PARSER.parseBodyDeclaration(field.text).getResult().orElseThrow().toString();
            return element;
        }
    });
    private final PsiElementFactory factory = Stubs.of(PsiElementFactory.class, new Object() {
        public PsiField createFieldFromText(String text, PsiElement context) throws IncorrectOperationException {
            final BodyDeclaration<?> declaration = PARSER.parseBodyDeclaration(text).getResult().orElse(null);
            if (!(declaration instanceof FieldDeclaration)) {
                throw new IncorrectOperationException("Not a field: " + text);
            }
            return new JField(null, ((FieldDeclaration) declaration).getVariable(0).getNameAsString(), text).self;
        }
    });
    private final Vfs.Documents documents;
    private final File sources;
    private final Map<VirtualFile, JavaFile> files = new HashMap<>();
    private final Map<VirtualFile, PsiDirectory> directories = new HashMap<>();
    private final Map<Class<?>, PsiClass> libraryClasses = new HashMap<>();

    Psi(Vfs.Documents documents, File sources) {
        this.documents = documents;
        this.sources = sources;
    }

    // ==== PsiManager ==== //

    public synchronized PsiFile findFile(VirtualFile file) {
        // Any file that is not a .java file gives null, where IntelliJ gives a plain-text or other
        // PSI file.
        return file.isDirectory() || !file.getName().endsWith(".java") ? null
                : files.computeIfAbsent(file, JavaFile::new).self;
    }

    public synchronized PsiDirectory findDirectory(VirtualFile file) {
        return !file.isDirectory() ? null : directories.computeIfAbsent(file, f -> Stubs.of(PsiDirectory.class, new Object() {
            public String toString() {
                return "PsiDirectory:" + f.getPath();
            }
        }));
    }

    public PsiElementFactory getElementFactory() {
        return factory;
    }

    /**
     * A class of the project's sources by qualified name, or null.
     */
    PsiClass findProjectClass(String qualifiedName) {
        for (int dot = qualifiedName.length(); dot > 0; dot = qualifiedName.lastIndexOf('.', dot - 1)) {
            final File source = new File(sources, qualifiedName.substring(0, dot).replace('.', '/') + ".java");
            if (source.isFile()) {
                final JavaFile file = Stubs.impl(findFile(Vfs.find(source)));
                final String name = qualifiedName.substring(qualifiedName.lastIndexOf('.', dot - 1) + 1);
                for (JClass klass : file.all()) {
                    if (klass.binaryName.equals(name.replace('.', '$'))) {
                        return klass.self;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A JDK class by qualified name, seen through reflection, or null.
     */
    PsiClass findLibraryClass(String qualifiedName) {
        for (String name = qualifiedName; ; name = name.substring(0, name.lastIndexOf('.')) + '$' + name.substring(name.lastIndexOf('.') + 1)) {
            try {
                // Only the JDK's platform class loader is searched, so classes of other libraries
                // on a module's classpath never resolve, unlike IntelliJ.
                return libraryClass(Class.forName(name, false, ClassLoader.getPlatformClassLoader()));
            } catch (ClassNotFoundException e) {
                if (name.lastIndexOf('.') < 0) {
                    return null;
                }
            }
        }
    }

    private synchronized PsiClass libraryClass(Class<?> type) {
        final PsiClass known = libraryClasses.get(type);
        if (known != null) {
            return known;
        }
        final PsiClass psiClass = Stubs.of(PsiClass.class, new Object() {
            public String getName() {
                return type.getSimpleName();
            }

            public String getQualifiedName() {
                return type.getCanonicalName();
            }

            public boolean isInterface() {
                return type.isInterface();
            }

            public boolean isEnum() {
                return type.isEnum();
            }

            public PsiReferenceList getExtendsList() {
                return type.isInterface() ? interfaces() : references(type.getSuperclass() == null ? List.of()
                        : List.of(() -> libraryClass(type.getSuperclass())));
            }

            public PsiReferenceList getImplementsList() {
                return type.isInterface() ? references(List.of()) : interfaces();
            }

            private PsiReferenceList interfaces() {
                final List<Supplier<PsiClass>> list = new ArrayList<>();
                for (Class<?> i : type.getInterfaces()) {
                    list.add(() -> libraryClass(i));
                }
                return references(list);
            }

            public String toString() {
                return "PsiClass:" + type.getSimpleName();
            }
        });
        libraryClasses.put(type, psiClass);
        return psiClass;
    }

    private static PsiReferenceList references(List<Supplier<PsiClass>> targets) {
        final PsiJavaCodeReferenceElement[] elements = new PsiJavaCodeReferenceElement[targets.size()];
        for (int i = 0; i < elements.length; i++) {
            final Supplier<PsiClass> target = targets.get(i);
            elements[i] = Stubs.of(PsiJavaCodeReferenceElement.class, new Object() {
                public PsiElement resolve() {
                    return target.get();
                }
            });
        }
        return Stubs.of(PsiReferenceList.class, new Object() {
            public PsiJavaCodeReferenceElement[] getReferenceElements() {
                return elements;
            }
        });
    }

    // ==== PsiJavaFile ==== //

    final class JavaFile {
        final PsiJavaFile self = Stubs.of(PsiJavaFile.class, this);
        final VirtualFile file;
        final Document document;
        private final Map<String, JClass> classes = new HashMap<>();
        private final List<JClass> topLevel = new ArrayList<>();
        private CompilationUnit unit;
        private long stamp;
        private int[] lineStarts;

        JavaFile(VirtualFile file) {
            this.file = file;
            this.document = documents.self.getDocument(file);
        }

        /**
         * Parses the document again when it has changed since the last parse.
         */
        synchronized CompilationUnit unit() {
            if (unit == null || stamp != document.getModificationStamp()) {
                stamp = document.getModificationStamp();
                final String text = document.getText();
                final List<Integer> starts = new ArrayList<>(List.of(0));
                for (int i = 0; i < text.length(); i++) {
                    if (text.charAt(i) == '\n') {
                        starts.add(i + 1);
                    }
                }
                lineStarts = starts.stream().mapToInt(Integer::intValue).toArray();
                // A file with a syntax error parses to an empty unit and shows no classes at all,
                // where IntelliJ keeps the classes and marks the error elements.
                unit = PARSER.parse(text).getResult().orElse(new CompilationUnit());
                topLevel.clear();
                for (TypeDeclaration<?> type : unit.getTypes()) {
                    topLevel.add(index(type, null));
                }
            }
            return unit;
        }

        private JClass index(TypeDeclaration<?> type, JClass outer) {
            final String name = (outer == null ? "" : outer.binaryName + "$") + type.getNameAsString();
            final JClass klass = classes.computeIfAbsent(name, n -> new JClass(this, n));
            klass.node = type;
            klass.outer = outer;
            klass.nested.clear();
            for (BodyDeclaration<?> member : type.getMembers()) {
                if (member instanceof TypeDeclaration) {
                    klass.nested.add(index((TypeDeclaration<?>) member, klass));
                }
            }
            return klass;
        }

        int offset(Position position) {
            unit();
            return lineStarts[position.line - 1] + position.column - 1;
        }

        List<JClass> all() {
            unit();
            final List<JClass> all = new ArrayList<>();
            collect(topLevel, all);
            return all;
        }

        private void collect(List<JClass> list, List<JClass> all) {
            for (JClass klass : list) {
                all.add(klass);
                collect(klass.nested, all);
            }
        }

        String packageName() {
            return unit().getPackageDeclaration().map(p -> p.getNameAsString()).orElse("");
        }

        public PsiClass[] getClasses() {
            unit();
            return topLevel.stream().map(c -> c.self).toArray(PsiClass[]::new);
        }

        public FileType getFileType() {
            return file.getFileType();
        }

        public VirtualFile getVirtualFile() {
            return file;
        }

        public PsiFile getContainingFile() {
            return self;
        }

        public String toString() {
            return "PsiJavaFile:" + file.getName();
        }
    }

    // ==== PsiClass ==== //

    final class JClass {
        final PsiClass self = Stubs.of(PsiClass.class, this);
        final JavaFile file;
        final String binaryName;
        final List<JClass> nested = new ArrayList<>();
        private final Map<String, JField> fields = new HashMap<>();
        TypeDeclaration<?> node;
        JClass outer;

        JClass(JavaFile file, String binaryName) {
            this.file = file;
            this.binaryName = binaryName;
        }

        TypeDeclaration<?> node() {
            file.unit();
            return node;
        }

        public String getName() {
            return node().getNameAsString();
        }

        public String getQualifiedName() {
            final String packageName = file.packageName();
            return (packageName.isEmpty() ? "" : packageName + '.') + binaryName.replace('$', '.');
        }

        public PsiClass getContainingClass() {
            node();
            return outer == null ? null : outer.self;
        }

        public boolean isInterface() {
            // Annotation types count as no interface here, though IntelliJ's isInterface is true
            // for them.
            return node() instanceof ClassOrInterfaceDeclaration && ((ClassOrInterfaceDeclaration) node).isInterface();
        }

        public boolean isEnum() {
            return node() instanceof EnumDeclaration;
        }

        public PsiReferenceList getExtendsList() {
            return references(node() instanceof ClassOrInterfaceDeclaration
                    ? types(((ClassOrInterfaceDeclaration) node).getExtendedTypes()) : List.of());
        }

        public PsiReferenceList getImplementsList() {
            return references(node() instanceof NodeWithImplements
                    ? types(((NodeWithImplements<?>) node).getImplementedTypes()) : List.of());
        }

        private List<Supplier<PsiClass>> types(List<ClassOrInterfaceType> types) {
            final List<Supplier<PsiClass>> list = new ArrayList<>();
            for (ClassOrInterfaceType type : types) {
                final String name = type.getNameWithScope();
                list.add(() -> resolve(name));
            }
            return list;
        }

        /**
         * The class a name in this class refers to: a class of the same file, an import, the same
         * package, java.lang, or the name taken as qualified.
         */
        private PsiClass resolve(String name) {
            final String first = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
            final String rest = name.substring(first.length());
            for (JClass scope = this; scope != null; scope = scope.outer) {
                for (JClass klass : scope.nested) {
                    if (klass.getName().equals(first)) {
                        return find(klass.getQualifiedName() + rest);
                    }
                }
            }
            for (PsiClass klass : file.getClasses()) {
                if (first.equals(klass.getName())) {
                    return find(klass.getQualifiedName() + rest);
                }
            }
            final List<String> candidates = new ArrayList<>();
            for (ImportDeclaration i : file.unit().getImports()) {
                if (!i.isStatic() && !i.isAsterisk() && i.getName().getIdentifier().equals(first)) {
                    candidates.add(i.getNameAsString() + rest);
                }
            }
            final String packageName = file.packageName();
            candidates.add((packageName.isEmpty() ? "" : packageName + '.') + name);
            for (ImportDeclaration i : file.unit().getImports()) {
                if (!i.isStatic() && i.isAsterisk()) {
                    candidates.add(i.getNameAsString() + '.' + name);
                }
            }
            candidates.add("java.lang." + name);
            candidates.add(name);
            for (String candidate : candidates) {
                final PsiClass klass = find(candidate);
                if (klass != null) {
                    return klass;
                }
            }
            return null;
        }

        private PsiClass find(String qualifiedName) {
            final PsiClass klass = findProjectClass(qualifiedName);
            return klass != null ? klass : findLibraryClass(qualifiedName);
        }

        /**
         * checkBases is ignored, so an inherited field is never found, unlike IntelliJ.
         */
        public PsiField findFieldByName(String name, boolean checkBases) {
            return declaration(name) == null ? null : fields.computeIfAbsent(name, n -> new JField(this, n, null)).self;
        }

        FieldDeclaration declaration(String name) {
            for (FieldDeclaration field : node().getFields()) {
                if (field.getVariables().stream().anyMatch(v -> v.getNameAsString().equals(name))) {
                    return field;
                }
            }
            return null;
        }

        /**
         * Writes the field's text first in the class body, after an enum's constants (ending them
         * with ';' where they have none), each line indented like the class members.
         */
        public PsiElement add(PsiElement element) throws IncorrectOperationException {
            final JField field = Stubs.impl(element);
            final String text = file.document.getText();
            int open = text.indexOf('{', file.offset(node().getName().getEnd().orElseThrow()));
            String end = "";
            if (node instanceof EnumDeclaration && ((EnumDeclaration) node).getEntries().isNonEmpty()) {
                final Matcher constants = Pattern.compile(",?(\\s*;)?").matcher(text).region(
                        file.offset(((EnumDeclaration) node).getEntries().getLast().orElseThrow().getEnd().orElseThrow()) + 1, text.length());
                constants.lookingAt();
                open = constants.end() - 1;
                end = constants.group(1) == null ? ";" : "";
            }
            final Node anchor = node.getMembers().isEmpty() ? node : node.getMembers().get(0);
            final int lineStart = file.offset(new Position(anchor.getBegin().orElseThrow().line, 1));
            String indent = text.substring(lineStart, file.offset(anchor.getBegin().orElseThrow()));
            indent = indent.substring(0, indent.length() - indent.stripLeading().length())
                    + (node.getMembers().isEmpty() ? "    " : "");
            file.document.insertString(open + 1, end + "\n" + indent + field.text.replace("\n", "\n" + indent));
            return findFieldByName(field.name, false);
        }

        public TextRange getTextRange() {
            return new TextRange(file.offset(node().getBegin().orElseThrow()), file.offset(node.getEnd().orElseThrow()) + 1);
        }

        /**
         * Only nested classes are children here; IntelliJ also lists fields, methods, tokens and
         * whitespace.
         */
        public PsiElement[] getChildren() {
            node();
            return nested.stream().map(c -> c.self).toArray(PsiElement[]::new);
        }

        public PsiElement getFirstChild() {
            node();
            return nested.isEmpty() ? null : nested.get(0).self;
        }

        /**
         * The next nested or top-level class is returned, skipping everything between, where
         * IntelliJ returns the very next element, often whitespace.
         */
        public PsiElement getNextSibling() {
            node();
            final List<JClass> siblings = outer != null ? outer.nested
                    : Arrays.stream(file.getClasses()).map(c -> Stubs.<JClass>impl(c)).toList();
            final int index = siblings.indexOf(this);
            return index + 1 < siblings.size() ? siblings.get(index + 1).self : null;
        }

        public PsiFile getContainingFile() {
            return file.self;
        }

        public String toString() {
            return "PsiClass:" + getName();
        }
    }

    // ==== PsiField ==== //

    static final class JField {
        final PsiField self = Stubs.of(PsiField.class, this);
        private final JClass owner;
        private final String name;
        private String text;

        JField(JClass owner, String name, String text) {
            this.owner = owner;
            this.name = name;
            this.text = text;
        }

        /**
         * The declaration's source text, its comment included.
         */
        public String getText() {
            final FieldDeclaration field = owner == null ? null : owner.declaration(name);
            return field == null ? text : owner.file.document.getText().substring(
                    owner.file.offset(field.getComment().flatMap(Node::getBegin).orElse(field.getBegin().orElseThrow())),
                    owner.file.offset(field.getEnd().orElseThrow()) + 1);
        }

        /**
         * Takes the declaration out of its document, with its line when nothing else stands on it.
         */
        public void delete() throws IncorrectOperationException {
            final FieldDeclaration field = owner == null ? null : owner.declaration(name);
            if (field == null) {
                throw new IncorrectOperationException("No field " + name);
            }
            final Document document = owner.file.document;
            final String text = document.getText();
            int start = owner.file.offset(field.getComment().flatMap(Node::getBegin).orElse(field.getBegin().orElseThrow()));
            int end = owner.file.offset(field.getEnd().orElseThrow()) + 1;
            final int lineStart = text.lastIndexOf('\n', start - 1) + 1;
            final int lineEnd = text.indexOf('\n', end) < 0 ? text.length() : text.indexOf('\n', end);
            if (text.substring(lineStart, start).isBlank() && text.substring(end, lineEnd).isBlank()) {
                start = lineStart > 0 ? lineStart - 1 : 0;
                end = lineStart > 0 ? lineEnd : Math.min(lineEnd + 1, text.length());
            }
            document.deleteString(start, end);
        }

        public String toString() {
            return "PsiField:" + name;
        }
    }
}
