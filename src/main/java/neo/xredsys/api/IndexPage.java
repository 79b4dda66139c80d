package neo.xredsys.api;

import com.drasatia.domain.index.Group;

import java.util.List;
import java.util.Locale;

/**
 * A pool whose contents form a Group of elements. The overload limits retrieval to the given
 * locales.
 */
public interface IndexPage extends Pool
{
    /**
     * Get the elements of the page.
     * @return The elements of the page.
     */
    public Group getElements();



    /**
     * Get the elements of the page.
     * @param pLocales The locales for which the elements should be retrieved.
     * @return The elements of the page.
     */
    public Group getElements(List<Locale> pLocales);
}
