/*
 * Runs the update check from the packaged jar, loaded by a class loader whose parent is the
 * platform loader, so MyTimeTask and its dependencies come from the jar and not from the test
 * classpath. The test offers version 1.10 in target/update.properties and expects an update, then
 * deletes the file and expects none. The finally block deletes the file again in case a check
 * failed.
 */
package server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The update check, run from the packaged jar beside target/Update.jar.
 */
public class UpdateIT {

    @Test
    public void checkUpdateFindsOnlyAHigherVersion() throws Exception {
        File offered = new File("target/update.properties");
        try (URLClassLoader jar = new URLClassLoader(new URL[] {new File("target/emsigner_WS_OMM.jar").toURI().toURL()},
                ClassLoader.getPlatformClassLoader())) {
            Constructor<?> task = jar.loadClass("server.MyTimeTask").getDeclaredConstructor();
            // setAccessible lets the constructor and the method be called even where they are not
            // public.
            task.setAccessible(true);
            Object checker = task.newInstance();
            Method checkUpdate = checker.getClass().getMethod("checkUpdate");
            checkUpdate.setAccessible(true);
            // 1.10 is expected to count as higher than the program's version, which the server
            // reports elsewhere as 1.8, so versions must compare by number, 10 > 8, not as text,
            // where 1.10 sorts before 1.8.
            Files.writeString(offered.toPath(), "version=1.10\n");
            assertEquals(true, checkUpdate.invoke(checker));
            offered.delete();
            assertEquals(false, checkUpdate.invoke(checker));
        } finally {
            offered.delete();
        }
    }
}
