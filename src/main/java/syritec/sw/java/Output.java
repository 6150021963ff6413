/*
 * Declares an empty public class with no fields or methods.
 */
package syritec.sw.java;

public class Output {
}
