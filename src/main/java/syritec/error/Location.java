package syritec.error;

/**
 * Marker interface for objects that locate code.
 * 
 */
public interface Location {
}
