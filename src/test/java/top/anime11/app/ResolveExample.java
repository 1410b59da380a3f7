/*
 * Runs one real resolve() on a worker thread under Robolectric and prints the domain it returns.
 */
package top.anime11.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: resolves a domain as an app would, off the UI thread, and prints it.
 * Run with: mvn -q test -Dtest=ResolveExample
 */
@RunWith(RobolectricTestRunner.class)
public class ResolveExample {

    @Test
    public void resolve() throws Exception {
        DomainResolver resolver = new DomainResolver(RuntimeEnvironment.getApplication());
        String[] domain = new String[1];
        // The one-element array carries the result out of the lambda, and join() makes that write
        // visible before it is printed.
        Thread worker = new Thread(() -> domain[0] = resolver.resolve());
        worker.start();
        worker.join();
        System.out.println("Resolved domain: " + domain[0]);
    }
}
