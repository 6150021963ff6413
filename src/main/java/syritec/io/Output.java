package syritec.io;

import syritec.Destination;

/**
 * An output that writes what is walked into it to one resource.
 */
public abstract class Output implements Destination {
	protected Resource resource;

	public Output(Resource _resource) {
		resource = _resource;
	}
}
