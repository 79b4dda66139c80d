package neo.xredsys.config;

/**
 * Deprecated alias of neo.util.stats.HitCollector.
 */
@Deprecated
public class HitCollector extends neo.util.stats.HitCollector {

}
