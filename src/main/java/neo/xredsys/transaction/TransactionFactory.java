/*
 * Keeps at most one transaction per thread, which nested create calls join, each adding a level to
 * a policy stack. Fragments given to execute are queued with the policy list current at that
 * moment. When the thread has no transaction, they are committed at once with no policies. Each
 * commit or rollback removes one level, and only the call that empties the stack runs every queued
 * fragment, so the outermost call decides commit versus rollback for all of them. After that the
 * transaction rejects any further use.
 */
package neo.xredsys.transaction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

public class TransactionFactory {

    /**
     * Empty for a thread with no open transaction.
     */
    private static ThreadLocal<TransactionImpl> sTransaction = new ThreadLocal<TransactionImpl>();

    public static Transaction create() {
        return create(NoopPolicy.INSTANCE);
    }

    public static Transaction create(Policy pPolicy) {
        Validate.notNull(pPolicy, "The policy may not be null");

        TransactionImpl vTransaction = sTransaction.get();
        // A later create on the same thread reuses the open transaction instead of starting a
        // separate one.
        if (vTransaction == null) {
            vTransaction = new TransactionImpl();
            sTransaction.set(vTransaction);
        }

        vTransaction.push(pPolicy);
        return vTransaction;
    }

    public static void execute(Fragment pFragment) {
        TransactionImpl vTransaction = sTransaction.get();
        if (vTransaction == null) {
            pFragment.commit(Collections.emptyList());
        } else {
            vTransaction.offer(pFragment);
        }
    }

    private static class TransactionImpl implements Transaction {

        private final Logger mLogger = Logger.getLogger(this.getClass());

        private List<FragmentWrapper> mFragments = new ArrayList<>();
        private Deque<List<Policy>> mPolicyStack = new ArrayDeque<>();

        TransactionImpl() {
            // Only created internally
        }

        void push(Policy pPolicy) {
            List<Policy> vPolicies;

            if (mPolicyStack.isEmpty()) {
                vPolicies = Collections.singletonList(pPolicy);
            } else {
                // The new level's own policy comes first, then all outer ones: create(A) then
                // create(B) leaves [B, A] on top.
                vPolicies = new ArrayList<>(mPolicyStack.peekFirst());
                vPolicies.add(0, pPolicy);
            }

            // Wrappers share this list by reference, so it is stored unmodifiable.
            mPolicyStack.addFirst(Collections.unmodifiableList(vPolicies));
        }

        private void assertTransactionIsStillValid() {
            // A null mFragments means closed, and Validate then throws IllegalArgumentException.
            Validate.notNull(mFragments, "The Transaction has been closed");
        }

        @Override
        public void offer(Fragment pFragment) {
            assertTransactionIsStillValid();

            // Fragments keep the policies in force at offer time, unaffected by later create or
            // commit calls.
            mFragments.add(new FragmentWrapper(pFragment, mPolicyStack.peekFirst()));
        }

        @Override
        public void commit() {
            commitOrRollback(true);
        }

        @Override
        public void rollback() {
            commitOrRollback(false);
        }

        private void commitOrRollback(boolean pCommit) {
            assertTransactionIsStillValid();

            mPolicyStack.removeFirst();
            if (mPolicyStack.isEmpty()) {
                // The slot is cleared first, so an execute call made by a running fragment commits
                // directly instead of adding to the list being iterated.
                sTransaction.remove();

                for (FragmentWrapper vFragment : mFragments) {
                    try {
                        if (pCommit) {
                            vFragment.commit();
                        } else {
                            vFragment.rollback();
                        }
                    } catch (Exception e) {
                        // A failing fragment is logged and skipped so the remaining fragments
                        // still run.
                        mLogger.error("An exception occurred while trying to " + (pCommit ? "commit" : "rollback") + " '" + vFragment + "'. The fragment will be ignored", e);
                    }
                }

                // Nulling both marks the transaction closed for assertTransactionIsStillValid.
                mFragments = null;
                mPolicyStack = null;
            }
        }

        /**
         * Pairs a fragment with the policy snapshot it was offered under.
         */
        private class FragmentWrapper {

            private final List<Policy> mPolicies;

            private final Fragment mFragment;

            private FragmentWrapper(Fragment pFragment, List<Policy> pPolicies) {
                super();
                mFragment = pFragment;
                mPolicies = pPolicies;
            }

            public void commit() {
                mFragment.commit(mPolicies);
            }

            public void rollback() {
                mFragment.rollback(mPolicies);
            }

            @Override
            public String toString() {
                return new ToStringBuilder(this).append("fragment", mFragment).append("policies", mPolicies).toString();
            }

        }

    }
}
