package port;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, except that the port layer's packages (javax.microedition.*,
 * javax.wireless.*) are loaded inside the sandbox: Robolectric leaves every javax.* class to the
 * JDK's class loader, where the port layer would meet android.* classes that no shadow reaches.
 * Each test runs in a sandbox of its own.
 */
public class PortRunner extends RobolectricTestRunner {
    public PortRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        // A sandbox of its own for each test, as a new process: the app's static state starts anew.
        b.doNotAcquireClass(method.getDeclaringClass().getName() + "#" + method.getName());
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
                b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
                b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                return name.startsWith("javax.microedition.") || name.startsWith("javax.wireless.") || super.shouldAcquire(name);
            }
        };
    }
}
