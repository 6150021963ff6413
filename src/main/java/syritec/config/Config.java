package syritec.config;

import java.util.Collection;
import java.util.Map;

import syritec.error.Handler;
import syritec.rdl.Dynamic_External;

/** Hold the data in the configuration file. */
public interface Config
{
	/**
	 * Retrieve the version of the configuration file.
	 * 
	 * @return the version of the configuration file.
	 */
	public String getVersion();

	/**
	 * Retrieve the SYRITEC title for display in the GUI window.
	 * 
	 * @return SYRITEC title for display in the GUI window.
	 */
	public String getTitle();

	/**
	 * Retrieve the specified option.
	 * 
	 * @param name name of the option to retrieve.
	 * @return the specified option.
	 */
	public Option getOption(String name);

	/**
	 * Retrieve all the options specified in the configuration file.
	 * 
	 * @return all the options specified in the configuration file.
	 */
	public Collection<Option> getOptions();

	/**
	 * Retrieve the {@link Language} model bearing the given name.
	 * 
	 * @param name name of the {@link Language language model} to fetch.
	 * @return the {@link Language language model}.
	 */
	public Language getLanguage(final String name);
	
	/**
	 * Get every language in the configuration file.
	 * 
	 * @return a collection containing all languages defined in the configuration file.
	 */
	public Collection<Language> getLanguages();

	/**
	 * Retrieve the specified {@link Input}.
	 * 
	 * @param inputName the name of the {@link Input}.
	 * @return the specified {@link Input}.
	 */
	public Input getInput(String inputName);

	/**
	 * Get every {@link Input} in the configuration file.
	 * 
	 * @return a collection containing all {@link Input}s defined in the configuration file.
	 */
	public Collection<Input> getInputs();

	/**
	 * Retrieve the specified {@link Output}.
	 * 
	 * @param outputName the name of the {@link Output}.
	 * @return the specified {@link Output}.
	 */
	public Output getOutput(String outputName);

	/**
	 * Get every {@link Output} in the configuration file.
	 * 
	 * @return a collection containing all {@link Output}s defined in the configuration file.
	 */
	public Collection<Output> getOutputs();

	/**
	 * Retrieve the specified {@link Transform}.
	 * 
	 * @param transformName the name of the {@link Transform}.
	 * @return the specified {@link Transform}.
	 */
	public Transform getTransform(String transformName);

	/**
	 * Get every {@link Transform} in the configuration file.
	 * 
	 * @return a collection containing all {@link Transform}s defined in the configuration file.
	 */
	public Collection<Transform> getTransforms();

	/**
	 * Get the named {@link Command}.
	 * 
	 * @param commandName name of the {@link Command} to get.
	 * @return the {@link Command} on success, otherwise <code>null</code>.
	 */
	public Command getCommand(String commandName);

	/**
	 * Get every {@link Command} in the configuration file.
	 * 
	 * @return a collection containing all commands defined in the configuration file.
	 */
	public Collection<Command> getCommands();

	/**
	 * Get every {@link Command} name in the configuration file.
	 * 
	 * @return a collection containing all command names defined in the configuration file.
	 */
	public Collection<String> getCommandNames();

	/**
	 * Get every {@link Plugin} of the type in the configuration file.
	 * 
	 * @param type type of {@link Plugin} to get.
	 * @return a map containing the {@link Plugin}s of the type, keyed by name.
	 */
	public Map<String, Plugin> getPlugins(final Class type);

	/**
	 * Get the indicated {@link Plugin}.
	 * 
	 * @param type type of {@link Plugin} to get.
	 * @param name name of the {@link Plugin} (and file) to fetch.
	 * @return the indicated {@link Plugin}.
	 */
	public Plugin getPlugin(final Class type, final String name);

	/**
	 * Load the indicated {@link Plugin}.
	 * 
	 * @param type type of {@link Plugin} to get.
	 * @param name name of the {@link Plugin} (and file) to fetch.
	 * @param external plugin specific configuration data.
	 * @param handler error manager.
	 * @return the loaded {@link Plugin}.
	 */
	public Object loadPlugin(final Class type, final String name, final Dynamic_External external,
		final Handler handler);

	/**
	 * Fetch an arbitrary value from the arbitrary store.
	 * 
	 * @param key key by which the value of interest is stored.
	 * @return the arbitrary value of interest.
	 */
	public Object getArbitrary(final String key);

	/**
	 * Store an arbitrary value for posterity.
	 * 
	 * @param key key by which the value of interest is stored.
	 * @param value value to store.
	 * @return previous value stored under that key.
	 */
	public Object putArbitrary(final String key, final Object value);

	/** Remove all entries from the arbitrary storage. */
	public void clearArbitraries();
}
