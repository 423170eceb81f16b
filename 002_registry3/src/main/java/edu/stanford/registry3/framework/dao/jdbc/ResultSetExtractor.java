/*
 * Consumes a whole query result; describe labels errors raised during extraction.
 */
package edu.stanford.registry3.framework.dao.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetExtractor {

  void extractData(ResultSet rs) throws SQLException;
  
  StringBuffer describe (StringBuffer buffer);
}
