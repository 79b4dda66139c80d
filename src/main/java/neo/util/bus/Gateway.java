package neo.util.bus;

/**
 * A terminal that hands payloads on to other servers. Besides the payloads
 * distributed to every terminal, a gateway also receives the payloads that are
 * addressed to other terminals or to a terminal class, so that the addressed
 * terminals on the other servers get them too.
 */
public interface Gateway extends Terminal {
}
