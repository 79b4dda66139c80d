/*
 * Checked exception with no message.
 */
package neo.xredsys.content.multimedia;

public class UnrecognizedImageFormatException extends Exception {

    public UnrecognizedImageFormatException() {
        super();
    }

}
