/*
 * Adds a path and a file name to an image version definition.
 */
package neo.util.image;

import neo.xredsys.content.multimedia.ImageVersionDef;

public interface ImageSpec extends ImageVersionDef {
    public String getPath();
    public String getFileName();
}
