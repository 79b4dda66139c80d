/*
 * Reaches Oracle-specific CLOB features through reflection, so the driver is needed only at
 * runtime. insertEmptyClob binds an empty CLOB and runs the caller's update. updateClob runs the
 * caller's query for a single id and streams a Reader into the CLOB in the first column of the
 * first row.
 */
package neo.dbaccess;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Add-on methods to support Oracle-specific JDBC-API.
 */

public class OracleUtil {

  /**
   * If the Oracle class or method cannot be reached, or empty_lob throws, all four catches return
   * quietly: nothing is bound and the update never runs.
   */
  public static void insertEmptyClob(PreparedStatement stmt, int position) 
    throws SQLException 
  {
    // The Oracle CLOB class is accessed through reflection.
    
    try {
      Class clobClass= Class.forName("oracle.sql.CLOB");
      Method method= clobClass.getMethod("empty_lob",null);
      // empty_lob is static, so it is invoked with a null target; its result is bound as
      // Types.CLOB at the given parameter position.
      stmt.setObject(position, method.invoke(null,null), Types.CLOB);
      stmt.executeUpdate();
    } catch(ClassNotFoundException cnf) {
    } catch (NoSuchMethodException nsme) {
    } catch (IllegalAccessException iae) {
    } catch (InvocationTargetException ite) {}
  }

  public static void updateClob(PreparedStatement stmt, 
                                Reader reader, int position, int id) 
    throws SQLException 
  {
    // The Oracle CLOB methods are accessed through reflection.
    
    try {
      // The id is bound as a BigDecimal, for example 42 becomes BigDecimal 42, at the caller's
      // parameter position.
      stmt.setBigDecimal(position, new BigDecimal(id));
      ResultSet rset= stmt.executeQuery();
      try {
      if (rset.next()) {
        Clob clob= rset.getClob(1);
        Class clobClass= clob.getClass();
        Method bufferSizeMethod= 
          clobClass.getMethod("getBufferSize",null);
        Method characterOutputStreamMethod= 
          clobClass.getMethod("getCharacterOutputStream",null);
        // The copy buffer takes its size from the driver's getBufferSize, so each write is at most
        // one driver buffer.
        Integer size= (Integer)bufferSizeMethod.invoke(clob,null);
        char[] buffer= new char[size.intValue()];
        int length= -1;
        Writer outstream= (Writer)characterOutputStreamMethod.invoke(clob,null);
        try {
          // Copies until read returns -1; each pass writes only the length actually read, so a
          // short last chunk adds no stale characters.
          while ((length=reader.read(buffer))!=-1) {
            outstream.write(buffer,0,length);
          }
          outstream.flush();
        } finally {
          outstream.close();
        }
      } else {
        throw new SQLException(
          "Missing row in table XMLArticle or Content article with id="+id);
      }
      } finally {
        rset.close();
      }
    } catch (IOException ioe) {
      throw new SQLException(ioe.getMessage());
    } catch (NoSuchMethodException nsme) {
      throw new SQLException(nsme.toString());
    } catch (IllegalAccessException iae) {
      throw new SQLException(iae.toString());
    } catch (InvocationTargetException ite) {
      // Unwraps the driver's own exception so its text, not the reflection wrapper's, goes into
      // the SQLException.
      throw new SQLException(ite.getTargetException().toString());
    }
  }
}
