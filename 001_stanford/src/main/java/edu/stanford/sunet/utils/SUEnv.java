/*
 * Keeps one environment per thread group, holding a property sheet, the package names merged into
 * it, an attribute table and named loggers. Every static method starts at the calling thread's
 * group and walks up through its parents, so threads in a child group share the nearest ancestor's
 * environment. Several of these methods create an environment for the current group when none is
 * found, and the constructors do the registering themselves.
 */
package edu.stanford.sunet.utils;

import java.util.Hashtable;
import java.util.Vector;

public class
SUEnv
    implements Config {

    private Vector packages    = null;
    private SUProperties _props = null;
    private Hashtable attributes = null;
    private SULogs logs = new SULogs();

	/**
	 * Maps each ThreadGroup to its SUEnv; a constructor's put replaces any entry already stored
	 * for the same group.
	 */
	private static Hashtable tprops = new Hashtable();

	private SUEnv () {
        _props = new SUProperties();
        packages    = new Vector();
		attributes = new Hashtable();
        tprops.put(Thread.currentThread().getThreadGroup(), this);
    }

    private SUEnv ( String pkgName ) {
        _props = new SUProperties(pkgName);
        packages = new Vector();
        packages.addElement(pkgName);
		attributes = new Hashtable();
        tprops.put(Thread.currentThread().getThreadGroup(), this);
    }

	public static SULog addLogger (String name, String path) {
		SUEnv env = null;
		SULog log = null;

		// The first pass returns an existing logger or makes one. When no environment is found,
		// one is created for the current group and the second pass finds it. For a name already
		// present, the path argument is ignored.
		while (true ) {
			ThreadGroup tg = Thread.currentThread().getThreadGroup();
			while ( tg != null) {
				if ((env = (SUEnv) tprops.get(tg)) != null ) {
					if ((log = env.logs.get(name)) == null)
						log = env.logs.put(name, path);
					return log;
				}
				tg = tg.getParent();
			}
			if ( env != null) 
				throw new RuntimeException("Error trying to addlogger");
			else {
				// will create an env for this tg
				// which will have no logs
				env = new SUEnv();
				// then look it up again
			}
		}
	}

	public static SULog getLogger (String name, String path) {
			return addLogger(name, path);
	}

	/**
	 * Looks only in the nearest environment and creates nothing, so null means either no
	 * environment or no logger of that name.
	 */
	public static SULog getLogger (String name) {
        SUEnv env = null;
		SULog log = null;
        ThreadGroup tg = Thread.currentThread().getThreadGroup();

		while ( tg != null) {
			if ((env = (SUEnv) tprops.get(tg)) != null ) {
				log = env.logs.get(name);
				break;
			}
			tg = tg.getParent();
		}
		return log;
	}

	public static void init( String pkgName ) {
        SUEnv env = null;
        ThreadGroup tg = Thread.currentThread().getThreadGroup();

        while ( tg != null) {
            if ((env = (SUEnv) tprops.get(tg)) != null ) {
                env.add(pkgName);
				break;
			}
			tg = tg.getParent();
		}
		if ( env == null ) {
            env = new SUEnv( pkgName );
		}
	}

		
   public static SUProperties getPropertySheet ( String pkgName ) {
        SUEnv env = null;
        ThreadGroup tg = Thread.currentThread().getThreadGroup();

        while ( tg != null) {
            if ((env = (SUEnv) tprops.get(tg)) != null ) {
                env.add(pkgName);
                return env._props;
            }
            tg = tg.getParent();
        }
        env = new SUEnv( pkgName );
        return env._props;
    }

    /**
     * Loads and merges a package's properties only the first time its name is seen; a repeat just
     * returns the shared sheet.
     */
    public SUProperties add ( String pkgName ) {
        SUProperties props = null;
      	if (packages.contains(pkgName) == false ) {
			props = _props.getPackagePropertySheet(pkgName);
            packages.addElement(pkgName);
            _props.add(props);
        }
        return _props;
    }

    /**
     * Unlike the overload that takes a package name, returns null when no environment exists.
     */
    public static SUProperties getPropertySheet ( ) {
        SUEnv env = null;
        ThreadGroup tg = Thread.currentThread().getThreadGroup();

        while ( tg != null) {
            if ((env = (SUEnv) tprops.get(tg)) != null ) {
                return env._props;
            }
            tg = tg.getParent();
        }
        return null;
    }
	
	/**
	 * Registers an empty environment for the current group when none exists, but still returns
	 * null on that call.
	 */
	public static Object  getAttribute (Object key) {
		SUEnv env = null;
		ThreadGroup tg = Thread.currentThread().getThreadGroup();

		while ( tg != null) {
			if (( env = (SUEnv) tprops.get(tg)) != null ) {
				return env.attributes.get(key);
			}
			tg = tg.getParent();
		}
		env = new SUEnv();
		return null;
	}

	/**
	 * Returns the value previously stored under key, or null.
	 */
	public static Object putAttribute (Object key, Object value) {
		SUEnv env = null;
		ThreadGroup tg = Thread.currentThread().getThreadGroup();

		while ( tg != null) {
			if (( env = (SUEnv) tprops.get(tg)) != null ) {
				break;
			}
			tg = tg.getParent();
		}
		if (env == null)
			env = new SUEnv();
		return env.attributes.put(key, value);
	}

    protected void
    finalize() {
        tprops.remove(Thread.currentThread().getThreadGroup());
    }
}
