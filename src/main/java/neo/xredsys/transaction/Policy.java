package neo.xredsys.transaction;

/**
 * Has no methods. Policies are only passed through to fragments, in nesting order.
 */
public interface Policy {
    // marker interface
}
