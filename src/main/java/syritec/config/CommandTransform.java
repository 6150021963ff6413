package syritec.config;

import java.util.List;
import java.util.Map;

import syritec.Destination;
import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.Logger;
import syritec.error.UnresolvedMessageClass;
import syritec.io.ResourceGroup;
import syritec.util.Pair;
import syritec.xml.Element;

/**
 * An configuration file element defining an input source, output destination, and
 * transformation path to be taken from one to the other.
 */
public class CommandTransform
	extends Command
{
	/** Input source containing source data to be transformed. */
	private Input input;

	/** Output destination for the transformed data. */
	private Output output;

	/** The transformations that must be applied to get from source to destination. */
	private Transform[] transforms;

	/** Identifies an {@link Option input} argument. */
	private Option inputOpt;

	/** Identifies an {@link Option output} argument, or <code>null</code>. */
	private Option outputOpt;

	/** Symbolic name of the {@link Input input} object to use. */
	private final String inputName;

	/** Symbolic name of the {@link Output output} object to use, or <code>null</code>. */
	private final String outputName;

	/** A list of transform names (keys) and any arguments to be applied to them. */
	private final List<Pair<String, Map<String, Pair<Location, String>>>> transformPairs;

	/**
	 * Create an abstract object corresponding to a <code>&lt;command/&gt;</code> element.
	 * 
	 * @param xml <code>&lt;command/&gt;</code> XML element.
	 * @param handler error manager.
	 * @param _arguments command-arguments.
	 * @param _inputName previously resolved input-name.
	 * @param _transformPairs previously resolved and augmented list of <type, actual definitions>.
	 * @param _outputName previously resolved output-name.
	 */
	public CommandTransform(final Element xml, final Handler handler,
		final List<Option> _arguments, final String _inputName,
		final List<Pair<String, Map<String, Pair<Location, String>>>> _transformPairs,
		final String _outputName)
	{
		super(xml, handler, null);

		/* Retrieve data that was discovered during the parsing phase... */
		inputName = _inputName;
		transformPairs = _transformPairs;
		outputName = _outputName;
	}

	@Override
	public Type getType()
	{
		return Type.Transform;
	}

	@Override
	public boolean resolve(final Config config, final Handler handler)
	{
		// Errors accumulate instead of returning early, so one resolve reports every bad input,
		// transform and output together.
		boolean retVal = true;

		/* Resolve the input... */
		input = config.getInput(inputName);
		if (input == null)
		{
			handler.log(new DefaultMessage(location, new UnresolvedMessageClass("MainCommandBadInput"),
				name, inputName));

			retVal = false;
		}

		/* Resolve transforms and output _AND_ generate their arguments... */
		transforms = new Transform[transformPairs.size()];
		for (int i = 0; i < transformPairs.size(); ++i)
		{
			/* ... resolve the transform. */
			transforms[i] = config.getTransform(transformPairs.get(i).a);

			if (transforms[i] != null)
			{
				/* ... create a clone for this instance's arguments. */
				transforms[i] = new Transform(transforms[i]);

				/* ... verify the steps leading to this point. */
				if (i > 0)
				{
					// If the previous transform failed to resolve, it has already been reported
					// and the chaining check is skipped.
					if ((transforms[i - 1] != null) && !transforms[i].input.equals(transforms[i - 1].output))
					{
						handler.log(new DefaultMessage(location,
							new UnresolvedMessageClass("TransformBadDestination"), transforms[i].name,
							transforms[i - 1].name));
						retVal = false;
					}
				}
				else
				{
					if ((input != null) && !transforms[0].input.equals(input.name))
					{
						handler.log(new DefaultMessage(location,
							new UnresolvedMessageClass("TransformBadDestination"), transforms[0].name,
							input.name));
						retVal = false;
					}
				}

				/* ... assign any values specified. */
				for (final Map.Entry<String, Pair<Location, String>> argDef : transformPairs.get(i).b
					.entrySet())
				{
					// Argument names that the transform does not define are ignored without a
					// message.
					if (transforms[i].getArgument(argDef.getKey()) != null)
					{
						transforms[i].getArgument(argDef.getKey()).setValue(argDef.getValue().b,
							argDef.getValue().a, handler);
					}
				}

				/* ... don't need this no more. */
				transformPairs.get(i).b = null;
			}
			else
			{
				/* Inform the user in his/her locale. */
				handler.log(new DefaultMessage(location, new UnresolvedMessageClass(
					"MainCommandBadTransform"), name, transformPairs.get(i).a, i));

				retVal = false;
			}
		}

		// A null outputName is allowed and means the pipeline has no output stage. Only a named
		// but unknown output is an error.
		output = config.getOutput(outputName);
		if ((output == null) && (outputName != null))
		{
			/* Inform the user in his/her locale. */
			handler.log(new DefaultMessage(location, new UnresolvedMessageClass("MainCommandBadOutput"),
				name, outputName));

			retVal = false;
		}

		/* Make sure a solid destination is used with the last transform... */
		if (output != null)
		{
			if ((transforms.length > 0) && (transforms[transforms.length - 1] != null))
			{
				if (!output.name.equals(transforms[transforms.length - 1].output))
				{
					handler.log(new DefaultMessage(location, new UnresolvedMessageClass(
						"TransformBadDestination"), output.name, transforms[transforms.length - 1].name));
					retVal = false;
				}
			}
			else
			{
				// With no transforms, the output must accept the input's data directly, so their
				// names must match.
				if ((input != null) && !output.name.equals(input.name))
				{
					handler.log(new DefaultMessage(location,
						new UnresolvedMessageClass("TransformBadDestination"), output.name, input.name));
					retVal = false;
				}
			}
		}
		
		/* Stop if we need a break to clean up mistakes... */
		if (retVal == false)
		{
			// This early return guarantees input and every transform are non-null for the option
			// generation below.
			return false;
		}

		/* Remember our commend-line arguments... */
		inputOpt = input.generateOption();
		// Arguments are added in pipeline order: input, then each transform's options, then
		// output, and this order sets the GUI row order.
		arguments.put(inputOpt.name, inputOpt);

		for (int i = 0; i < transforms.length; ++i)
		{
			for (final Option arg : transforms[i].getArguments())
			{
				arguments.put(arg.name, arg);
			}
		}

		if (output != null)
		{
			outputOpt = output.generateOption();
			arguments.put(outputOpt.name, outputOpt);
		}

		return retVal;
	}

	/**
	 * Validate the arguments, then start the {@link #output output}, {@link #transforms transformations}, and
	 * {@link #input input} in turn, linking them together into a pipeline.
	 * 
	 * @param _config configuration data.
	 * @param _logger error manager.
	 * @param _location where the command was invoked.
	 * @param _debug when <code>true</code>, assertions are enabled (meant for debugging).
	 * @return <code>true</code> on success, otherwise <code>false</code>.
	 */
	@Override
	public boolean invoke(final Config _config, final Logger _logger, final Location _location,
		final boolean _debug)
	{
		/* Make sure data in thie set of options is valid. */
		boolean argsValid = true;
		for (final Option arg : getArguments())
		{
			if (arg.isValid() != null)
			{
				_logger.log(new DefaultMessage(arg, new UnresolvedMessageClass("MainBadCommandArguments"),
					arg.getValueAsString(), arg.name, name, arg.isValid()));

				argsValid = false;
			}
		}

		/* If our assumptions are false, don't continue, just give up. */
		if (!argsValid)
		{
			return false;
		}

		/* Linking objects together and starting continuations. */
		Destination startDest = null;
		// One resource group is created per invocation and shared by every stage of the pipeline.
		final ResourceGroup resourceGroup = input.getInputGroup(_config, inputOpt, _logger, _debug);

		/* Generate the output and the transform pipeline, head first. */
		if (output != null)
		{
			/* Create start object. */
			startDest = output.start(_config, outputOpt, _logger, _debug, resourceGroup);

			if (startDest == null)
			{
				/* Generate failed */
				_logger.log(new DefaultMessage(_location, new UnresolvedMessageClass("MainCommandFail"),
					name));
				return false;
			}
		}

		// Stages are started from the tail back to the head, because each start needs its
		// downstream destination. With no output, the last transform is given a null destination.
		for (int i = transforms.length - 1; i >= 0; --i)
		{
			/* Start up this transformation. */
			startDest = transforms[i].start(startDest, _config, _logger, _debug, resourceGroup);
			if (startDest == null)
			{
				/* Generate failed */
				_logger.log(new DefaultMessage(_location, new UnresolvedMessageClass("MainCommandFail"),
					name));
				return false;
			}
		}

		/* Now initiate execution by starting the pipeline input. */
		if (input.start(startDest, _config, inputOpt, _logger, _debug))
		{
			_logger.log(new DefaultMessage(_location, new UnresolvedMessageClass("MainCommandSucceed"),
				name));
			return true;
		}

		/* Generate failed */
		_logger.log(new DefaultMessage(_location, new UnresolvedMessageClass("MainCommandFail"), name));
		return false;
	}
}
