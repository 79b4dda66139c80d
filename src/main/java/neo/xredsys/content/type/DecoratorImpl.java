package neo.xredsys.content.type;

/**
 * A decorator of a content type: a name, a class name and named string
 * parameters, read from the <code>decorator</code> elements of the content-type
 * definition. It is the layout decorator, made public to build and seen through
 * the content type's {@link Decorator} interface.
 */
public class DecoratorImpl extends neo.xredsys.content.layout.DecoratorImpl implements Decorator {

    private static final long serialVersionUID = 1L;

    public DecoratorImpl() {
        super();
    }
}
