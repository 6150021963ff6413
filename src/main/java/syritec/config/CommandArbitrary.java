package syritec.config;

import java.util.List;

import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.Logger;
import syritec.error.UnresolvedMessageClass;
import syritec.xml.Element;

/**
 * Commands that debug or perform arbitrary actions.
 * 
 * <p>
 * An arbitrary command invokes the associated class when activated. From the point of view of the
 * configuration file, this module's class looks like any other {@link Command}, however instead of processing
 * input and performing transformation, arbitrary {@link Command}s can be used to perform
 * other actions such as testing a function, calling scripts, etc.
 */
public class CommandArbitrary
	extends Command
{
	/** Class implementing this command. */
	public final Class<syritec.Command> xclass;

	/**
	 * Create a {@link CommandArbitrary} object from a <code>&lt;command/&gt;</code> element.
	 * 
	 * @param xml the <code>&lt;command/&gt;</code> element.
	 * @param handler error manager.
	 * @param arguments {@link List} of arguments for the module.
	 */
	public CommandArbitrary(final Element xml, final Handler handler, final List<Option> arguments)
	{
		super(xml, handler, arguments);

		/* Extract the implementation class for this command. */
		final String className = xml.extractAttribute("class");
		Class temp;
		try
		{
			// Any failure to load the class, including errors thrown by its loading or static
			// initialisation, ends in the ConfigBadClass message below and a null xclass.
			temp = Class.forName(className);
		}
		catch (final Throwable t)
		{
			temp = null;
		}

		/* Make sure this class points to a class that extends syritec.Command. */
		if ((temp != null) && syritec.Command.class.isAssignableFrom(temp))
		{
			xclass = temp;
		}
		else
		{
			handler.log(new DefaultMessage(xml.getLocation(), new UnresolvedMessageClass(
				"ConfigBadClass"), className));

			xclass = null;
		}
	}

	@Override
	public Type getType()
	{
		return Type.Arbitrary;
	}

	@Override
	public boolean resolve(final Config config, final Handler handler)
	{
		// Nothing is looked up in the configuration, so resolution always succeeds.
		return true;
	}

	@Override
	public boolean invoke(final Config config, final Logger logger, final Location location, final boolean debug)
	{
		/* Make sure input to this arbitrary luanch is valid... */
		boolean argsValid = true;
		// Every invalid argument is logged before giving up, so the user sees all bad values at
		// once. isValid() returns null for a valid value and a message otherwise.
		for (final Option arg : getArguments())
		{
			if (arg.isValid() != null)
			{
				logger.log(new DefaultMessage(arg, new UnresolvedMessageClass("MainBadCommandArguments"),
					arg.getValueAsString(), arg.name, name, arg.isValid()));

				argsValid = false;
			}
		}

		/* If invalid input, stop now and don't go any farther... */
		if (!argsValid)
		{
			return false;
		}

		/* The constructor left xclass null for a class it could not load; that fails the command. */
		if (xclass == null)
		{
			logger.log(new DefaultMessage(location, new UnresolvedMessageClass("ConfigBadClass"), name));
			logger.log(new DefaultMessage(location, new UnresolvedMessageClass("MainCommandFail"), name));
			return false;
		}

		/* Instantiate the indicated class and kick start it... */
		final syritec.Command callback;
		try
		{
			// A fresh instance is made on each invocation, so the class needs an accessible
			// no-argument constructor.
			callback = xclass.newInstance();
		}
		catch (final InstantiationException ex)
		{
			logger.log(new DefaultMessage(location, new UnresolvedMessageClass("MainCommandBadClass"),
				xclass, name));

			return false;
		}
		catch (final IllegalAccessException ex)
		{
			logger.log(new DefaultMessage(location, new UnresolvedMessageClass("MainCommandBadAccess"),
				xclass, name));

			return false;
		}

		if (callback.invoke(config, getArgumentActuals(), logger, debug))
		{
			logger.log(new DefaultMessage(location, new UnresolvedMessageClass("MainCommandSucceed"), name));
			return true;
		}
		else
		{
			logger.log(new DefaultMessage(location, new UnresolvedMessageClass("MainCommandFail"), name));
			return false;
		}
	}
}
