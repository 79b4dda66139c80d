/*
 * Stateless singleton policy that create() uses when the caller supplies none.
 */
package neo.xredsys.transaction;

final class NoopPolicy implements Policy {

    public static final NoopPolicy INSTANCE = new NoopPolicy();

    private NoopPolicy() {
    }

}
