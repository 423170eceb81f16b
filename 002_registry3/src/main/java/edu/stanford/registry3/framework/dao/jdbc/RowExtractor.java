/*
 * Maps the ResultSet's current row, positioned by the caller, to one object.
 */
package edu.stanford.registry3.framework.dao.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface RowExtractor {

  Object loadOneRecord(ResultSet rs) throws SQLException;
}
