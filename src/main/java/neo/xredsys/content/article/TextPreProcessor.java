/*
 * A one-method contract that takes text and returns a preprocessed string.
 */
package neo.xredsys.content.article;

public interface TextPreProcessor
{
	public String doPreProcessing(String text);
}
