/*
 * Wraps one or more objects as a SAX input source, so a parser can walk beans instead of a text
 * stream. Callers read the array through index-based accessors, and each no-argument form reads
 * index 0. The root and doctype strings are only stored here for whatever builds the document.
 */
package neo.xml.sax;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;

import org.xml.sax.InputSource;


public class BeanInputSource
  extends InputSource
{
  private Object[] mBeans;
  private String mRoot;
  private String mDoctype;

  public BeanInputSource(Object[] pBeans)
  {
    mBeans = pBeans;
  }

  public BeanInputSource(Object pBean)
  {
    mBeans = new Object[1];
    mBeans[0] = pBean;
  }

  public void setDoctype(String pDoctype)
  {
    mDoctype = pDoctype;
  }

  public String getDoctype()
  {
    return(mDoctype);
  }

  public void setRoot(String pRoot)
  {
    mRoot = pRoot;
  }

  public String getRoot()
  {
    return(mRoot);
  }

  public int getLength()
  {
    return(mBeans.length);
  }

  /**
   * Returns the runtime class name, so a slot cleared by remove throws NullPointerException here.
   */
  public String getName(int i)
  {
    return(mBeans[i].getClass().getName());
  }

  public String getName()
  {
    return(getName(0));
  }

  public BeanInfo getBeanInfo(int i)
    throws IntrospectionException
  {
    return(Introspector.getBeanInfo(mBeans[i].getClass()));
  }

  public BeanInfo getBeanInfo()
    throws IntrospectionException
  {
    return(getBeanInfo(0));
  }

  public Object getBean(int i)
  {
    return(mBeans[i]);
  }

  public Object getBean()
  {
    return(getBean(0));
  }

  /**
   * Nulls the slot without shrinking the array, so getLength still counts it.
   */
  public void remove(int i)
  {
    mBeans[i] = null;
  }
}
