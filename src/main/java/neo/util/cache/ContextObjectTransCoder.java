package neo.util.cache;

import com.schooner.MemCached.ObjectTransCoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Object transcoder that deserializes objects using the class loader given at
 * construction.
 */
public class ContextObjectTransCoder extends ObjectTransCoder {

    private ClassLoader mClassLoader;

    public ContextObjectTransCoder(ClassLoader pClassLoader) {
        super();
        mClassLoader = pClassLoader;
    }

    /**
     * Routes the single-argument decode through the loader captured at construction instead of the
     * default one.
     */
    public Object decode(InputStream pInput) throws IOException {
        return super.decode(pInput, mClassLoader);
    }
}
