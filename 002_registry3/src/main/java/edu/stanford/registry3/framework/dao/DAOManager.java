/*
 * Keeps DAOContexts by name and finds which registered DAO can insert, update or delete a given
 * type. getDAOMethod rebuilds its index on every call by scanning the public methods of every DAO
 * in every context, so DAOs registered later are found without extra steps. When a context uses
 * auto transactions its DAOs are proxies, so the scan sees the interface methods and the returned
 * DAOInvoker calls through the proxy's transaction handling.
 */
package edu.stanford.registry3.framework.dao;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The DAO manager is responsible for passing (to clients) DAO's who know how to participate in the current transaction on a particular DAO context.
 *   
 */
public class DAOManager {
	private static final Log log = LogFactory.getLog(DAOManager.class);
	private Map contextMap = new HashMap();
	
	public void registerDAOContext(DAOContext context){
		if(contextMap.containsKey(context.getName())){
			// A duplicate name is not an error; the later context wins and the earlier one is no
			// longer reachable here.
			log.warn("This DAOManager already has a DAOContext named "+context.getName()+".  It has been replaced with the new context.");
		}
		contextMap.put(context.getName(), context);
	}
	
	public DAOContext getDAOContext(String contextName){
		DAOContext ctx = (DAOContext) contextMap.get(contextName);
		if(ctx == null){
			throw new DAORuntimeException("There was no DAOContext named "+contextName);
		}
		return ctx;
	}
	
	public DAOContext[] getAllDAOContexts(){
		return (DAOContext[]) contextMap.values().toArray(new DAOContext[contextMap.values().size()]);
	}
	
	/**
	 * Only the prefixes insert, update and delete are indexed, so any other prefix returns null,
	 * as does a parameter type with no exactly matching method; a subclass of the declared
	 * parameter type does not match.
	 */
	public DAOInvoker getDAOMethod(String prefix, Class paramType) throws DAOException{
		Map methodMap = new HashMap();
		Map daoByMethodMap = new HashMap();
		Map ctxByMethodMap = new HashMap();
		Iterator contextIterator = contextMap.values().iterator();
		while(contextIterator.hasNext()){
			DAOContext ctx = (DAOContext)contextIterator.next();
			Object[] daos = ctx.getAllDAOs();
			for (int i = 0; i < daos.length; i++) {
				Object dao = daos[i];
				Method[] methods = dao.getClass().getMethods();
				for (int j = 0; j < methods.length; j++) {
					Method method = methods[j];
					addSingleParameterMethod("insert", method, methodMap);
					addSingleParameterMethod("update", method, methodMap);
					addSingleParameterMethod("delete", method, methodMap);
					// Every scanned method is recorded here, but only methods that passed into
					// methodMap are ever looked up.
					daoByMethodMap.put(method, dao);
					ctxByMethodMap.put(method, ctx);
				}
			}
		}
		String methodKey = methodKey(prefix, paramType);
		Method method = (Method)methodMap.get(methodKey);
		if(method == null){
			return null;
		}
		return new DAOInvoker((DAOContext)ctxByMethodMap.get(method), daoByMethodMap.get(method), method);
		
	}
	
	/**
	 * The key ignores the rest of the method name, so insertPerson(Person) and
	 * insertRecord(Person) both map to "insert:" plus the Person class name and the second one
	 * found throws.
	 */
	private void addSingleParameterMethod(String supportedPrefix, Method method, Map methodMap) throws DAOException {
		if(method.getName().startsWith(supportedPrefix) && method.getParameterTypes().length == 1){
			String key = methodKey(supportedPrefix, method.getParameterTypes()[0]);
			if(methodMap.containsKey(key)){
				Method conflictingMethod = (Method)methodMap.get(key);
				throw new DAOException("DAO Signature Conflict: "+method.getName()+" conflicts with "+conflictingMethod.getName());
			}
			methodMap.put(key, method);
		}
	}
	
	private String methodKey(String supportedPrefix, Class type){
		StringBuffer key = new StringBuffer(supportedPrefix).append(":").append(type.getName());
		return key.toString();
	} 
	
	/** convenience method for creating and registering a DAOContext */
	public DAOContext registerDAOContext(String contextName, DAOTransactionConfig config){
		DAOContext context = new DAOContext(contextName, config);
		registerDAOContext(context);
		return context;
	}
}
