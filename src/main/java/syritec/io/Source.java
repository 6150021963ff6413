package syritec.io;

/**
 * A source that writes resources into an io.Destination.
 */
public interface Source extends syritec.Source {
}
