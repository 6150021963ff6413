package syritec.io;

import syritec.Source;
import syritec.error.Locatable;
import syritec.error.Location;

/**
 * An input that reads one resource and walks what it holds into the command's destination.
 */
public abstract class Input implements Source, Locatable {
	protected Resource resource;

	public Input(Resource _resource) {
		resource = _resource;
	}

	/**
	 * @return the resource read, as the location of messages about it.
	 */
	@Override
	public Location getLocation() {
		return resource;
	}
}
