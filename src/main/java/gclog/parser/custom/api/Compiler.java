/*
 * Compiles Java source held in strings and keeps the resulting classes in memory. compile passes a
 * source object to the system compiler through a file manager that captures the class files it
 * writes as byte buffers keyed by class name. loadClass turns those bytes into a Class through a
 * private loader. compile must come before loadClass for a name. A failed compile only prints to
 * standard error, so the failure surfaces later as ClassNotFoundException.
 */
package gclog.parser.custom.api;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

final class Compiler implements Closeable {
    
    private final Compiler.FileManagerImpl fileManager;
    private final Compiler.ClassLoaderImpl classLoader;
    /**
     * ToolProvider returns null when the runtime has no compiler, as on a plain JRE, and the
     * constructor turns that into UnsupportedOperationException.
     */
    private final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    
    Compiler() throws UnsupportedOperationException {
        if (compiler == null) {
            throw new UnsupportedOperationException();
        }
        fileManager = new Compiler.FileManagerImpl(compiler.getStandardFileManager(null, null, null));
        classLoader = new Compiler.ClassLoaderImpl();
    }
    
    @Override
    public void close() throws IOException {
        fileManager.close();
    }
    
    public <T> Class<? extends T> loadClass(String fullName) throws ClassNotFoundException {
        return classLoader.loadClass(fullName, fileManager);
    }
    
    public void compile(String classFullName, String code) {
        DiagnosticCollector<? super JavaFileObject> diag = new DiagnosticCollector<>();
        StringWriter warnings = new StringWriter();
        // Source is checked at level 1.7. Warnings and diagnostics are collected but printed only
        // when the task fails.
        JavaCompiler.CompilationTask task = compiler.getTask(warnings, fileManager, diag, Arrays.asList("-source", "1.7"),
            null, Arrays.asList(new Compiler.JavaInputFile(classFullName, code)));
        if (!task.call()) {
            System.err.println("Error while compiling generated class:");
            for (Object diagnostic : diag.getDiagnostics()) {
                System.err.println(diagnostic);
            }
            System.err.println(warnings.toString());
        }
    }
    
    private static final class FileManagerImpl extends ForwardingJavaFileManager<JavaFileManager> {
        
        /**
         * Holds compiled bytes by binary name, so a nested class gets its own entry such as
         * "Outer$Inner"; compiling the same name again replaces the entry.
         */
        private final Map<String, Compiler.ClassOutputFile> files = new HashMap<>();
        
        public FileManagerImpl(JavaFileManager fileManager) {
            super(fileManager);
        }
        
        /**
         * Location and sibling are ignored, so every class output, nested ones included, goes into
         * memory rather than the wrapped manager.
         */
        @Override
        public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) throws IOException {
            Compiler.ClassOutputFile klass = new Compiler.ClassOutputFile(className);
            files.put(className, klass);
            return klass;
        }
        
        private Compiler.ClassOutputFile getClass(String className) throws ClassNotFoundException {
            if (files.containsKey(className)) {
                return files.get(className);
            } else {
                throw new ClassNotFoundException();
            }
        }
        
    }
    
    private static final  class ClassLoaderImpl extends ClassLoader {
        
        /**
         * findLoadedClass keeps a name from being defined twice by this loader. The loader has no
         * findClass of its own, so a generated class can refer only to classes the parent knows or
         * ones already defined here. That is why callers load an outer class before its nested
         * ones.
         */
        public <T> Class<T> loadClass(String fullName, Compiler.FileManagerImpl fileManager) throws ClassNotFoundException {
            Class<?> clazz = findLoadedClass(fullName);
            if (clazz == null) {
                Compiler.ClassOutputFile klass = fileManager.getClass(fullName);
                byte[] bytes = klass.outputStream.toByteArray();
                clazz = defineClass(fullName, bytes, 0, bytes.length);
            }
            return (Class<T>)clazz;
        }
        
    }
    
    private static final class JavaInputFile extends SimpleJavaFileObject {
        
        private final String code;
        
        public JavaInputFile(String fullName, String code) {
            super(URI.create("string:///" + fullName.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
            this.code = code;
        }
        
        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) throws IOException {
            return code;
        }
        
    }
    
    private static final class ClassOutputFile extends SimpleJavaFileObject {
        
        private final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        
        public ClassOutputFile(String name) {
            super(URI.create("mem:///" + name.replace('.', '/') + Kind.CLASS.extension), Kind.CLASS);
        }
        
        public ByteArrayOutputStream getOutputStream() {
            return outputStream;
        }
        
        @Override
        public OutputStream openOutputStream() throws IOException {
            return outputStream;
        }
        
    }
    
}
