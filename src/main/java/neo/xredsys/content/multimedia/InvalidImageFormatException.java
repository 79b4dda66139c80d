/*
 * Checked exception that carries an optional message.
 */
package neo.xredsys.content.multimedia;

public class InvalidImageFormatException extends Exception {

    public InvalidImageFormatException(String s) {
        super(s);
    }

    public InvalidImageFormatException() {
    }

}
