/*
 * Inherits the version definition from ImageVersionDefImpl and keeps path and file name in plain
 * fields, which stay null until set.
 */
package neo.util.image;

import neo.xredsys.content.multimedia.ImageVersionDefImpl;

public class ImageSpecImpl extends ImageVersionDefImpl implements ImageSpec {

    private String path;
    private String fileName;

    public void setPath(String pPath) {
        path = pPath;
    }

    public void setFileName(String pFileName) {
        fileName = pFileName;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

}
