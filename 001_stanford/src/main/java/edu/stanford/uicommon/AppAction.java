package edu.stanford.uicommon;

import javax.servlet.http.HttpServletRequest;

/**
 * An interface representing an application-specific action.
 */
public interface AppAction {
    public String execute(HttpServletRequest request)
	                     throws StanfordException;
}
