package unnamed;

import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet on MicroEmulator's headless device as the program is started, then runs test
 * steps inside it: the steps class is loaded by the MIDlet's own class loader, so it works on the
 * objects GameMidlet created.
 */
final class Host {
	static Object run(Class<? extends Callable<?>> steps) throws Exception {
		// Every run boots a fresh headless MIDlet from target/test-classes.
		Headless.main(new String[] {"--appclasspath", "target/test-classes", "com.fenroto.client.GameMidlet"});
		ClassLoader midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// The steps class needs a public no-argument constructor.
		return ((Callable<?>) midletLoader.loadClass(steps.getName()).getDeclaredConstructor().newInstance()).call();
	}
}
