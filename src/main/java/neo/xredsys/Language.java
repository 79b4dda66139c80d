/*
 * Language descriptor that exposes the code text inherited from TypeDescriptor.
 */
package neo.xredsys;

public class Language extends TypeDescriptor{
 public String getCodeText(){
  return codeText;
 }
}
