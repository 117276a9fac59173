/*
 * Lists every compiled class under target/classes whose top-level source file exists under
 * src/main/java, then loads and initialises each one, so a class whose static initialiser throws
 * fails the test.
 */
package cn.jpush.im.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Every class of the library loads and runs its static initialiser (the string tables decode). */
@RunWith(RobolectricTestRunner.class)
public class ClassLoadingTest {
    @Test
    public void everyClassUnderSrcMainLoads() throws Exception {
        Path sources = Paths.get("src/main/java");
        Path classes = Paths.get("target/classes");
        List<String> names;
        try (Stream<Path> files = Files.walk(classes)) {
            names = files.map(path -> classes.relativize(path).toString())
                    .filter(name -> name.endsWith(".class"))
                    .filter(name -> Files.exists(sources.resolve(name.replaceAll("(\\$.*)?\\.class$", ".java"))))
                    .map(name -> name.replace(".class", "").replace(File.separatorChar, '.'))
                    .collect(Collectors.toList());
        }
        // Keeps a wrong or empty directory from passing with nothing checked.
        assertTrue(names.size() > 100);
        for (String name : names) {
            // Passing true forces static initialisation, so an initialiser error ends the test
            // here.
            Class.forName(name, true, getClass().getClassLoader());
        }
    }
}
