package neo.util;

/**
 * Gathers status sources under names, to report on them together.
 */
public interface StatusSourceCollector
{
    /**
     * Adds a source to the report. A source added under a name already used replaces the old one.
     *
     * @param pName the name of the source in the report
     * @param pSource the source
     */
    void addStatusSource(String pName, StatusSource pSource);
}
