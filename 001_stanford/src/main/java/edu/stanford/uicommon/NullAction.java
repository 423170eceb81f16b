/*
 * An action that does no work; execute always returns the page or action key fixed at
 * construction.
 */
package edu.stanford.uicommon;

import javax.servlet.http.HttpServletRequest;

public class NullAction implements AppAction {
    private String _nextjsp;

    public NullAction(String nextjsp) {
        _nextjsp = nextjsp;
    }

    public String execute(HttpServletRequest request)
            throws AppException {
        return _nextjsp;
    }
}
