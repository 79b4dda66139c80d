/*
 * Fragments are offered to a transaction, which then commits or rolls them back.
 */
package neo.xredsys.transaction;

public interface Transaction {

    public void offer(Fragment pFragment);

    public void commit();

    public void rollback();

}
