/*
 * Stand-in for the maker's storage library (cool.taomu.storage), which no registry serves:
 * only the members that DataStorage and GuavaCache implement.
 */
package cool.taomu.storage.inter;

import java.io.Serializable;

public interface IStorage {

	int put(String identifier, String key, Serializable object);

	Serializable get(String identifier, String key);

	void remove(String identifier, String key);

}
