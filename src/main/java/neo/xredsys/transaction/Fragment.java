/*
 * Unit of work that is committed or rolled back with a list of policies.
 */
package neo.xredsys.transaction;

import java.util.List;

public interface Fragment {

    public void commit(List<Policy> pPolicies);

    public void rollback(List<Policy> pPolicies);

}
