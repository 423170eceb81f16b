/*
 * Handles calls on a DAO proxy so that each call runs inside a transaction on its DAOContext. If
 * the calling thread already has a transaction on that context, the call joins it; otherwise the
 * handler starts, commits and ends one around the single call. Object methods run on the handler
 * itself, and reflection wrappers are stripped so callers get the DAO's own exception.
 */
package edu.stanford.registry3.framework.dao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.Map;

/**
 * A proxy handler which makes sure that all calls to DAO
 * methods get properly wrapped in a transaction.
 *
 */
public class DAOProxy implements InvocationHandler {
	private final static Map PASSTHROUGH_METHODS = new HashMap();
	static {
		try {
			PASSTHROUGH_METHODS.put("equals", Object.class.getMethod("equals", new Class[] { Object.class }));
			PASSTHROUGH_METHODS.put("getClass", Object.class.getMethod("getClass", new Class[] {}));
			PASSTHROUGH_METHODS.put("hashCode", Object.class.getMethod("hashCode", new Class[] {}));
			PASSTHROUGH_METHODS.put("notify", Object.class.getMethod("notify", new Class[] {}));
			PASSTHROUGH_METHODS.put("notifyAll", Object.class.getMethod("notifyAll", new Class[] {}));
			PASSTHROUGH_METHODS.put("toString", Object.class.getMethod("toString", new Class[] {}));
			PASSTHROUGH_METHODS.put("wait", Object.class.getMethod("wait", new Class[] {}));
		} catch (NoSuchMethodException e) {
			throw new DAORuntimeException("Error initializing passthrough methods in DAOProxy.  Cause: "+e, e);
		}
	}
	private Object dao;
	private DAOContext context;
	
	private DAOProxy(DAOContext context, Object dao) {
		this.context = context;
		this.dao = dao;
	}
	
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			// Non-public methods go straight to the DAO with no transaction.
			if(!isPublic(method)){
				return method.invoke(dao, args);
			}
			if(PASSTHROUGH_METHODS.containsKey(method.getName())){
				// a proxy equals itself, not this handler
				if("equals".equals(method.getName())){
					return proxy == args[0];
				}
				Method passthroughMethod = (Method)PASSTHROUGH_METHODS.get(method.getName());
				// These run on the handler, so hashCode and toString describe the handler, not the
				// wrapped DAO.
				return passthroughMethod.invoke(this, args);
			}
			// Checked per thread, because the context keeps its transaction in a ThreadLocal.
			boolean autoTransaction = !context.isTransactionStarted();
			Object value = null;
			if(autoTransaction){
				context.startTransaction();
			}
			try {
				value = method.invoke(dao, args);
				if(autoTransaction){
					// Commit happens only if the DAO call returned; after an exception the
					// transaction stays STARTED and endTransaction rolls it back.
					context.commitTransaction();
				}
			} finally {
				if(autoTransaction){
					// Ending in finally clears the thread's transaction even on failure, so the
					// next call can start a new one.
					context.endTransaction();
				}
			}
			return value;
		} catch (Throwable t){
			throw unwrapException(t);
		}
	}
	
	public static Object newInstance(DAOContext context, Class iface, Object dao){
		return 	Proxy.newProxyInstance(
				dao.getClass().getClassLoader(),
				new Class[] { iface },
				new DAOProxy(context, dao)
		);

	}

	private boolean isPublic(Method method){
		return (method.getModifiers() & Modifier.PUBLIC) == Modifier.PUBLIC;
	}
	
	/**
	 * Peels wrappers repeatedly, e.g. an InvocationTargetException holding an
	 * UndeclaredThrowableException holding a DAOException yields the DAOException.
	 */
	private Throwable unwrapException(Throwable t) throws Throwable {
		Throwable t2 = t;
		do {
			if (t2 instanceof InvocationTargetException) {
				t2 = ((InvocationTargetException) t2)
						.getTargetException();
			} else if (t2 instanceof UndeclaredThrowableException) {
				t2 = ((UndeclaredThrowableException) t2)
						.getUndeclaredThrowable();
			} else {
				return t2;
			}
		} while (true);
	}
	
}
