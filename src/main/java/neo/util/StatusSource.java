package neo.util;

import java.util.Map;

/**
 * Something that collects figures about its work, such as hits and the time they took, for a
 * status report.
 *
 * @see StatusCollector
 */
public interface StatusSource
{
    /**
     * Returns the figures collected so far, by name. A value is a number or text, or a map of
     * figures of its own for a part of the source.
     *
     * @param pReset if true, the source starts collecting afresh after this call
     * @return the figures, in the order they are best read
     */
    Map<String, Object> getStatus(boolean pReset);
}
