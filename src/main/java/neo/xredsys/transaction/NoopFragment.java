/*
 * Fragment whose commit and rollback do nothing; its string form is built by reflection.
 */
package neo.xredsys.transaction;

import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class NoopFragment implements Fragment {

    @Override
    public void commit(List<Policy> pPolicies) {
        // do nothing
    }

    @Override
    public void rollback(List<Policy> pPolicies) {
        // do nothing
    }

    @Override
    public String toString() {
        // With no fields, the output shows only the class name and identity hash.
        return new ReflectionToStringBuilder(this).toString();
    }

}
