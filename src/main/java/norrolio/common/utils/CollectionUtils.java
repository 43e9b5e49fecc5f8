/*
 * Provides filter, map and equality helpers over collections, driven by the Predicate and Selector
 * callbacks declared at the end. Both where overloads copy matching elements into a new collection
 * through the shared private loop.
 */
package norrolio.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollectionUtils {

	public static <T> List<T> where(List<T> collection, Predicate<T> predicate) {
		List<T> result = new ArrayList<T>();
		where(collection, result, predicate);
		return result;
	}
	
	/**
	 * Returns a new HashSet, so the source set's iteration order is not kept.
	 */
	public static <T> Set<T> where(Set<T> collection, Predicate<T> predicate) {
		Set<T> result = new HashSet<T>();
		where(collection, result, predicate);
		return result;
	}
	
	public static <T,E> List<E> select(List<T> source, Selector<T, E> selector) {
		List<E> result = new ArrayList<E>();
		for (T obj : source) {
			result.add(selector.select(obj));
		}
		return result;
	}
	
	/**
	 * Compares elements one by one in iteration order via Arrays.deepEquals, so the lists [1, 2]
	 * and [2, 1] are unequal. Two nulls are equal; a single null is not.
	 */
	public static <T> boolean collectionsEqual(Collection<T> first, Collection<T> second) {
		if (first == null && second == null) {
			return true;
		}
		
		if (first == null || second == null) {
			return false;
		}
		
		return Arrays.deepEquals(first.toArray(), second.toArray());
	}
	
	private static <T> void where(Collection<T> source, Collection<T> target, Predicate<T> predicate) {
		for (T element : source) {
			if (predicate.accept(element)) {
				target.add(element);
			}
		}
	}
	
	public interface Predicate<T> {
		public boolean accept(T item);
	}
	
	public interface Selector<T, E> {
		public E select(T item);
	}
}
