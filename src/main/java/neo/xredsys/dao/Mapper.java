/*
 * Combines row reading and parameter writing for one type.
 */
package neo.xredsys.dao;

public interface Mapper<T>
		extends ReadableMapper<T>, WriteableMapper<T> {
}
