package neo.xredsys.content.article;

import java.util.List;

/**
 * Interface to allow decorating lists through extending this class and thereby creating a new list role rather then
 * having a utility method do the trick. The problem with using utility methods to add functionality and state to lists,
 * is that the utility method can't take into account the actual impl of the list given.
 *
 *
 */
public interface ListDecorator <T> extends List<T> {

    /**
     * Gives access to the wrapped list, without the behaviour this decorator adds.
     */
    public List<T> getUndecoratedList();

}// ListDecorator
