package neo.xredsys.content.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dummy class for testing pageing and the search feature.
 * 
 */
public class DummySearchEngine implements SearchEngine {

        private String text = " Soloecismus est vitium in contextu partium orationis contra regulam artis grammaticae factum. Inter soloecismum et barbarismum hoc interest, quod soloecismus discrepantes aut inconsequentes in se dictiones habet, barbarismus autem in singulis verbis fit scriptis vel pronuntiatis, quamquam multi errant, qui putant etiam in una parte orationis fieri soloecismum, si aut demonstrantes virum hanc dicamus, aut feminam hunc; aut interrogati quo pergamus respondeamus Romae; aut unum [re]salutantes salvete dicamus, cum utique praecedens demonstratio vel interrogatio vel salutatio vim contextae orationis obtineat.";
        /**
         * With the default of 10 results per page, 5.75 pages gives 57 hits, so the last page is
         * only partly filled.
         */
        private double numberOfPages = 5.75;
        private SearchResult searchResult;

        public void setNumberOfPages(double pNumberOfPages) {
                numberOfPages = pNumberOfPages;
        }

        /**
         * This is the name that this search engine will be known as
         *
         * @return The name of this search engine
         */
        @Override
        public String getName() {
                return "DummySearchEngine";
        }

        /**
         * Generates a fixed set of dummy hits on the first call, sized by the
         * "resultsPrPage" parameter (default 10) times the number of pages,
         * and returns the same result on every later call.
         *
         * @param query The search expression
         * @return The search result
         */
        @Override
        public SearchResult search(Expression query) {

                // The result is built once and cached. Later calls ignore their query, and changes
                // to numberOfPages after the first search have no effect.
                if (searchResult == null) {

                        // A non-String value here throws ClassCastException, and a non-numeric
                        // string throws NumberFormatException at parseInt.
                        String resultsPrPageStr = (String) query.getParameter("resultsPrPage");

                        if(resultsPrPageStr == null) {
                            resultsPrPageStr = "10";
                        }
                        int resultsPrPage = Integer.parseInt(resultsPrPageStr);
                        // The cast truncates the product, for example 10 * 5.75 = 57.5 becomes 57.
                        List<SearchHit> searchHits = generateSearchHits((int) (resultsPrPage * numberOfPages));

                        // Hits are generated in ascending docId order, so descending sort lists
                        // them from the highest docId down to 1.
                        if (query.isDescendingSort()) {
                                Collections.reverse(searchHits);
                        }
                        searchResult = new DefaultSearchResult(searchHits);
                }

                return searchResult;
        }

        private List<SearchHit> generateSearchHits(int pNumberOfHits) {
                List<SearchHit> searchHits = new ArrayList<SearchHit>();

                for (int i = 1; i <= pNumberOfHits; i++) {
                        Map<String, Object> fields = new HashMap<String, Object>();
                        fields.put("title", "Title " + i);
                        fields.put("description", text);
                        fields.put("docId", "" + i); // stored as a string, parsed by SearchHit#getObjectId
                        searchHits.add(new SearchHit(fields));
                }
                return searchHits;
        }
}
