package edu.stanford.registry3.framework.dao;

import java.lang.reflect.Method;

/**
 * A helper class for jotting down the DAOContext, DAO and method target
 * of an invocation.
 *
 */
public class DAOInvoker {
	private DAOContext context;
	private Object DAO;
	private Method method;
	
	public DAOInvoker(DAOContext context, Object DAO, Method method){
		this.context = context;
		this.DAO = DAO;
		this.method = method;
	}

	public DAOContext getContext() {
		return context;
	}

	public Object getDAO() {
		return DAO;
	}

	public Method getMethod() {
		return method;
	}

	/**
	 * Invoke this DAOInvoker.
	 * @param args the parameters to use for the invoked method. 
	 * @return the result of the invoked method
	 */
	public Object invoke(Object[] args){
		try {
			// Any failure is rethrown as a DAORuntimeException naming the DAO class, method and
			// context. This includes an exception thrown by the DAO method itself, which arrives
			// wrapped in InvocationTargetException.
			return method.invoke(DAO, args);
		} catch (Exception e) {
			throw new DAORuntimeException("Error invoking "+DAO.getClass()+"."+method.getName()+" in context "+context.getName(), e);
		}
	}
	
	

}
