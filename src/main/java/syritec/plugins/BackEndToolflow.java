package syritec.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;

import syritec.Source;
import syritec.config.Config;
import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.Logger;
import syritec.error.StringLocation;
import syritec.error.UnresolvedMessageClass;
import syritec.io.Destination;
import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.io.ResourceName;
import syritec.rdl.AbstractPlugin;
import syritec.rdl.Dynamic_External;
import syritec.tree.OrderedHashMap;
import syritec.util.Pair;

/**
 * A back end of the map: started before the plugins it follows, it becomes their destination, so
 * it learns every resource they write; once the map is done it runs an outside tool on them.
 */
public abstract class BackEndToolflow extends AbstractPlugin implements Source, Destination {
	/**
	 * Where the resources are really written: the destination this back end was started with.
	 */
	protected Destination destination = null;
	/**
	 * Each resource written through this back end, named from the real destination (the one at the
	 * end of a chain of back ends); null until the first one.
	 */
	protected OrderedHashMap<String, ResourceName> resources = null;

	public BackEndToolflow(String _configString, Config _config, Dynamic_External _external) {
		super(_configString, _config);
	}

	/**
	 * @return false when the design root cannot be used.
	 */
	public abstract boolean setDesignRoot(String _designRoot);

	@Override
	public boolean start(Config _config, Map<String, Pair<Location, Object>> _arguments, Logger _logger, boolean _debug,
			ResourceGroup _inputGroup, syritec.Destination _destination) {
		if (!(_destination instanceof Destination)) {
			_logger.log(new DefaultMessage(new StringLocation(this.getClass().toString()),
					new UnresolvedMessageClass("TransformBadDestination"), _destination.getClass(), this.getClass()));
			return false;
		}
		destination = (Destination) _destination;
		return true;
	}

	@Override
	public Resource create(ResourceName _resourceName, boolean group, String plugins) {
		Resource resource = destination.create(_resourceName, group, plugins);
		if (resource == null) return null;
		Destination real = destination;
		while (real instanceof BackEndToolflow) real = ((BackEndToolflow) real).destination;
		if (resources == null) resources = new OrderedHashMap<String, ResourceName>();
		resources.put(resource.toString(), new ResourceName((Resource) real, resource));
		return resource;
	}

	/**
	 * Runs the tool, its standard output going into output and its standard error into error.
	 * 
	 * @param wait
	 *            true waits for the tool to end; false leaves it running and gives 0.
	 * @return the tool's exit code, or -1 when it cannot be started.
	 */
	protected int runBackEndToolflow(ProcessBuilder processBuilder, Resource output, Resource error, Handler handler,
			Location location, boolean wait) {
		Process process;
		try {
			process = processBuilder.start();
		} catch (IOException e) {
			return -1;
		}
		// Both streams are drained at once: a tool blocks when either pipe is full.
		Thread outputCopy = copy(process.getInputStream(), output, handler, location);
		Thread errorCopy = copy(process.getErrorStream(), error, handler, location);
		if (!wait) return 0;
		try {
			int exitCode = process.waitFor();
			outputCopy.join();
			errorCopy.join();
			return exitCode;
		} catch (InterruptedException e) {
			process.destroy();
			return -1;
		}
	}

	private static Thread copy(InputStream input, Resource resource, Handler handler, Location location) {
		PrintStream stream = null;
		if (resource != null && resource.create()) stream = resource.getOutputStream();
		if (stream == null) handler.log(new DefaultMessage(location, new UnresolvedMessageClass("BackEndToolflowFileFail"), resource));
		final OutputStream target = (stream != null) ? stream : OutputStream.nullOutputStream();
		Thread thread = new Thread(() -> {
			try (target) {
				input.transferTo(target);
			} catch (IOException e) {
				// The tool closed its end early; what came before is kept.
			}
		});
		thread.start();
		return thread;
	}
}
