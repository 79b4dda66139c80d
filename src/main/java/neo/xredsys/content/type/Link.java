/*
 * Link field type: its relation and the MIME types it accepts.
 */
package neo.xredsys.content.type;

import java.util.Set;

public interface Link extends Type {

    String getRelation();

    Set<String> getAllowedMimeTypes();

    boolean isMimeTypeAllowed(String mimeType);
}
