package dex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the Android runtime's reading of the app's dex, under Robolectric: there is no dex,
 * so entries() lists the class names of the app's compiled classes, found in the directory the
 * build compiled them to. Registered for every run in src/test/resources/robolectric.properties.
 */
@Implements(className = "dalvik.system.DexFile")
public class ShadowDexFile {

    /**
     * Where the app's classes lie: the class path root holding its BuildConfig.
     */
    private static final String APP_CLASS = "com/pelradex/idea/silencelaunch/BuildConfig.class";

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() {
        try {
            Path app = Paths.get(ShadowDexFile.class.getClassLoader().getResource(APP_CLASS).toURI());
            Path root = app.getParent().getParent().getParent().getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                return Collections.enumeration(files
                        .map(path -> root.relativize(path).toString())
                        .filter(name -> name.endsWith(".class"))
                        .map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.'))
                        .sorted()
                        .collect(Collectors.toList()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
