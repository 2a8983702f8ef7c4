/*
 * Stand-in for IntelliJ IDEA 7's virtual files and documents (not served by any registry): the
 * local file system's VirtualFiles, the FileTypeManager ("JAVA" for .java files) and the
 * FileDocumentManager, one Document per file, saved back to disk after each command.
 */
package standin;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class Vfs {

    private static final VirtualFileSystem FILE_SYSTEM = Stubs.of(VirtualFileSystem.class, new Object());
    private static final Map<File, VirtualFile> FILES = new HashMap<>();

    static final FileType JAVA = fileType("JAVA");
    static final FileType UNKNOWN = fileType("UNKNOWN");

    static synchronized VirtualFile find(File file) {
        try {
            return FILES.computeIfAbsent(file.getCanonicalFile(), f -> Stubs.of(VirtualFile.class, new LocalFile(f)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static File file(VirtualFile virtualFile) {
        return Stubs.<LocalFile>impl(virtualFile).file;
    }

    private static FileType fileType(String name) {
        return Stubs.of(FileType.class, new Object() {
            public String getName() {
                return name;
            }
        });
    }

    static final class LocalFile {
        private final File file;

        LocalFile(File file) {
            this.file = file;
        }

        public String getName() {
            return file.getName();
        }

        public String getPath() {
            return file.getPath().replace(File.separatorChar, '/');
        }

        public String getUrl() {
            return "file://" + getPath();
        }

        public VirtualFileSystem getFileSystem() {
            return FILE_SYSTEM;
        }

        public boolean isWritable() {
            return file.canWrite();
        }

        public boolean isDirectory() {
            return file.isDirectory();
        }

        public boolean isValid() {
            return file.exists();
        }

        public VirtualFile getParent() {
            return file.getParentFile() == null ? null : find(file.getParentFile());
        }

        public VirtualFile[] getChildren() {
            final File[] children = file.listFiles();
            return children == null ? new VirtualFile[0]
                    : Arrays.stream(children).sorted().map(Vfs::find).toArray(VirtualFile[]::new);
        }

        public String toString() {
            return getUrl();
        }
    }

    /**
     * FileTypeManager: the file type by extension.
     */
    static FileTypeManager fileTypes() {
        return Stubs.of(FileTypeManager.class, new Object() {
            public FileType getFileTypeByFile(VirtualFile file) {
                // Any name not ending in .java gives UNKNOWN here, whereas IntelliJ matches the
                // name against all of its registered file types.
                return file.getName().endsWith(".java") ? JAVA : UNKNOWN;
            }
        });
    }

    /**
     * FileDocumentManager: one document per file, read from disk the first time it is asked for.
     */
    static final class Documents {
        final FileDocumentManager self = Stubs.of(FileDocumentManager.class, this);
        private final Map<VirtualFile, Document> documents = new HashMap<>();

        public synchronized Document getDocument(VirtualFile file) {
            if (file.isDirectory()) {
                return null;
            }
            return documents.computeIfAbsent(file, f -> Stubs.of(Document.class, new Text(file(f))));
        }

        public synchronized void saveAllDocuments() {
            for (Document document : documents.values()) {
                Stubs.<Text>impl(document).save();
            }
        }
    }

    static final class Text {
        private final File file;
        private final StringBuilder text;
        private long stamp = 1;
        private boolean unsaved;

        Text(File file) {
            this.file = file;
            try {
                // The file is read as UTF-8 and its line separators are kept as they are, whereas
                // IntelliJ's documents use the file's own charset and store line breaks as \n
                // only.
                this.text = new StringBuilder(Files.readString(file.toPath()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public String getText() {
            return text.toString();
        }

        public CharSequence getCharsSequence() {
            return text;
        }

        public int getTextLength() {
            return text.length();
        }

        public long getModificationStamp() {
            return stamp;
        }

        /**
         * Only the buffer and its stamp change here: unlike IntelliJ, no document listeners hear
         * of the edit and no write action is required.
         */
        public void insertString(int offset, CharSequence s) {
            text.insert(offset, s);
            changed();
        }

        public void deleteString(int start, int end) {
            text.delete(start, end);
            changed();
        }

        private void changed() {
            stamp++;
            unsaved = true;
        }

        void save() {
            if (unsaved) {
                try {
                    Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                unsaved = false;
            }
        }

        public String toString() {
            return "Document:" + file.getName();
        }
    }

    private Vfs() {
    }
}
