/*
 * Extends Spring's JdbcDaoSupport with a memoryDB flag, false until setMemoryDB changes it, for
 * callers to read through isMemoryDB.
 */
package edu.stanford.registry3.spring;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class RegistryJdbcDaoSupport extends JdbcDaoSupport {
    boolean memoryDB = false;

    public void setMemoryDB(boolean flag) {
       memoryDB = flag;
    }

    public boolean isMemoryDB() {
       return memoryDB;
    }
}
