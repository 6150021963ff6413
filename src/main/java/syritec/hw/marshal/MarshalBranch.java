package syritec.hw.marshal;

import syritec.tree.Branch;

/**
 * A marshal of a message made of parts, each a child marshal.
 */
public interface MarshalBranch extends Marshal, Branch<String, Marshal, MarshalBranch> {

}
